package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The users of a database: the "user" elements of the database's users document. User ids are
 * handed out by the database; the first user (the administrator) gets id 0.
 */
public final class UserList implements MinetraUserListIf {
    private final Database database;

    public UserList(Database database) {
        this.database = database;
    }

    @Override
    public AbstractSession getSession() {
        return database.getPageSession();
    }

    private List<AbstractUser> all() {
        List<AbstractUser> result = new ArrayList<AbstractUser>();
        StoredDocument doc = database.getUsersDocument();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "user".equals(n.getNodeName())) {
                result.add(new UserAccount((ElementNode) n));
            }
        }
        return result;
    }

    /** The user with the given name, or null. */
    public AbstractUser getUser(String name) {
        for (AbstractUser user : all()) {
            if (user.getName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    /** The user with the given name, or null; used where stored names are resolved. */
    public AbstractUser findUser(String name) {
        return name == null ? null : getUser(name);
    }

    /** The user with the given id, or null. */
    public AbstractUser getUser(int id) {
        for (AbstractUser user : all()) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Iterator<MinetraUserIf> iterator() {
        return (Iterator<MinetraUserIf>) (Iterator<?>) all().iterator();
    }

    public int size() {
        return all().size();
    }

    public boolean hasUser(String name) {
        return getUser(name) != null;
    }

    public MinetraUserIf addUser(String name, String password) {
        AbstractUser.checkPasswordNotNull(password);
        if (hasUser(name)) {
            throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
        }
        int id = database.nextUserId();
        return UserAccount.create(database.getUsersDocument(), name, id, password);
    }

    public void removeUser(MinetraUserIf user) {
        AbstractUser u = (AbstractUser) user;
        if (u.isAdministrator()) {
            throw new MinetraException(MinetraException.ADMINISTRATOR_DELETION_ERROR);
        }
        ElementNode element = u.getElement();
        element.getParentNode().removeChild(element);
    }
}
