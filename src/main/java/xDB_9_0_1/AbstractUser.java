package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A database user, stored as a "user" element of the users document of the database: the
 * attributes hold the name, the id and the encrypted password, and each "member" child element
 * names (by id) a group the user belongs to.
 */
public abstract class AbstractUser implements MinetraUserIf {

    /** The element that stores the user. */
    public abstract ElementNode getElement();

    @Override
    public abstract AbstractSession getSession();

    /** Reject a null password. */
    public static void checkPasswordNotNull(String password) {
        if (password == null) {
            throw new MinetraException(MinetraException.PASSWORD_ERROR);
        }
    }

    public int getId() {
        return Integer.parseInt(getElement().getAttributeNS(null, "id"));
    }

    /** True if the given clear-text password is the user's password. */
    public boolean verifyPassword(String password) {
        String stored = getElement().getAttributeNS(null, "password");
        return stored != null && password != null && PasswordHasher.checkPassword(password, stored);
    }

    public void setPassword(String oldPassword, String newPassword) {
        checkPasswordNotNull(newPassword);
        // The administrator of the database may set any password without the old one.
        if (getSession().getUserIdValue() != 0 && !verifyPassword(oldPassword)) {
            throw new MinetraException(MinetraException.PASSWORD_DOESNT_MATCH);
        }
        getElement().setAttributeNS(null, "password", PasswordHasher.encryptPassword(newPassword));
    }

    /** The "member" child elements of the user element. */
    private List<Element> memberElements() {
        List<Element> result = new ArrayList<Element>();
        for (Node n = getElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "member".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private Element findMember(int groupId) {
        String id = String.valueOf(groupId);
        for (Element e : memberElements()) {
            if (id.equals(e.getAttributeNS(null, "group"))) {
                return e;
            }
        }
        return null;
    }

    public int getNumberOfGroups() {
        return memberElements().size();
    }

    /** True if the user is a member of the group with the given id. */
    public boolean isMemberOf(int groupId) {
        return findMember(groupId) != null;
    }

    public void addGroup(MinetraGroupIf group) {
        UserGroup g = (UserGroup) group;
        if (findMember(g.getId()) != null) {
            return;
        }
        ElementNode member = getElement().getOwnerDocument().createElementNS(null, "member");
        member.setAttributeNS(null, "group", String.valueOf(g.getId()));
        getElement().appendChild(member);
    }

    public void removeGroup(MinetraGroupIf group) {
        UserGroup g = (UserGroup) group;
        Element member = findMember(g.getId());
        if (member == null) {
            throw new MinetraException(MinetraException.NO_GROUP_OF_USER, g.getName(), getName());
        }
        getElement().removeChild(member);
    }

    /** The groups of the user. The iterator's remove takes the user out of the last group returned. */
    public IterableIterator<UserGroup> groups() {
        final List<Element> members = memberElements();
        return new IterableIterator<UserGroup>() {
            private final Iterator<Element> it = members.iterator();
            private Element last;

            public IterableIterator<UserGroup> iterator() {
                return this;
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public UserGroup next() {
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                last = it.next();
                return groupOf(last.getAttributeNS(null, "group"));
            }

            public void remove() {
                if (last == null) {
                    throw new IllegalStateException();
                }
                getElement().removeChild(last);
                last = null;
            }
        };
    }

    /** The group with the given id among the "group" elements of the user's own database, or null. */
    private UserGroup groupOf(String id) {
        for (Node n = getElement().getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "group".equals(n.getNodeName())
                    && id.equals(((Element) n).getAttributeNS(null, "id"))) {
                return new UserGroup((ElementNode) n);
            }
        }
        return null;
    }

    public boolean isAdministrator() {
        return getId() == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractUser && ((AbstractUser) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public String toString() {
        return getName();
    }
}
