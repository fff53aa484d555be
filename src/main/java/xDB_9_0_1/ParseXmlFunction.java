package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/**
 * xdb:parse($xml): parses a string holding an XML document into a new temporary document and
 * returns its document node; the empty sequence gives the empty sequence. Malformed XML raises
 * FODC0006.
 */
public class ParseXmlFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        TemporaryDOMImplementation impl = context.getSession().getTemporaryDOMImplementation();
        LSInput input = impl.createLSInput();
        input.setStringData(args[0].asString());
        // Relative references in the document resolve against the static base URI.
        input.setBaseURI(context.getEvalState().getBaseURI());
        try {
            DomLSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
            return parser.parse(input);
        } catch (LSException e) {
            throw new MinetraXQueryErrorException(info, "FODC0006", e, "xdb:parse(): the string is not a well-formed XML document: " + e.getMessage());
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ofNodeType((short) 9, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
