package xDB_9_0_1;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * A child sequence without a leading name, such as /1/3: from the root of the context, the third
 * child element of the first child element.
 */
public class ChildSequencePointer extends Expression {

    private final ObjectList steps;

    public ChildSequencePointer(ObjectList steps) throws QueryException {
        this.steps = steps;
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        LinkedList<Object> found = new LinkedList<>();
        Node root = context != null ? context.getRootNode() : (Node) rootNode;
        if (root != null) {
            XmlNode node = NodePathResolver.resolve(root, steps.wrap());
            if (node != null) {
                found.add(node);
            }
        }
        return new NodeSetValue(new ListNodeIterator(found));
    }
}
