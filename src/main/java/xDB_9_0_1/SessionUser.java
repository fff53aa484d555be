/*
 * Stands for a session's logged-in user by name alone. The group and password methods look the
 * user up again on each call through the session's database user list. Identity, hashing and text
 * form rest on the name only.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

/**
 * The user a session is logged in as. The user is looked up by name in the session's database on
 * every call, so the object stays valid across the transactions of the session.
 */
public final class SessionUser implements MinetraUserIf {
    private final AbstractSession session;
    private final String name;

    public SessionUser(AbstractSession session, String name) {
        this.session = session;
        this.name = name;
    }

    /**
     * The lookup is repeated rather than cached. A user removed since construction then fails with
     * OBJECT_DEAD instead of acting on a stale record.
     */
    private AbstractUser user() {
        AbstractUser user = session.getDatabase().getUserList().getUser(name);
        if (user == null) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, "user " + name);
        }
        return user;
    }

    @Override
    public AbstractSession getSession() {
        return session;
    }

    public String getName() {
        return name;
    }

    public void addGroup(MinetraGroupIf group) {
        user().addGroup(group);
    }

    public void removeGroup(MinetraGroupIf group) {
        user().removeGroup(group);
    }

    public void setPassword(String oldPassword, String newPassword) {
        user().setPassword(oldPassword, newPassword);
    }

    public IterableIterator<UserGroup> groups() {
        return user().groups();
    }

    public boolean isAdministrator() {
        // Needs no database lookup: user id 0 counts as administrator, whatever the name.
        return session.getUserId() == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Any MinetraUserIf with the same name is equal, so hashCode must hash the name too.
        return o instanceof MinetraUserIf && name.equals(((MinetraUserIf) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
