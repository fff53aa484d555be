package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * fn:resolve-uri: the relative URI resolved against the given base, or against the static base URI; an absolute URI is returned as it is.
 */
public class ResolveUriFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return null;
        }
        String relative = args[0].asString();
        // Without a second argument the static base URI of the query is the base.
        String base = (args.length == 2) ? args[1].asString() : context.getEvalState().getBaseURI();
        try {
            URI rel = new URI(relative);
            if (rel.isAbsolute()) {
                return new AnyUriValue(relative);
            }
            if (base == null) {
                throw new MinetraXQueryErrorException(info, "FONS0005", "Base URI not defined in the static context");
            }
            return new AnyUriValue(new URI(base).resolve(rel).toString());
        } catch (URISyntaxException e) {
            throw new MinetraXQueryErrorException(info, "FORG0002", "Invalid argument to fn:resolve-uri(): " + e.getMessage());
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
