package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A group of database users, stored as a "group" element (attributes name and id) of the users
 * document. Membership is stored with the users (see AbstractUser).
 */
public final class UserGroup implements MinetraGroupIf {
    private final ElementNode element;

    public UserGroup(ElementNode element) {
        this.element = element;
    }

    public ElementNode getElement() {
        return element;
    }

    @Override
    public AbstractSession getSession() {
        return element.getSession();
    }

    public int getId() {
        return Integer.parseInt(element.getAttributeNS(null, "id"));
    }

    public String getName() {
        return element.getAttributeNS(null, "name");
    }

    public boolean isMember(MinetraUserIf user) {
        return ((AbstractUser) user).isMemberOf(getId());
    }

    /** The users of the group's own database (the "user" elements beside the group) that are members. */
    public IterableIterator<AbstractUser> users() {
        List<AbstractUser> members = new ArrayList<AbstractUser>();
        for (Node n = element.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"user".equals(n.getNodeName())) {
                continue;
            }
            AbstractUser u = new UserAccount((ElementNode) n);
            if (u.isMemberOf(getId())) {
                members.add(u);
            }
        }
        return IterableIterators.wrap(members.iterator());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserGroup && ((UserGroup) o).getId() == getId();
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
