package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraFormatterIf;

/**
 * The formatter utility of the driver.
 */
public final class FormatterImpl implements MinetraFormatterIf {
    public FormatterImpl() {
    }
}
