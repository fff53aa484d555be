package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.ArrayList;
import java.util.List;

/**
 * xdb:highlight($nodes): passes the nodes, together with the full-text search terms the query
 * collected, to the highlighter the application registered for the query, and returns the
 * highlighted result it gives back. Without a registered highlighter the nodes are returned
 * as they are.
 */
public class HighlightFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ITEM_ZERO_OR_MORE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        MinetraXQueryExtensionFunctionIf highlighter = context.getEvalState().getHighlighter();
        if (highlighter == null) {
            return args[0];
        }
        List<Item> terms = new ArrayList<Item>();
        for (String token : context.getTokens()) {
            terms.add(new StringAtomicValue(token));
        }
        ArgumentValue[] params = { new ArgumentValue(args[0]), new ArgumentValue(new ItemListSequence(info, context, terms)) };
        Object[] result;
        try {
            result = highlighter.call(params);
        } finally {
            // The highlighter must not keep its arguments beyond the call.
            for (ArgumentValue param : params) {
                param.close();
            }
        }
        return ItemFactory.fromJavaObject(info, context, result);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
