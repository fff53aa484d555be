package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

/**
 * A query value with type tests, conversions to specific value kinds, arithmetic and a relevance
 * score.
 */
public interface Item extends MinetraXQueryValueIf {
   boolean isNumber();

   /**
    * True for nodes; atomic values return false.
    */
   boolean isNode();

   /**
    * The DOM node type for nodes, the type code of the value for atomic values.
    */
   short getNodeType();

   boolean asBoolean();

   double asDouble();

   float asFloat();

   java.math.BigDecimal asDecimal();

   java.math.BigInteger asInteger();

   long asLong();

   int asInt();

   Item negate();

   Item unaryPlus();

   Item toStringItem();

   Item ceiling();

   Item floor();

   Item round();

   NameBase getNameBase();

   short getTypeCode();

   short getNodeKind();

   TypeInfo getTypeInfo();

   boolean isOfType(short type);

   DateTimeKey asDateTime();

   DateKey asDate();

   DateTimeValue asDateTimeValue();

   AtomicValue toAtomicValue();

   TimeValue asTime();

   AnyUriValue asAnyUri();

   GMonthDayValue asGMonthDay();

   GMonthValue asGMonth();

   GYearMonthValue asGYearMonth();

   GYearValue asGYear();

   DurationValue asDuration();

   YearMonthDuration asYearMonthDuration();

   DayTimeDuration asDayTimeDuration();

   QNameValue toQName(NamespaceBindings.Scope scope);

   QNameValue toElementQName(NamespaceBindings.Scope scope);

   NotationValue asNotation();

   StringSequence asStringSequence();

   String asString();

   int compareValue(Item other, StringCollation collator);

   /**
    * Arithmetic takes the expression's static info together with the other operand.
    */
   Item plus(XQueryStackTraceElementImpl staticInfo, Item other);

   Item minus(XQueryStackTraceElementImpl staticInfo, Item other);

   Item multiply(XQueryStackTraceElementImpl staticInfo, Item other);

   Item divide(XQueryStackTraceElementImpl staticInfo, Item other);

   Item integerDivide(XQueryStackTraceElementImpl staticInfo, Item other);

   Item modulo(XQueryStackTraceElementImpl staticInfo, Item other);

   AtomicValue asNumber();

   Object getRawValue();

   StoredNode getNode();

   /**
    * Navigation from a node to its relatives; null at the end of an axis and for atomic values.
    */
   Item parent();

   Item firstChild();

   Item lastChild();

   Item nextSibling();

   Item previousSibling();

   /**
    * The document that holds a node; null for atomic values and nodes outside a document.
    */
   Item ownerDocument();

   String getXQueryTypeName();

   /**
    * A short form of the item for debugging output.
    */
   String toDebugString();

   String getTypeName();

   /**
    * Whether the comparison operator applies between this value and a value of the other type.
    */
   boolean isComparable(short operator, short otherType);

   /**
    * The item bound to the session; values that hold no session return themselves.
    */
   Item bindToSession(AbstractSession session);

   /**
    * withScore gives an item carrying the given score, read back through getScore.
    */
   double getScore();

   Item withScore(double score);
}
