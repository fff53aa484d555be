package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * fn:error: raises a dynamic error. The error code is the local part of the QName argument
 * (FOER0000 without one or for the empty sequence); the description is the second argument.
 * A third argument, the error object, is accepted and evaluated with the others.
 */
public class ErrorFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 332, (short) 3),
            SequenceType.ofSchemaType((short) 318), SequenceType.ITEM_ZERO_OR_MORE };

    public boolean acceptsArgCount(int nargs) {
        return nargs >= 0 && nargs <= 3;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        String code = "FOER0000";
        String description = "Error raised by fn:error";
        if (args.length >= 1) {
            Item name = args[0].nextItem();
            if (name != null) {
                code = name.toQName(context.getScope()).getLocalName();
            }
        }
        if (args.length >= 2) {
            Item desc = args[1].nextItem();
            if (desc != null) {
                description = desc.asString();
            }
        }
        throw new MinetraXQueryErrorException(info, code, description);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 350, (short) 4);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
