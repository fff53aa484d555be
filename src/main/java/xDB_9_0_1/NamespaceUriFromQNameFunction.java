/*
 * Converts its one argument to a QNameValue against the context's scope and returns that name's
 * namespace URI as an AnyUriValue.
 */
package xDB_9_0_1;

/**
 * fn:namespace-uri-from-QName: the namespace URI of a QName, as xs:anyURI ("" for a name in no namespace).
 */
public class NamespaceUriFromQNameFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 332, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        QNameValue value = args[0].toQName(context.getScope());
        String uri = value.getURI();
        // A null URI becomes the empty string, so compute never returns null for a converted name.
        return new AnyUriValue(uri == null ? "" : uri);
    }

    @Override
    public boolean acceptsNullArgs() {
        // Returns true, unlike NameFunction and NamespaceUriForPrefixFunction, which return false.
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
