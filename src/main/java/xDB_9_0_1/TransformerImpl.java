package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraTransformerIf;

/**
 * The transformer utility of the driver.
 */
public final class TransformerImpl implements MinetraTransformerIf {
    public TransformerImpl() {
    }
}
