/*
 * Finds elements that link to a given node. test accepts only element nodes that have links, where
 * at least one linked resource equals linkedNode. process collects each accepted node through
 * addElement.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

public class LinkedNodeFilter extends LinkCollector<ElementNode> {

    private final Node linkedNode;

    public LinkedNodeFilter(Node linkedNode) {
        this.linkedNode = linkedNode;
    }

    @Override
    public boolean test(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ElementNode element = (ElementNode) node;
            if (element.hasLinks()) {
                IterableIterator<? extends MinetraLocationIf> iter = getLinkedResources(element);
                // Stops at the first matching resource. Null resources are skipped.
                while (iter.hasNext()) {
                    MinetraLocationIf resource = iter.next();
                    if (resource != null && resource.equals(linkedNode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void process(Node node) {
        // The cast relies on test having accepted the node, and test passes only element nodes.
        addElement((ElementNode) node);
    }
}
