package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraFtsUtilIf;

/**
 * The full-text utility of the driver.
 */
public final class FtsUtilImpl implements MinetraFtsUtilIf {
    public FtsUtilImpl() {
    }
}
