package xDB_9_0_1;

/**
 * fn:resolve-QName: a lexical QName resolved against the in-scope namespaces of an element.
 */
public class ResolveQNameFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofNodeType((short) 1, (short) 0) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // The prefix of the lexical QName is looked up in the in-scope namespaces of the element;
        // an unprefixed name takes the element's default namespace.
        return QNameValue.parseNodeQName(args[1].getNode(), args[0].asString(), true);
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 332, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
