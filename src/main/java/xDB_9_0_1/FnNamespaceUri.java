/*
 * Implements namespace-uri for one node argument. Element and attribute nodes yield their
 * namespace URI. Any other node kind, a null namespace or a null argument yields the empty string.
 * The result is always wrapped as an AnyUriValue.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 *  namespace-uri
 *
 */
public class FnNamespaceUri extends FunctionCallExpr   {
    private static final SequenceType[] argumentTypes = new SequenceType[] {
        SequenceType.ofNodeType((short) 502, (short) 3)
    };

    /**
     * @return <code>true</code> when <code>nargs == 1</code>
     */
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * @return <code>AnyUriValue</code>
     */
    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // A null argument returns the empty URI before getNode is ever called on it.
        if (args[0] == null) {
            return new AnyUriValue("");
        }
        Node n;
        short type;
        Item arg = args[0];
        n = arg.getNode();
        type = n.getNodeType();
        // Text, comments and other node kinds skip this block and fall through to the empty URI at
        // the end.
        if (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE) {
            String namespace;
            final String value;
            // getNamespaceURI returns null for a node with no namespace, and this maps that to the
            // empty string.
            if ((namespace = n.getNamespaceURI()) != null) {
                value = namespace;
            } else {
                value = "";
            }
            return new AnyUriValue(value);
        }
        return new AnyUriValue("");
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 331);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
}
