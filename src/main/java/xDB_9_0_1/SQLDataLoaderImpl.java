package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

/**
 * Loader of data from a JDBC source. Its interface declares no operations, so nothing of the
 * user, password and URL it is created for is kept.
 */
public final class SQLDataLoaderImpl implements MinetraSQLDataLoaderIf {

    public SQLDataLoaderImpl(String user, String password, String url) {
    }
}
