/*
 * Serves a fixed list of nodes, copied at construction, through a cursor: each getLastNode call
 * returns the node at cachedIndex and advances it, while getNodeForBoolean resets the cursor
 * first.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * A node set over nodes found beforehand, such as the elements an ID selects. It does not depend
 * on its context.
 */
public class ListNodeIterator extends AbstractNodeSet {

    private final List<?> nodes;

    public ListNodeIterator(List<?> nodes) {
        // Copying keeps later changes to the caller's list out of this set.
        this.nodes = new ArrayList<Object>(nodes);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return nodes.isEmpty() ? null : (XmlNode) nodes.get(0);
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Restarts the cursor, so for two nodes successive calls yield node 0, node 1, then null.
        cachedIndex = 0;
        return getLastNode();
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        cachedNode = cachedIndex < nodes.size() ? (XmlNode) nodes.get(cachedIndex++) : null;
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        return nodes.size();
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        ListNodeIterator copy = new ListNodeIterator(nodes);
        copy.ordered = ordered;
        return copy;
    }
}
