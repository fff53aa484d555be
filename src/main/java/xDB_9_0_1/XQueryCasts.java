/*
 * Static helpers that turn lexical strings into values of XQuery atomic types and back, raising
 * MinetraXQueryTypeException with FORG0001 when a form is rejected. Float and double parsers trim
 * whitespace and accept INF, -INF and NaN. Integer parsers share parseBigInteger, which allows a
 * single leading plus, and some range-checked variants return null instead of throwing.
 * String-derived types are checked through XmlNames and XQueryLexer, and collation lookups resolve
 * URIs to StringCollation objects. The formatting methods share static DecimalFormat instances,
 * each guarded by synchronizing on itself.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class XQueryCasts
{

    /**
     * US symbols keep '.' as the decimal point whatever the default locale is; infinity and NaN
     * get the spellings the parsers below accept.
     */
    private static final java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(
            java.util.Locale.US);
    static {
        symbols.setInfinity("INF");
        symbols.setNaN("NaN");
    }
    /**
     * DecimalFormat is not thread-safe, so each of these shared formats is used only inside a
     * synchronized block on itself.
     */
    private static final java.text.DecimalFormat sciFormat = new java.text.DecimalFormat(
            "0.0#################E0", symbols);
    private static final java.text.DecimalFormat floatFormat = new java.text.DecimalFormat(
            "0.0#######E0#", symbols);
    private static final java.text.DecimalFormat decimalFormat = new java.text.DecimalFormat(
            "0.######################", symbols);

    /**
     * One to eight letters, then any number of hyphen-led groups of one to eight letters or
     * digits. Example: "en-US" matches, while an eleven-letter word does not.
     */
    private static final java.util.regex.Pattern languagePattern = java.util.regex.Pattern
            .compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

    private XQueryCasts()
    {
    }

    /**
     * After trimming, accepts true or false in any case and 1 or 0; anything else, including the
     * empty string, throws.
     */
    static public boolean parseBoolean(String v)
    {
        String inval = v.trim();
        if (inval.equalsIgnoreCase("TRUE") || inval.equals("1")) {
            return true;
        }
        else if (inval.equalsIgnoreCase("FALSE") || inval.equals("0")) {
            return false;
        }
        else {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + inval
                    + "\" is not a boolean");
        }
    }

    /**
     * The special values are matched case-sensitively first. Other text goes to Float.parseFloat,
     * so Java syntax decides (e.g. "1.5e3" gives 1500.0). Any exception becomes FORG0001, with the
     * untrimmed input in the message.
     */
    static public float parseFloat(String v)
    {
        String inval = v.trim();
        if ("INF".equals(inval)) {
            return Float.POSITIVE_INFINITY;
        }
        else if ("-INF".equals(inval)) {
            return Float.NEGATIVE_INFINITY;
        }
        else if ("NaN".equals(inval)) {
            return Float.NaN;
        }
        else {
            try {
                return Float.parseFloat(inval);
            }
            catch (Exception e) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not a float");
            }
        }
    }

    /**
     * Same rules as parseFloat, with double precision.
     */
    static public double parseDouble(String v)
    {
        String inval = v.trim();
        if ("INF".equals(inval)) {
            return Double.POSITIVE_INFINITY;
        }
        else if ("-INF".equals(inval)) {
            return Double.NEGATIVE_INFINITY;
        }
        else if ("NaN".equals(inval)) {
            return Double.NaN;
        }
        else {
            try {
                return Double.parseDouble(inval);
            }
            catch (Exception e) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not a double");
            }
        }
    }

    /**
     * Rejects any exponent letter before parsing, since BigDecimal would accept "1E2"; this check
     * runs on the untrimmed string. Example: "12.50" returns 12.50 with scale 2, and " 3 " returns
     * 3.
     */
    static public BigDecimal parseDecimal(String v)
    {
        if ((v.indexOf('E') != -1) || (v.indexOf('e') != -1)) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not a decimal (may not contain exponent)");
        }
        try {
            return new BigDecimal(v.trim());
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not a decimal");
        }
    }

    /**
     * Strips trailing zeros from the fraction only, dividing the unscaled value by ten while it
     * divides evenly and scale remains. Example: 12.500 (unscaled 12500, scale 3) loses two zeros
     * and becomes 12.5 with scale 1. 1200 with scale 0 is left alone. setScale needs no rounding
     * mode because only zero digits are dropped.
     */
    static public BigDecimal normalizeDecimal(BigDecimal dec)
    {
        int scale = dec.scale();
        BigInteger unscldv = dec.unscaledValue();
        int scaleReduct = 0;
        while ((scaleReduct < scale)
                && unscldv.mod(BigInteger.TEN).equals(BigInteger.ZERO)) {
            unscldv = unscldv.divide(BigInteger.TEN);
            scaleReduct++;
        }
        if (scaleReduct != 0) {
            return dec.setScale(scale - scaleReduct);
        }
        else {
            return dec;
        }
    }

    /**
     * Maps parseBigInteger's NumberFormatException to FORG0001; e.g. "+42" gives 42, while "4.0"
     * throws.
     */
    static public BigInteger parseInteger(String v)
    {
        try {
            return parseBigInteger(v);
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not an integer");
        }
    }

    /**
     * Trims, then drops one leading plus only after checking that a digit follows. A bare "+", or
     * "+-2", throws FORG0001 directly rather than NumberFormatException, so even the
     * null-returning callers below throw for such input.
     */
    static private BigInteger parseBigInteger(String v)
    {
        String v2 = v.trim();
        if (v2.startsWith("+")) {
            v2 = v2.substring(1);
            if ((v2.length() == 0) || (!Character.isDigit(v2.charAt(0)))) {
                //+-2 is illegal.
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not an integer");
            }
        }
        return new BigInteger(v2);
    }

    /**
     * Trims and removes at most one leading plus before the Java primitive parsers see the text;
     * e.g. " +17 " becomes "17".
     */
    private static String trimPlus(String value)
    {
        String retval = value.trim();
        if (retval.startsWith("+")) {
            retval = retval.substring(1);
        }
        return retval;
    }

    /**
     * Returns null, rather than throwing, both for values below zero and for text BigInteger
     * rejects; e.g. "0" gives 0 and "-1" gives null.
     */
    static public BigInteger parseNonNegativeInteger(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(new BigInteger("0")) >= 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Null for zero or above and for unparsable text; e.g. "-3" gives -3 and "0" gives null.
     */
    static public BigInteger parseNegativeInteger(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(new BigInteger("0")) < 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Null only for positive values or unparsable text; zero is accepted.
     */
    static public BigInteger parseNonPositiveInteger(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(new BigInteger("0")) <= 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Zero is excluded: "0" gives null and "1" gives 1.
     */
    static public BigInteger parsePositiveInteger(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(new BigInteger("0")) > 0) {
                return bi;
            }
            else {
                return null;
            }
        }
        catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Range checking is left to Long.parseLong, whose overflow NumberFormatException becomes
     * FORG0001; e.g. "9223372036854775808" throws.
     */
    static public long parseLong(String v)
    {
        try {
            return Long.parseLong(trimPlus(v));
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not a long");
        }
    }

    /**
     * Accepts values from zero up to the bound written below, inclusive, returning null outside
     * that range or for unparsable text.
     */
    static public BigInteger parseUnsignedLong(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if (bi.compareTo(BigInteger.ZERO) < 0) {
                return null;
            }
            else if (bi.compareTo(new BigInteger("18446744073709551615")) == 1) {
                return null;
            }
            else {
                return bi;
            }
        }
        catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Int range is enforced by Integer.parseInt; "2147483648" throws FORG0001.
     */
    static public int parseInt(String v)
    {
        try {
            return Integer.parseInt(trimPlus(v));
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not an int");
        }
    }

    /**
     * Unlike parseUnsignedLong, out-of-range values throw instead of returning null. Example: "-1"
     * and "4294967296" throw, while "4294967295" is returned as a BigInteger because it does not
     * fit an int.
     */
    static public BigInteger parseUnsignedInt(String v)
    {
        try {
            BigInteger bi = parseBigInteger(v);
            if ((bi.compareTo(new BigInteger("0")) < 0)
                    || (bi.compareTo(new BigInteger("4294967295")) > 0)) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not an unsignedInt");
            }
            return bi;
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not an unsignedInt");
        }
    }

    /**
     * Short.parseShort enforces the short range, and the result is widened to int; "32768" throws.
     */
    static public int parseShort(String v)
    {
        try {
            return Short.parseShort(trimPlus(v));
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not a short");
        }
    }

    /**
     * Parsed as an int first so the range can be checked. "65535" returns 65535, while "65536",
     * "-1" and text beyond int range throw.
     */
    static public int parseUnsignedShort(String v)
    {
        try {
            int i = Integer.parseInt(trimPlus(v));
            if ((i >= 0) && (i <= 65535)) {
                return i;
            }
            else {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not an unsignedShort");
            }
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not an unsignedShort");
        }
    }

    /**
     * Byte.parseByte enforces the byte range; "128" throws.
     */
    static public int parseByte(String v)
    {
        try {
            return Byte.parseByte(trimPlus(v));
        }
        catch (NumberFormatException nfe) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not a byte");
        }
    }

    /**
     * As parseUnsignedShort, with the bound 255; "256" throws.
     */
    static public int parseUnsignedByte(String v)
    {
        try {
            int i = Integer.parseInt(trimPlus(v));
            if ((i >= 0) && (i <= 255)) {
                return i;
            }
            else {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                        + "\" is not an unsignedByte");
            }
        }
        catch (NumberFormatException e) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + v
                    + "\" is not an unsignedByte");
        }
    }

    /**
     * Each character is replaced one for one, so the length is unchanged and a CR LF pair becomes
     * two spaces.
     */
    static public String normalizedString(String s)
    {
        // Carriage return, line feed and tab are replaced by spaces.
        return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    /**
     * Example: " a\t\tb " normalizes to " a  b ", collapses to " a b " and trims to "a b".
     */
    static public String token(String s)
    {
        // Whitespace is replaced, runs of spaces collapsed and the ends trimmed.
        return normalizedString(s).replaceAll(" {2,}", " ").trim();
    }

    /**
     * The whole untrimmed string must match languagePattern, so leading spaces fail; on success
     * the input is returned unchanged.
     */
    static public String language(String s)
    {
        if (languagePattern.matcher(s).matches()) {
            return s;
        }
        else {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                    + "\" is not a language");
        }
    }

    /**
     * Validity is decided by XmlNames.isValidNmtoken, and the string is returned unchanged.
     */
    static public String nmToken(String s)
    {
        if (!XmlNames.isValidNmtoken(s, true)) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                    + "\" is not an nmToken");
        }
        return s;
    }

    /**
     * Checks characters only: each must be a space or a name character for the given XML version.
     * The empty string and runs of spaces therefore pass.
     */
    static public String nmTokens(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
    {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (!(c == ' ' || XQueryLexer.isNameChar(c, xmlVersion))) {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                        + "\" is not an nmToken");
            }
        }
        return s;
    }

    /**
     * Checks through XmlNames.isValidName and returns the input unchanged.
     */
    static public String name(String s)
    {
        if (!XmlNames.isValidName(s, true)) {
            throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                    + "\" is not a name");
        }
        return s;
    }

    static public String ncName(String s)
    {
        if (XmlNames.isValidNCName(s, true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                + "\" is not an ncName");

    }

    /**
     * ID, IDREF and ENTITY share the NCName check used by ncName; only the error message differs.
     */
    static public String id(String s)
    {
        if (XmlNames.isValidNCName(s, true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                + "\" is not an ID");
    }

    static public String idRef(String s)
    {
        if (XmlNames.isValidNCName(s, true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                + "\" is not an IDRef");
    }

    /**
     * Delegates to nameList; the third argument is spliced into the message after "is not ".
     */
    static public String idRefs(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
    {
        return nameList(s, xmlVersion, "an IDRefs");
    }

    static public String entity(String s)
    {
        if (XmlNames.isValidNCName(s, true)) {
            return s;
        }
        throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                + "\" is not an entity");
    }

    static public String entities(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion)
    {
        return nameList(s, xmlVersion, "an entities");
    }

    /** Names separated by single spaces; what names the type in the error message. */
    private static String nameList(String s, MinetraXQueryCompilerIf.XMLVersion xmlVersion, String what)
    {
        // Walks one name at a time. i points at a name's first char, which must be a name-start
        // char other than a colon; the inner loop scans to the next space (moving i past it) or to
        // the end. Example: "a b" checks 'a', finds the space at 1, restarts at 2 with 'b' and
        // reaches the end. Empty input and a single trailing space pass. A doubled or leading
        // space fails, because it is checked as a name start.
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (!XQueryLexer.isNameStartChar(c, xmlVersion) || c == ':') {
                throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                        + "\" is not " + what);
            }
            for (int j = i + 1; j <= s.length(); ++j) {
                if (j == s.length()) {
                    i = j;
                    break;
                }
                c = s.charAt(j);
                if (!(XQueryLexer.isNameChar(c, xmlVersion) || c == ' ')) {
                    throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + s
                            + "\" is not " + what);
                }
                if (c == ' ') {
                    i = j + 1;
                    break;
                }
            }
        }
        return s;
    }

    /**
     * A null uri gives the context's default collation. Otherwise the item's type must be one of
     * the two accepted below, else XPTY0004 is raised, and its string value is resolved by
     * collationByName.
     */
    static public StringCollation collation(XQueryStackTraceElementImpl info, Item uri,
            XQueryContext context)
    {
        if (uri == null) {
            return context.getEvalState().getDefaultCollation();
        }
        if ((uri.getNodeType() != 318) && (uri.getNodeType() != 331)) {
            throw new MinetraXQueryTypeException(info, "XPTY0004",
                    "Collations have to be of type xs:anyURI");
        }
        String collation = uri.asString();
        return collationByName(info, collation, context);
    }

    /**
     * Resolution order: null gives the evaluation state's default collation, and the W3C codepoint
     * URI gives the codepoint collation. The literal "default" returns null, which callers must
     * accept, and any other name is looked up in CollationRegistry.
     */
    static public StringCollation collationByName(XQueryStackTraceElementImpl info,
            String collation, XQueryContext context)
    {
        if (collation == null) {
            return context.getEvalState().getDefaultCollation();
        }
        if ("http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(collation)) {
            return CodepointCollations.codepointCollation();
        }
        if ("default".equals(collation)) {
            return null;
        }
        return CollationRegistry.getCollation(info, collation);
    }

    /**
     * Magnitudes from 0.001 up to but excluding 10^7 go through floatFormat under its lock.
     * Everything else, including zero, NaN and the infinities, uses Float.toString.
     */
    static public String floatToString(float f)
    {
        float abs = Math.abs(f);
        if ((abs >= 1e-3f) && (abs < 1e7f)) {
            synchronized (floatFormat) {
                return floatFormat.format(f);
            }
        }
        else {
            return Float.toString(f);
        }
    }

    /**
     * Same split as floatToString, using sciFormat inside the range; e.g. 1234.5 formats as
     * "1.2345E3".
     */
    static public String doubleToString(double d)
    {
        double abs = Math.abs(d);
        if ((abs >= 1e-3f) && (abs < 1e7d)) {
            synchronized (sciFormat) {
                return sciFormat.format(d);
            }
        }
        else {
            return Double.toString(d);
        }
    }

    /**
     * Plain notation with up to 22 fraction digits and no grouping; digits past that place are
     * rounded. Example: 12.50 formats as "12.5" and 3 as "3".
     */
    static public String decimalToString(BigDecimal dec)
    {
        synchronized (decimalFormat) {
            return decimalFormat.format(dec);
        }
    }

}
