/*
 * Evaluates a one- or two-argument string function. compute reads the string and picks a
 * java.text.Normalizer form from the optional form name. It then returns the normalized string,
 * while the remaining methods report the accepted arity and argument types to the caller.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.text.Normalizer;

/**
 * fn:normalize-unicode: the string in the Unicode normalization form named by the second argument (NFC by default; a zero-length name leaves it unchanged).
 */
public class NormalizeUnicodeFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // An empty first argument is treated as the zero-length string, so the result is "" rather
        // than the empty sequence.
        String s = args[0] == null ? "" : args[0].asString();
        // The name is trimmed and upper-cased, so " nfkd " selects NFKD; an empty-sequence second
        // argument falls back to NFC.
        String form = (args.length == 2 && args[1] != null) ? args[1].asString().trim().toUpperCase() : "NFC";
        // Checked after trimming, so a name of only blanks also leaves the string unchanged.
        if (form.length() == 0) {
            return new StringAtomicValue(s);
        }
        Normalizer.Form nf;
        if (form.equals("NFC")) {
            nf = Normalizer.Form.NFC;
        } else if (form.equals("NFD")) {
            nf = Normalizer.Form.NFD;
        } else if (form.equals("NFKC")) {
            nf = Normalizer.Form.NFKC;
        } else if (form.equals("NFKD")) {
            nf = Normalizer.Form.NFKD;
        } else {
            // Any other name, such as "FULLY-NORMALIZED", raises FOCH0003 quoting the upper-cased
            // name.
            throw new MinetraXQueryErrorException(info, "FOCH0003", "Unsupported normalization form: " + form);
        }
        return new StringAtomicValue(Normalizer.normalize(s, nf));
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same two-entry array is returned whatever argc is.
        return ARG_TYPES;
    }
}
