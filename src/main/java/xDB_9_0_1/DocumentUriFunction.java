/*
 * Answers a one-argument function call by returning the URI of a LibraryNode argument, wrapped in
 * an AnyUriValue; any other node, or a library node without a URI, yields null.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeIf;

public class DocumentUriFunction extends FunctionCallExpr {
    private static final SequenceType[] argumentTypes = new SequenceType[] { SequenceType.ofNodeType((short)502, (short)3) };

    /**
     * Exactly one argument is accepted.
     */
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        MinetraNodeIf node = args[0].getNode();
        // Nodes other than LibraryNode, and a null URI, both give a null result.
        if (!(node instanceof LibraryNode))
            return null;
        LibraryNode libraryNode = (LibraryNode)node;
        String uri = libraryNode.getUri();
        if (uri == null)
            return null;
        return new AnyUriValue(uri);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)331);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same static array is returned whatever argc is, so every caller shares it and must
        // not change it.
        return argumentTypes;
    }
}
