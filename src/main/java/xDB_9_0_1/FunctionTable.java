/*
 * Maps qualified names to built-in function implementations. The map is filled once by the static
 * initializer and afterwards only read by getFunction and hasFunction. Keys come from three
 * QNameFactory builders (operator, function and xdb), so one local name built by different
 * builders gives distinct keys; "replace", "remove" and "insert-before" each appear under two of
 * them. A lookup finds the single definition for a name and then asks it whether it accepts the
 * supplied argument count. A wrong count is reported exactly like an unknown name.
 */
package xDB_9_0_1;

import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Implementation of the internal table of built-in functions.
 */
public final class FunctionTable
{
    /**
     * Only static members exist, so no instances are created.
     */
    private FunctionTable()
    {
    }

    /**
     * Each QName maps to exactly one definition, and javax.xml.namespace.QName equality compares
     * namespace URI and local part but not prefix. A second put with an equal key would replace
     * the first, so each name must appear once per builder. After the static initializer no code
     * here writes to the map.
     */
    private static HashMap<QName, FunctionDefinition> functions;

    static {
        // Insertion order has no effect, since HashMap lookup depends only on the key.
        functions = new HashMap<QName, FunctionDefinition>();

        //----------------------------------------------------------------------
        // Functions for equality and ordering.
        //----------------------------------------------------------------------

        functions.put(QNameFactory.operator("anyURI-equal"), new FunctionSpec((short) 0, (short) 331));
        // In every FunctionSpec entry the second argument is shared by one group of names. The
        // first argument is 0 on each -equal name, 1 on each -greater-than name and 2 on each
        // -less-than name.
        functions.put(QNameFactory.operator("base64Binary-equal"), new FunctionSpec((short) 0, (short) 334));
        // The three boolean entries share 301 and differ only in the first argument: 0, 1 and 2.
        functions.put(QNameFactory.operator("boolean-equal"), new FunctionSpec((short) 0, (short) 301));
        functions.put(QNameFactory.operator("boolean-greater-than"), new FunctionSpec((short) 1, (short) 301));
        functions.put(QNameFactory.operator("boolean-less-than"), new FunctionSpec((short) 2, (short) 301));
        // Entries that are not comparisons on a shared second argument get a dedicated class
        // instead of a FunctionSpec.
        functions.put(QNameFactory.operator("concatenate"), new SequenceFunction());
        functions.put(QNameFactory.operator("hexBinary-equal"), new FunctionSpec((short) 0, (short) 335));
        // node-after and node-before use GreaterThanFunction and LessThanFunction, not
        // FunctionSpec codes.
        functions.put(QNameFactory.operator("node-after"), new GreaterThanFunction());
        functions.put(QNameFactory.operator("node-before"), new LessThanFunction());
        // union, except and intersect each have their own implementation class.
        functions.put(QNameFactory.operator("union"), new UnionFunction());
        functions.put(QNameFactory.operator("except"), new ExceptFunction());
        functions.put(QNameFactory.operator("intersect"), new IntersectFunction());
        functions.put(QNameFactory.operator("is-same-node"), new IsSameNodeFunction());
        // NOTATION-equal and QName-equal, like the binary and anyURI entries, have only an
        // equality form with no ordering entries.
        functions.put(QNameFactory.operator("NOTATION-equal"), new FunctionSpec((short) 0, (short) 333));
        functions.put(QNameFactory.operator("QName-equal"), new FunctionSpec((short) 0, (short) 332));

        //----------------------------------------------------------------------
        // Operators for numeric arithmetic and comparison.
        //----------------------------------------------------------------------

        functions.put(QNameFactory.operator("numeric-add"), new ArithmeticFunction((short) 0, (short) 450));
        // The ArithmeticFunction first argument runs 0 to 5 in the order add, subtract, multiply,
        // divide, integer-divide, mod. Every numeric entry passes 450 as the second argument.
        functions.put(QNameFactory.operator("numeric-subtract"), new ArithmeticFunction((short) 1, (short) 450));
        functions.put(QNameFactory.operator("numeric-multiply"), new ArithmeticFunction((short) 2, (short) 450));
        functions.put(QNameFactory.operator("numeric-divide"), new ArithmeticFunction((short) 3, (short) 450));
        functions.put(QNameFactory.operator("numeric-integer-divide"), new ArithmeticFunction((short) 4, (short) 450));
        functions.put(QNameFactory.operator("numeric-mod"), new ArithmeticFunction((short) 5, (short) 450));
        // Unary plus and minus take dedicated classes rather than an ArithmeticFunction code.
        functions.put(QNameFactory.operator("numeric-unary-plus"), new UnaryPlusFunction());
        functions.put(QNameFactory.operator("numeric-unary-minus"), new NegateFunction());
        // The numeric comparisons reuse 450, the same second argument as the numeric arithmetic
        // entries above.
        functions.put(QNameFactory.operator("numeric-equal"), new FunctionSpec((short) 0, (short) 450));
        functions.put(QNameFactory.operator("numeric-greater-than"), new FunctionSpec((short) 1, (short) 450));
        functions.put(QNameFactory.operator("numeric-less-than"), new FunctionSpec((short) 2, (short) 450));
        // The range operator "to" has its own class, RangeFunction.
        functions.put(QNameFactory.operator("to"), new RangeFunction());

        //----------------------------------------------------------------------
        // Operators on duration, dateTime, date, time, and enumerated
        // subtypes of duration.
        //----------------------------------------------------------------------

        functions.put(QNameFactory.operator("duration-equal"), new FunctionSpec((short) 0, (short) 336));
        // The yearMonthDuration entries all share 345 as the second argument. Less-than passes 2
        // and greater-than passes 1, following the same rule as the boolean group even though they
        // are listed in the opposite order.
        functions.put(QNameFactory.operator("yearMonthDuration-equal"), new FunctionSpec((short) 0, (short) 345));
        functions.put(QNameFactory.operator("yearMonthDuration-less-than"), new FunctionSpec((short) 2, (short) 345));
        functions.put(QNameFactory.operator("yearMonthDuration-greater-than"), new FunctionSpec((short) 1, (short) 345));
        // The dayTimeDuration comparisons share 346, the same value the dayTimeDuration arithmetic
        // entries below pass.
        functions.put(QNameFactory.operator("dayTimeDuration-equal"), new FunctionSpec((short) 0, (short) 346));
        functions.put(QNameFactory.operator("dayTimeDuration-less-than"), new FunctionSpec((short) 2, (short) 346));
        functions.put(QNameFactory.operator("dayTimeDuration-greater-than"), new FunctionSpec((short) 1, (short) 346));
        // The dateTime, date and time comparison groups pass 337, 339 and 338. The
        // adjust-…-to-timezone constructors reuse the same three values.
        functions.put(QNameFactory.operator("dateTime-equal"), new FunctionSpec((short) 0, (short) 337));
        functions.put(QNameFactory.operator("dateTime-less-than"), new FunctionSpec((short) 2, (short) 337));
        functions.put(QNameFactory.operator("dateTime-greater-than"), new FunctionSpec((short) 1, (short) 337));
        functions.put(QNameFactory.operator("date-equal"), new FunctionSpec((short) 0, (short) 339));
        functions.put(QNameFactory.operator("date-less-than"), new FunctionSpec((short) 2, (short) 339));
        functions.put(QNameFactory.operator("date-greater-than"), new FunctionSpec((short) 1, (short) 339));
        // These two subtract-dateTimes names are registered again under the function builder
        // further down. Each registration creates its own instance.
        functions.put(QNameFactory.operator("subtract-dateTimes-yielding-yearMonthDuration"), new DateDiffInMonths());
        functions.put(QNameFactory.operator("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimes());
        functions.put(QNameFactory.operator("time-equal"), new FunctionSpec((short) 0, (short) 338));
        functions.put(QNameFactory.operator("time-less-than"), new FunctionSpec((short) 2, (short) 338));
        functions.put(QNameFactory.operator("time-greater-than"), new FunctionSpec((short) 1, (short) 338));
        // The gYearMonth, gYear, gMonthDay, gMonth and gDay types have only equality entries, each
        // with its own second argument.
        functions.put(QNameFactory.operator("gYearMonth-equal"), new FunctionSpec((short) 0, (short) 340));
        functions.put(QNameFactory.operator("gYear-equal"), new FunctionSpec((short) 0, (short) 341));
        functions.put(QNameFactory.operator("gMonthDay-equal"), new FunctionSpec((short) 0, (short) 342));
        functions.put(QNameFactory.operator("gMonth-equal"), new FunctionSpec((short) 0, (short) 344));
        functions.put(QNameFactory.operator("gDay-equal"), new FunctionSpec((short) 0, (short) 343));
        // Adding and subtracting durations reuses ArithmeticFunction codes 0 and 1. Each entry
        // pairs them with the same second argument as that duration's comparisons: 345 for
        // yearMonth, 346 for dayTime.
        functions.put(QNameFactory.operator("add-yearMonthDurations"), new ArithmeticFunction((short) 0, (short) 345));
        functions.put(QNameFactory.operator("subtract-yearMonthDurations"), new ArithmeticFunction((short) 1, (short) 345));
        // Multiplying and dividing a duration use dedicated classes instead of ArithmeticFunction
        // codes 2 and 3.
        functions.put(QNameFactory.operator("multiply-yearMonthDuration"), new MultiplyYearMonthDuration());
        functions.put(QNameFactory.operator("divide-yearMonthDuration"), new DivideYearMonthDuration());
        functions.put(QNameFactory.operator("add-dayTimeDurations"), new ArithmeticFunction((short) 0, (short) 346));
        functions.put(QNameFactory.operator("subtract-dayTimeDurations"), new ArithmeticFunction((short) 1, (short) 346));
        functions.put(QNameFactory.operator("multiply-dayTimeDuration"), new MultiplyDayTimeDuration());
        functions.put(QNameFactory.operator("divide-dayTimeDuration"), new DivideDayTimeDuration());
        // Both subtract-dates names map to SubtractOperator, through two separate instances.
        functions.put(QNameFactory.operator("subtract-dates"), new SubtractOperator());
        functions.put(QNameFactory.operator("subtract-dates-yielding-dayTimeDuration"), new SubtractOperator());
        functions.put(QNameFactory.operator("subtract-times"), new SubtractTimes());
        // Each pairing of a duration kind with dateTime, date or time gets its own class. Time has
        // only the dayTimeDuration add and subtract entries.
        functions.put(QNameFactory.operator("add-yearMonthDuration-to-dateTime"), new AddYearMonthToDateTime());
        functions.put(QNameFactory.operator("add-dayTimeDuration-to-dateTime"), new AddDayTimeToDateTime());
        functions.put(QNameFactory.operator("subtract-yearMonthDuration-from-dateTime"), new SubtractYearMonthFromDateTime());
        functions.put(QNameFactory.operator("subtract-dayTimeDuration-from-dateTime"), new SubtractDayTimeFromDateTime());
        functions.put(QNameFactory.operator("add-yearMonthDuration-to-date"), new AddYearMonthToDate());
        functions.put(QNameFactory.operator("add-dayTimeDuration-to-date"), new AddDayTimeToDate());
        functions.put(QNameFactory.operator("subtract-yearMonthDuration-from-date"), new SubtractYearMonthFromDate());
        functions.put(QNameFactory.operator("subtract-dayTimeDuration-from-date"), new SubtractDayTimeFromDate());
        functions.put(QNameFactory.operator("add-dayTimeDuration-to-time"), new AddDayTimeToTime());
        functions.put(QNameFactory.operator("subtract-dayTimeDuration-from-time"), new SubtractDayTimeFromTime());

        //----------------------------------------------------------------------
        // Functions available within the XQuery core function library.
        //----------------------------------------------------------------------

        functions.put(QNameFactory.function("abs"), new NumericFunction((short) 0));
        // SumAvgFunction takes true for avg and false for sum.
        functions.put(QNameFactory.function("avg"), new SumAvgFunction(true));
        functions.put(QNameFactory.function("boolean"), new BooleanFunction());
        // The base-uri entry uses DynamicBaseUriFunction, while static-base-uri below uses
        // BaseUriFunction.
        functions.put(QNameFactory.function("base-uri"), new DynamicBaseUriFunction());
        functions.put(QNameFactory.function("ceiling"), new NumericFunction((short) 2));
        functions.put(QNameFactory.function("codepoints-to-string"), new CodepointsToString());
        functions.put(QNameFactory.function("codepoint-equal"), new StringEqualsFunction());
        // DocFunction takes false for collection and true for both doc and document, so those last
        // two are configured identically.
        functions.put(QNameFactory.function("collection"), new DocFunction(false));
        functions.put(QNameFactory.function("compare"), new CompareStringFunction());
        functions.put(QNameFactory.function("concat"), new FnConcat());
        functions.put(QNameFactory.function("contains"), new ContainsFunction());
        functions.put(QNameFactory.function("copy"), new CopyFunction());
        functions.put(QNameFactory.function("count"), new CountFunction());
        functions.put(QNameFactory.function("data"), new DataFunction());
        functions.put(QNameFactory.function("dateTime"), new DateTimeFunction());
        functions.put(QNameFactory.function("deep-equal"), new DeepEqualFunction());
        functions.put(QNameFactory.function("default-collation"), new DefaultCollationFunction());
        functions.put(QNameFactory.function("distinct-nodes"), new DistinctNodesFunction());
        functions.put(QNameFactory.function("distinct-values"), new DistinctValuesFunction());
        functions.put(QNameFactory.function("doc"), new DocFunction(true));
        functions.put(QNameFactory.function("doc-available"), new DocAvailableFunction());
        functions.put(QNameFactory.function("document"), new DocFunction(true));
        functions.put(QNameFactory.function("document-uri"), new DocumentUriFunction());
        functions.put(QNameFactory.function("ends-with"), new EndsWithFunction());
        functions.put(QNameFactory.function("error"), new ErrorFunction());
        // UriEncodeFunction takes false for encode-for-uri and true for iri-to-uri.
        functions.put(QNameFactory.function("encode-for-uri"), new UriEncodeFunction(false));
        functions.put(QNameFactory.function("escape-uri"), new EscapeUri());
        functions.put(QNameFactory.function("escape-html-uri"), new EscapeHtmlUriFunction());
        functions.put(QNameFactory.function("exactly-one"), new ExactlyOneFunction());
        // The key's local name is "QName" with that exact capitalisation, because QName local-part
        // matching is case-sensitive.
        functions.put(QNameFactory.function("QName"), new QNameFunction());
        functions.put(QNameFactory.function("false"), new FalseFunction());
        functions.put(QNameFactory.function("floor"), new NumericFunction((short) 1));
        functions.put(QNameFactory.function("iri-to-uri"), new UriEncodeFunction(true));
        functions.put(QNameFactory.function("local-name-from-QName"), new LocalNameFunction());
        functions.put(QNameFactory.function("namespace-uri-from-QName"), new NamespaceUriFromQNameFunction());
        functions.put(QNameFactory.function("namespace-uri-for-prefix"), new NamespaceUriForPrefixFunction());
        functions.put(QNameFactory.function("id"), new IdFunction());
        functions.put(QNameFactory.function("idref"), new IdRefFunction());
        functions.put(QNameFactory.function("implicit-timezone"), new ImplicitTimezoneFunction());
        functions.put(QNameFactory.function("index-of"), new IndexOfFunction());
        functions.put(QNameFactory.function("in-scope-prefixes"), new InScopePrefixesFunction());
        functions.put(QNameFactory.function("insert-before"), new InsertBeforeFunction());
        // item-at is registered here among the core functions with its own class.
        functions.put(QNameFactory.function("item-at"), new ItemAtFunction());
        functions.put(QNameFactory.function("lang"), new FnLang());
        functions.put(QNameFactory.function("local-name"), new FnLocalName());
        functions.put(QNameFactory.function("lower-case"), new LowerCaseFunction());
        functions.put(QNameFactory.function("matches"), new MatchesFunction());
        // MinMaxFunction takes false for max and true for min.
        functions.put(QNameFactory.function("max"), new MinMaxFunction(false));
        functions.put(QNameFactory.function("min"), new MinMaxFunction(true));
        functions.put(QNameFactory.function("name"), new NameFunction());
        functions.put(QNameFactory.function("namespace-uri"), new FnNamespaceUri());
        functions.put(QNameFactory.function("nilled"), new NilFunction());
        functions.put(QNameFactory.function("node-kind"), new NodeKindFunction());
        functions.put(QNameFactory.function("node-name"), new NodeNameFunction());
        functions.put(QNameFactory.function("normalize-space"), new NormalizeSpaceFunction());
        functions.put(QNameFactory.function("normalize-unicode"), new NormalizeUnicodeFunction());
        functions.put(QNameFactory.function("number"), new NumberFunction());
        functions.put(QNameFactory.function("one-or-more"), new OneOrMoreFunction());
        functions.put(QNameFactory.function("prefix-from-QName"), new PrefixFunction());
        functions.put(QNameFactory.function("remove"), new RemoveFunction());
        functions.put(QNameFactory.function("replace"), new ReplaceFunction());
        functions.put(QNameFactory.function("resolve-QName"), new ResolveQNameFunction());
        functions.put(QNameFactory.function("resolve-uri"), new ResolveUriFunction());
        functions.put(QNameFactory.function("reverse"), new ReverseFunction());
        functions.put(QNameFactory.function("root"), new RootFunction());
        functions.put(QNameFactory.function("round"), new NumericFunction((short) 3));
        functions.put(QNameFactory.function("round-half-to-even"), new NumericFunction((short) 4));
        // The name sequence-node-identical is served by SequenceEqualFunction.
        functions.put(QNameFactory.function("sequence-node-identical"), new SequenceEqualFunction());
        functions.put(QNameFactory.function("starts-with"), new StartsWithFunction());
        functions.put(QNameFactory.function("static-base-uri"), new BaseUriFunction());
        functions.put(QNameFactory.function("string"), new StringFunction());
        functions.put(QNameFactory.function("string-join"), new StringJoinFunction());
        functions.put(QNameFactory.function("string-length"), new StringLengthFunction());
        // string-pad is registered with its own class, StringPadFunction.
        functions.put(QNameFactory.function("string-pad"), new StringPadFunction());
        functions.put(QNameFactory.function("string-to-codepoints"), new StringToCodepointsFunction());
        functions.put(QNameFactory.function("subsequence"), new SubsequenceFunction());
        functions.put(QNameFactory.function("substring"), new SubstringFunction());
        functions.put(QNameFactory.function("substring-after"), new FnSubstringAfter());
        functions.put(QNameFactory.function("substring-before"), new SubstringBeforeFunction());
        functions.put(QNameFactory.function("sum"), new SumAvgFunction(false));
        functions.put(QNameFactory.function("tokenize"), new FnTokenize());
        functions.put(QNameFactory.function("trace"), new TraceFunction());
        functions.put(QNameFactory.function("translate"), new TranslateFunction());
        functions.put(QNameFactory.function("true"), new TrueFunction());
        functions.put(QNameFactory.function("zero-or-one"), new ZeroOrOneFunction());
        functions.put(QNameFactory.function("upper-case"), new UpperCaseFunction());
        // The current date and time functions each have their own class.
        functions.put(QNameFactory.function("current-dateTime"), new CurrentDateTimeFunction());
        functions.put(QNameFactory.function("current-date"), new CurrentDateFunction());
        functions.put(QNameFactory.function("current-time"), new CurrentTimeFunction());
        // Each component extractor for durations, dateTimes, dates and times has its own class,
        // whatever pattern its class name follows.
        functions.put(QNameFactory.function("years-from-duration"), new YearsFromDurationFunction());
        functions.put(QNameFactory.function("months-from-duration"), new MonthsFromDurationFunction());
        functions.put(QNameFactory.function("days-from-duration"), new DaysFromDurationFunction());
        functions.put(QNameFactory.function("hours-from-duration"), new HoursFromDurationFunction());
        functions.put(QNameFactory.function("minutes-from-duration"), new MinuteFunction());
        functions.put(QNameFactory.function("seconds-from-duration"), new DurationSecondsFunction());
        functions.put(QNameFactory.function("year-from-dateTime"), new YearFromDateTimeFunction());
        functions.put(QNameFactory.function("month-from-dateTime"), new MonthFunction());
        functions.put(QNameFactory.function("day-from-dateTime"), new DayFunction());
        functions.put(QNameFactory.function("hours-from-dateTime"), new FnHoursFromDateTime());
        functions.put(QNameFactory.function("minutes-from-dateTime"), new MinuteFromFunction());
        functions.put(QNameFactory.function("seconds-from-dateTime"), new FnSecondsFromDateTime());
        functions.put(QNameFactory.function("timezone-from-dateTime"), new TimezoneFunction());
        functions.put(QNameFactory.function("year-from-date"), new YearFunction());
        functions.put(QNameFactory.function("month-from-date"), new MonthFromDateFunction());
        functions.put(QNameFactory.function("day-from-date"), new DayFromDateFunction());
        functions.put(QNameFactory.function("timezone-from-date"), new TimezoneFromDateFunction());
        functions.put(QNameFactory.function("hours-from-time"), new HoursFromTimeFunction());
        functions.put(QNameFactory.function("minutes-from-time"), new MinutesFromTimeFunction());
        functions.put(QNameFactory.function("seconds-from-time"), new SecondsFunction());
        functions.put(QNameFactory.function("timezone-from-time"), new TimezoneFromTimeFunction());
        // These keys repeat the local names registered under the operator builder. They are
        // distinct keys because the builder differs, and each is backed by a fresh instance.
        functions.put(QNameFactory.function("subtract-dateTimes-yielding-yearMonthDuration"), new DateDiffInMonths());
        functions.put(QNameFactory.function("subtract-dateTimes-yielding-dayTimeDuration"), new SubtractDateTimes());

        // This adjust timezone function distinguishes between dates, times, and datetimes by the type
        // passed to its constructor.
        functions.put(QNameFactory.function("adjust-date-to-timezone"), new AdjustTimezoneFunction((short) 339));
        functions.put(QNameFactory.function("adjust-dateTime-to-timezone"), new AdjustTimezoneFunction((short) 337));
        functions.put(QNameFactory.function("adjust-time-to-timezone"), new AdjustTimezoneFunction((short) 338));
        // put is the last entry made with the function builder.
        functions.put(QNameFactory.function("put"), new PutFunction());

        //----------------------------------------------------------------------
        // Functions provided in the xdb namespace.
        //----------------------------------------------------------------------

        functions.put(QNameFactory.xdb("document-name"), new DocumentNameFunction());
        functions.put(QNameFactory.xdb("parse"), new ParseXmlFunction());
        functions.put(QNameFactory.xdb("evaluate"), new EvaluateFunction());
        functions.put(QNameFactory.xdb("if-absent"), new IfAbsentFunction());
        // The xdb name if-empty is backed by FnDefaultIfEmpty.
        functions.put(QNameFactory.xdb("if-empty"), new FnDefaultIfEmpty());
        functions.put(QNameFactory.xdb("force"), new ForceFunction());
        functions.put(QNameFactory.xdb("get-nodes-by-key"), new GetNodesByKeyFunction());
        functions.put(QNameFactory.xdb("java"), new JavaFunction());
        functions.put(QNameFactory.xdb("highlight"), new HighlightFunction());

        // Versioning functions
        functions.put(QNameFactory.xdb("version"), new VersionFunction());
        functions.put(QNameFactory.xdb("version-property"), new VersionPropertyFunction());
        functions.put(QNameFactory.xdb("version-ids"), new VersionIdsFunction());

        // data management extensions.
        functions.put(QNameFactory.xdb("debug-out"), new DebugOutFunction());
        functions.put(QNameFactory.xdb("create-library"), new CreateLibraryFunction());
        // The InsertFunction argument gives the position: insert-before passes 0, insert-after 1
        // and insert-into-as-first 2. Both insert-into and insert-into-as-last pass 3, so those
        // two are configured identically.
        functions.put(QNameFactory.xdb("insert-after"), new InsertFunction((short) 1));
        functions.put(QNameFactory.xdb("insert-before"), new InsertFunction((short) 0));
        // insert-document uses PutDocumentFunction rather than an InsertFunction code.
        functions.put(QNameFactory.xdb("insert-document"), new PutDocumentFunction());
        functions.put(QNameFactory.xdb("insert-into"), new InsertFunction((short) 3));
        functions.put(QNameFactory.xdb("insert-into-as-last"), new InsertFunction((short) 3));
        functions.put(QNameFactory.xdb("insert-into-as-first"), new InsertFunction((short) 2));
        functions.put(QNameFactory.xdb("move"), new MoveFunction());
        functions.put(QNameFactory.xdb("rename-to"), new RenameFunction());
        // remove and delete are two names for separate RemoveNodesFunction instances.
        functions.put(QNameFactory.xdb("remove"), new RemoveNodesFunction());
        functions.put(QNameFactory.xdb("delete"), new RemoveNodesFunction());
        functions.put(QNameFactory.xdb("remove-library"), new RemoveLibraryFunction());
        // The xdb replace entry is a different key from the function-builder replace, which maps
        // to ReplaceFunction.
        functions.put(QNameFactory.xdb("replace"), new ReplaceNodeFunction());
        functions.put(QNameFactory.xdb("replace-value-of"), new ReplaceValueOfFunction());
    }

    /**
     * Return a matching function for the supplied qualified name and number of arguments.
     *
     * @param name The name of the function.
     * @param nargs The number of arguments being supplied.
     * @return A matching function, or {@code null} if no matching function was found.
     */
    public static FunctionDefinition getFunction(QName name, int nargs)
    {
        // One hash lookup, with the arity check delegated to the definition. A registered name
        // whose definition rejects nargs returns null, the same as an unregistered or null name,
        // since HashMap.get(null) finds no entry here.
        FunctionDefinition res = functions.get(name);
        if (res != null && res.acceptsArgCount(nargs)) {
            return res;
        }
        return null;
    }

    /**
     * Look up a built-in function given its name and number of arguments.
     *
     * @param qname The name of the function.
     * @param nargs The number of arguments.
     * @return {@code true} if a function matching the specified name and number of
     * arguments has been predefined by the system.
     */
    public static boolean hasFunction(QName qname, int nargs)
    {
        // Applies the same two-step test as getFunction and returns whether it would have produced
        // a definition.
        FunctionDefinition func = functions.get(qname);
        if (func != null) {
            return func.acceptsArgCount(nargs);
        }
        return false;
    }
}
