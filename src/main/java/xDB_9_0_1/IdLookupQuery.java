/*
 * Finds nodes by an ID value and resolves a path from each one. IdNodeSet gathers the root nodes
 * for the ID, and NodePathResolver follows the shared cursor from each root. The non-null results
 * are inserted into one list in NodeComparator order, and evaluate wraps that list as a node-set
 * value.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class IdLookupQuery extends Expression {
    private String id;
    private ObjectList nodeList;
    private OperandEnumeration cursor;

    public IdLookupQuery(String idValue, ObjectList nodes) throws QueryException {
        this.id = idValue;
        this.nodeList = nodes;
        // The cursor is created once here and reused by every resolve call in collectNodes.
        this.cursor = nodes.wrap();
    }

    private LinkedList collectNodes() throws QueryException {
        LinkedList firstResults = new LinkedList();
        IdNodeSet.collectIds(this.context, id, firstResults);
        LinkedList finalResults = new LinkedList();
        Iterator iterator = firstResults.iterator();
        while (iterator.hasNext()) {
            XmlNode root = (XmlNode) iterator.next();
            XmlNode child = NodePathResolver.resolve((Node) root, cursor);
            // Roots from which the path resolves to nothing are dropped.
            if (child != null) {
                // Each child is inserted through insertSorted with NodeComparator, so no separate
                // sort follows the loop.
                SortedListMerger.insertSorted(child, finalResults.listIterator(), NodeComparator.getInstance());
            }
        }
        return finalResults;
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        LinkedList results = this.collectNodes();
        return new NodeSetValue(new ListNodeIterator(results));
    }
}
