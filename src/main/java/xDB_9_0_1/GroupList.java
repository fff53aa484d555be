package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The groups of a database: the "group" elements of the database's users document. Group ids
 * start at 1; id 0 stands for no group.
 */
public final class GroupList implements MinetraGroupListIf {
    private final Database database;

    public GroupList(Database database) {
        this.database = database;
    }

    @Override
    public AbstractSession getSession() {
        return database.getPageSession();
    }

    private List<UserGroup> all() {
        List<UserGroup> result = new ArrayList<UserGroup>();
        StoredDocument doc = database.getUsersDocument();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "group".equals(n.getNodeName())) {
                result.add(new UserGroup((ElementNode) n));
            }
        }
        return result;
    }

    /** The group with the given name, or null. */
    public UserGroup getGroup(String name) {
        for (UserGroup group : all()) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /** The group with the given name, or null; used where stored names are resolved. */
    public UserGroup findGroup(String name) {
        return name == null ? null : getGroup(name);
    }

    /** The group with the given id, or null. */
    public UserGroup getGroup(int id) {
        for (UserGroup group : all()) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Iterator<MinetraGroupIf> iterator() {
        return (Iterator<MinetraGroupIf>) (Iterator<?>) all().iterator();
    }

    public int size() {
        return all().size();
    }

    public boolean hasGroup(String name) {
        return getGroup(name) != null;
    }

    public MinetraGroupIf addGroup(String name) {
        if (name == null) {
            throw new MinetraException(MinetraException.ILLEGAL_NAME, "null");
        }
        if (hasGroup(name)) {
            throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, name);
        }
        StoredDocument doc = database.getUsersDocument();
        ElementNode elem = doc.createElementNS(null, "group");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(database.nextGroupId()));
        doc.getDocumentElement().appendChild(elem);
        return new UserGroup(elem);
    }

    /** Remove the group, and the memberships of its users. */
    public void removeGroup(MinetraGroupIf group) {
        UserGroup g = (UserGroup) group;
        for (MinetraUserIf user : database.getUserList()) {
            AbstractUser u = (AbstractUser) user;
            if (u.isMemberOf(g.getId())) {
                u.removeGroup(g);
            }
        }
        ElementNode element = g.getElement();
        element.getParentNode().removeChild(element);
    }
}
