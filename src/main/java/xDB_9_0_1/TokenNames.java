/*
 * Builds once, when the class loads, a copy of the parser's token name table in which many entries
 * are replaced by readable text, and hands that copy out through getTokenNames. Entries not
 * overwritten keep the parser's own names. The highest index written is 226, so loading fails
 * unless the parser table has at least 227 entries.
 */
package xDB_9_0_1;

/**
 * List of token names used in this parser, for nicer error
 * messages.
 */
public final class TokenNames {
    private TokenNames() {
        // private constructor to prevent instantiating this class
    }

    /**
     * Initialised when the class loads; an index out of range in buildTokenNames would throw at
     * that point and leave the class unusable.
     */
    private static final String[] tokenNames = buildTokenNames();

    private static String[] buildTokenNames() {
        // Cloning leaves XQueryParser.tokenNames itself untouched; only this copy is rewritten.
        String[] tokenNames = XQueryParser.tokenNames.clone();

        // changed error messages
        tokenNames[ 4] = "the empty sequence";
        // Indices 11 and 12 get the same symbols as 127 and 126, so a message naming "-" or "+"
        // reads the same for either token.
        tokenNames[11] = "-";
        tokenNames[12] = "+";
        // Entries are not written in index order: 167 sits here, 209 beside 84, and 70, 64, 146
        // and 180 appear later. No index is written twice, so the order of the assignments has no
        // effect on the result.
        tokenNames[167] = "unordered {";
        tokenNames[14] = "not(";
        tokenNames[15] = "exists(";
        tokenNames[16] = "empty(";
        tokenNames[18] = "distinct-values(";
        tokenNames[19] = "minetra:fts(";
        // The text "item()" is also written at 216, so two token kinds share it.
        tokenNames[22] = "item()";
        tokenNames[23] = "minetra:metadata(";
        // Entries for token classes, as opposed to fixed spellings, read as a phrase with an
        // article, such as "an NCName" or "a string literal".
        tokenNames[30] = "an NCName";
        tokenNames[31] = ";";
        tokenNames[32] = "module namespace";
        tokenNames[33] = "a qualified name (QName)";
        tokenNames[34] = "=";
        tokenNames[35] = "a string literal";
        tokenNames[36] = "xquery version";
        tokenNames[37] = "encoding";
        tokenNames[39] = "declare option";
        tokenNames[40] = "declare base-uri";
        tokenNames[41] = "declare ordering";
        tokenNames[42] = "ordered";
        tokenNames[43] = "unordered";
        tokenNames[44] = "declare copy-namespaces";
        tokenNames[45] = "preserve";
        tokenNames[46] = "no-preserve";
        tokenNames[47] = ",";
        tokenNames[48] = "inherit";
        tokenNames[49] = "no-inherit";
        tokenNames[50] = "declare default empty-order";
        tokenNames[51] = "empty greatest";
        tokenNames[52] = "empty least";
        tokenNames[53] = "declare revalidation strict";
        tokenNames[54] = "declare revalidation lax";
        tokenNames[55] = "declare revalidation skip";
        tokenNames[56] = "import schema";
        tokenNames[57] = "namespace";
        tokenNames[58] = "default element";
        tokenNames[59] = "at followed by a string literal";
        tokenNames[60] = "import module";
        tokenNames[61] = "declare variable";
        tokenNames[62] = ":=";
        tokenNames[63] = "external";
        tokenNames[65] = "validation-lax";
        tokenNames[66] = "validation strict";
        tokenNames[67] = "validation skip";
        tokenNames[68] = "{";
        tokenNames[69] = "}";
        tokenNames[71] = "for $";
        tokenNames[72] = "at";
        tokenNames[73] = "$";
        tokenNames[75] = "in";
        tokenNames[76] = "let $";
        tokenNames[78] = "where";
        tokenNames[79] = "stable";
        tokenNames[80] = "order by";
        tokenNames[81] = "ascending";
        tokenNames[82] = "descending";
        tokenNames[83] = "ascending if";
        // The "(" for index 209 is placed next to its partner ")" at 84.
        tokenNames[209] = "(";
        tokenNames[84] = ")";
        tokenNames[85] = "collation";
        tokenNames[70] = "return";
        tokenNames[86] = "some $";
        tokenNames[87] = "every $";
        tokenNames[88] = "satisfies";
        tokenNames[90] = "as first into";
        tokenNames[91] = "as last into";
        tokenNames[92] = "into";
        tokenNames[93] = "after";
        tokenNames[94] = "before";
        tokenNames[64] = "as";
        tokenNames[99] = "with";
        tokenNames[101] = "modify";
        tokenNames[102] = "typeswitch";
        tokenNames[103] = "default";
        tokenNames[104] = "case";
        tokenNames[105] = "if (";
        tokenNames[106] = "then";
        tokenNames[107] = "else";
        tokenNames[108] = "or";
        tokenNames[109] = "and";
        tokenNames[110] = "!=";
        // "<" also appears at 172 and 176, and ">" at 113, 175 and 178, so messages cannot tell
        // those tokens apart by name.
        tokenNames[111] = "<";
        tokenNames[112] = "<=";
        tokenNames[113] = ">";
        tokenNames[114] = ">=";
        tokenNames[115] = "eq";
        tokenNames[116] = "ne";
        tokenNames[117] = "lt";
        tokenNames[118] = "le";
        tokenNames[119] = "gt";
        tokenNames[120] = "ge";
        tokenNames[121] = "is";
        tokenNames[122] = "<<";
        tokenNames[123] = ">>";
        tokenNames[125] = "to";
        tokenNames[126] = "+";
        tokenNames[127] = "-";
        tokenNames[128] = "*";
        tokenNames[129] = "div";
        tokenNames[130] = "idiv";
        tokenNames[131] = "mod";
        tokenNames[132] = "|";
        tokenNames[133] = "union";
        tokenNames[134] = "intersect";
        tokenNames[135] = "except";
        tokenNames[136] = "instance of" ;
        tokenNames[137] = "treat as";
        tokenNames[138] = "castable as";
        tokenNames[139] = "cast as";
        tokenNames[140] = "extension expression key";
        tokenNames[141] = "extension expression content";
        tokenNames[142] = "/";
        tokenNames[143] = "//";
        tokenNames[144] = "[";
        tokenNames[145] = "]";
        tokenNames[147] = ".";
        tokenNames[148] = "..";
        tokenNames[149] = "@";
        tokenNames[150] = "attribute::";
        tokenNames[146] = "self::";
        tokenNames[151] = "child::";
        tokenNames[152] = "descendant::";
        tokenNames[153] = "descendant-or-self::";
        tokenNames[154] = "parent::";
        tokenNames[155] = "ancestor::";
        tokenNames[156] = "ancestor-or-self::";
        tokenNames[157] = "following::";
        tokenNames[158] = "following-sibling::";
        tokenNames[159] = "preceding::";
        tokenNames[160] = "preceding-sibling::";
        tokenNames[161] = "*";
        tokenNames[162] = "processing-instruction()";
        tokenNames[163] = "comment()";
        tokenNames[164] = "text()";
        tokenNames[165] = "node()";
        tokenNames[166] = "variable name";

        // "ordered" is also the text of index 42, while 167 carries "unordered {" and 43 is the
        // plain "unordered".
        tokenNames[168] = "ordered";
        tokenNames[169] = "validate";
        tokenNames[170] = "validate strict";
        tokenNames[171] = "validate lax";
        tokenNames[172] = "<";
        tokenNames[173] = "element QName";
        tokenNames[174] = "/>";
        tokenNames[175] = ">";
        tokenNames[180] = "boundary whitespace";
        tokenNames[176] = "<";
        tokenNames[177] = "whitespace";
        tokenNames[178] = ">";
        tokenNames[179] = "element content";
        tokenNames[181] = "=";
        // Indices 182 and 183 share a double quote, and 184 and 185 share a single quote.
        tokenNames[182] = "\"";
        tokenNames[183] = "\"";
        tokenNames[184] = "'";
        tokenNames[185] = "'";
        tokenNames[186] = "attribute content";
        tokenNames[187] = "<![CDATA[";
        tokenNames[188] = "CDATA content";
        tokenNames[189] = "]]>";
        tokenNames[190] = "<!--";
        tokenNames[191] = "XML comment content";
        tokenNames[192] = "-->";
        tokenNames[193] = "<?";
        tokenNames[194] = "a processing instruction target";
        tokenNames[195] = "processing instruction contents";
        tokenNames[196] = "?>";
        // Computed constructor entries end with "{" to show the brace that must follow.
        tokenNames[197] = "element QName {";
        tokenNames[198] = "element { ";
        tokenNames[199] = "attribute QName {";
        tokenNames[200] = "attribute {";
        tokenNames[201] = "document {";
        tokenNames[202] = "text {";
        tokenNames[203] = "processing-instruction target {";
        tokenNames[204] = "processing-instruction {";
        tokenNames[205] = "comment {";
        tokenNames[206] = "an integer literal";
        tokenNames[207] = "a decimal literal";
        tokenNames[208] = "a double literal";

        // Indices skipped in this method, such as 219 and 221, keep the parser's names.
        tokenNames[210] = "a function name";

        tokenNames[211] = "declare namespace";
        tokenNames[212] = "default function";
        tokenNames[213] = "default collation";
        tokenNames[214] = "?";
        tokenNames[215] = "empty-sequence()";
        tokenNames[216] = "item()";
        tokenNames[217] = "document()";
        tokenNames[218] = "element()";
        tokenNames[220] = "attribute()";
        tokenNames[222] = "declare boundary-space";
        tokenNames[223] = "strip";
        tokenNames[224] = "declare construction";
        tokenNames[225] = "declare function";

        // XQUF only
        tokenNames[100] = "copy $";
        // The update-facility entries are written last and out of index order; none of their
        // indices is written earlier.
        tokenNames[226] = "declare updating function";
        tokenNames[ 95] = "delete nodes";
        tokenNames[ 89] = "insert nodes";
        tokenNames[ 96] = "rename node";
        tokenNames[ 97] = "replace node";
        tokenNames[ 98] = "replace value of node";

        return tokenNames;
    }

    /**
     * Returns the single shared array itself, so writing into it would change the names seen by
     * every later caller.
     */
    public static String[] getTokenNames() {
        return tokenNames;
    }

}
