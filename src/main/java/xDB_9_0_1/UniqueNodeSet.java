/*
 * Gathers the nodes of an input node set into one sorted list without repeats and serves them
 * through a cursor. setContext passes the context on to the input and drops the cached list, so
 * the next read rebuilds it for the new context. getNodeForBoolean rewinds the cursor kept in
 * cachedIndex and getLastNode advances it, while getFirstNode and getSize read the list without
 * moving the cursor.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The nodes of another node set in document order, each once. The input is read in full when the
 * context is set, so the order of the input does not matter.
 */
public class UniqueNodeSet extends AbstractNodeSet {

    private final AbstractNodeSet input;
    private transient ArrayList<XmlNode> nodes;

    public UniqueNodeSet(AbstractNodeSet input) throws QueryException {
        this.input = input;
        this.ordered = true;
    }

    @Override
    public void setContext(NodeContext context, XmlNode node, int contextPosition, AbstractNodeSet contextNodeSet,
            XmlNode rootNode) throws QueryException {
        super.setContext(context, node, contextPosition, contextNodeSet, rootNode);
        input.setContext(context, node, contextPosition, contextNodeSet, rootNode);
        // Without this reset a later read would return the nodes gathered for the previous
        // context.
        nodes = null;
    }

    /** Reads the input once and keeps its distinct nodes sorted in document order. */
    private ArrayList<XmlNode> nodes() throws QueryException {
        if (nodes == null) {
            ArrayList<XmlNode> all = new ArrayList<>();
            // getNodeForBoolean starts the input and getLastNode steps it until it yields null.
            for (XmlNode n = input.getNodeForBoolean(); n != null; n = input.getLastNode()) {
                all.add(n);
            }
            Collections.sort(all, NodeComparator.getInstance());
            nodes = new ArrayList<>(all.size());
            XmlNode previous = null;
            for (XmlNode n : all) {
                // Only neighbours are compared, so this relies on the comparator placing equal
                // nodes together; input B, A, B sorts to A, B, B and keeps A, B.
                if (previous == null || !previous.equals(n)) {
                    nodes.add(n);
                }
                previous = n;
            }
        }
        return nodes;
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        ArrayList<XmlNode> list = nodes();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        cachedIndex = 0;
        return getLastNode();
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        ArrayList<XmlNode> list = nodes();
        if (cachedIndex < list.size()) {
            cachedNode = list.get(cachedIndex++);
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        return nodes().size();
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Only the input is copied; the copy builds its own list after its context is set.
        return new UniqueNodeSet(input.copyNodeSet());
    }
}
