package xDB_9_0_1;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Connects a session to a database as DatabaseServer.authenticate does once the licence check has
 * passed. The check refuses every key, so tests of what lies behind a database login begin here.
 */
public final class BehindLicenceCheck {

    private BehindLicenceCheck() {
    }

    /** Returns a new session of the driver, connected to the database as the user. */
    public static MinetraSessionIf connect(MinetraDriverIf driver, String userName, String databaseName) {
        ServerSession session = (ServerSession) driver.createSession();
        ServerDatabase db = session.getStorage().getDatabase(databaseName);
        long databasePage = db.nextPageId();
        session.setConnection(databasePage, 0, null);
        session.begin();
        int uid;
        int[] groupIds = null;
        try {
            AbstractUser user = session.getRootDatabase().getUserList().getUser(userName);
            if (user == null) {
                throw new IllegalArgumentException("no user " + userName);
            }
            uid = user.getId();
            if (uid != 0) {
                groupIds = new int[user.getNumberOfGroups()];
                int i = 0;
                for (UserGroup group : user.groups()) {
                    groupIds[i++] = group.getId();
                }
                Arrays.sort(groupIds);
            }
        } finally {
            session.rollback();
        }
        session.setConnection(databasePage, uid, groupIds);
        session.setCurrentDatabase(db);
        // What AbstractSession.doConnect records after a successful login.
        set(session, "userName", userName);
        set(session, "currentDatabaseName", databaseName);
        return session;
    }

    private static void set(AbstractSession session, String name, String value) {
        try {
            Field field = AbstractSession.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(session, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
