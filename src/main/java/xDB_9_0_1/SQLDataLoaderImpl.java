package xDB_9_0_1;

import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;

/**
 * Loader of data from a JDBC source, connecting with the user, password and URL it was created
 * for.
 */
public final class SQLDataLoaderImpl implements MinetraSQLDataLoaderIf {
    private final String user;
    private final String password;
    private final String url;

    public SQLDataLoaderImpl(String user, String password, String url) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }
}
