/*
 * Presents a node's children as an indexed list by walking the parent's child iterator on every
 * call. Nothing is cached, so each call costs time linear in the number of children and reflects
 * the children as they are now.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeListIf;

import java.util.Iterator;

/**
 * This node list is used to implement the children property of nodes
 */
public class ChildNodeList implements MinetraNodeListIf {
    public StoredNode parent;

    public ChildNodeList(StoredNode parentNode) {
        parent = parentNode;
    }

    public StoredNode item(int index) {
        if (index < 0) {
            return null;
        }
        Iterator<? extends StoredNode> children = parent.getChildren();
        int count = 0;
        while (children.hasNext()) {
            StoredNode child = children.next();
            // Index 0 returns the first child. An index at or past the end runs the iterator out
            // and yields null.
            if (count == index) {
                return child;
            }
            count++;
        }
        return null;
    }

    public int getLength() {
        Iterator<? extends StoredNode> children = parent.getChildren();
        int count = 0;
        while (children.hasNext()) {
            children.next();
            count++;
        }
        return count;
    }
}
