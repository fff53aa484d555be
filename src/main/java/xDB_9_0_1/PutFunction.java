package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public class PutFunction extends TypedFunction {

    private static final SequenceType[] ARG_TYPES = {
            SequenceType.NODE_ONE,
            SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3)
    };

    /**
     * Evaluates this function in the given context with the given arguments.
     *
     * @param info    the expression info to use to build exceptions
     * @param context the context to evaluate the function in
     * @param args    the result sequences for evaluating the arguments
     * @return the resulting value
     */
    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
                                   ResultSequence[] args) {
        StoredNode content = args[0].nextItem().getNode();
        StoredDocument docContent;
        if (content.getNodeType() == 1) {
            // an element is copied into a new document first
            Library lib = context.getNamespaceResolver();
            docContent = lib.createDocument();
            content = docContent.copyNode(content, true, true);
            docContent.setDocumentElement(content);
        } else if (content.getNodeType() == 9) {
            docContent = (StoredDocument) content;
        } else
            throw new MinetraXQueryTypeException(info, "XPTY0004",
                    "Unexpected node in fn:put, must be either DOCUMENT_NODE or ELEMENT_NODE, was " +
                            content.getXQueryTypeName());

        String uri;
        if (args.length == 2) {
            Item uriVal = args[1].nextItem();
            if (uriVal == null) {
                uri = "";
            } else {
                uri = uriVal.asString();
            }
        } else if (docContent.getOwnerLibrary() != null) {
            uri = docContent.getFullPath();
        } else {
            uri = "";
        }
        Library from = context.getNamespaceResolver();
        context.addModification(new PutDocumentFunction.InsertDocumentModification(info, from, uri, docContent), info);
        return new EmptyNodeIterator(info);
    }

    /**
     * Gets argument types of this function that are effective given the given number of arguments
     *
     * @return the types of the arguments that are effective given the given number of arguments
     */
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }

    /**
     * Tests whether the given number of arguments is valid for this function or not.
     *
     * @param argc the number of arguments to check for validity
     * @return true if the given number of arguments is valid for this function implementation.
     */
    public boolean acceptsArgCount(int argc) {
        return (argc == 1 || argc == 2);
    }

    /**
     * Gets a SequenceType that represents the possible types of the value the expression returns.
     *
     * @return the SequenceType
     */
    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 350, (short) 4);
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
