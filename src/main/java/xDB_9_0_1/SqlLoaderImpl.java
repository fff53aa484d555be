package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraSqlLoaderIf;

/**
 * The deprecated SQL loader of the driver.
 */
public final class SqlLoaderImpl implements MinetraSqlLoaderIf {
    public SqlLoaderImpl() {
    }
}
