package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import org.w3c.dom.TypeInfo;

/**
 * A query value with type tests, conversions to specific value kinds, arithmetic and a relevance
 * score.
 */
public interface Item extends MinetraXQueryValueIf {
   boolean isNumber();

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

   NumberValue toNumber();

   DateTimeValue asDateTime();

   CalendarValue asDateTimeValue();

   AtomicValue toAtomicValue();

   GDayValue asGDay();

   AnyUriValue asAnyUri();

   GMonthDayValue asGMonthDay();

   GMonthValue asGMonth();

   GYearMonthValue asGYearMonth();

   GYearValue asGYear();

   DurationValue2 asDuration();

   YearMonthDuration asYearMonthDuration();

   DayTimeDuration asDayTimeDuration();

   DurationValue asDurationValue();

   QNameValue toQName(NameResolver.Scope scope);

   QNameValue toElementQName(NameResolver.Scope scope);

   NotationValue asNotation();

   StringSequence asStringSequence();

   String asString();

   int compareValue(Item other, Collator collator);

   /**
    * Arithmetic takes the expression's static info together with the other operand.
    */
   Item plus(StaticInfo staticInfo, Item other);

   Item minus(StaticInfo staticInfo, Item other);

   Item multiply(StaticInfo staticInfo, Item other);

   Item divide(StaticInfo staticInfo, Item other);

   Item integerDivide(StaticInfo staticInfo, Item other);

   Item modulo(StaticInfo staticInfo, Item other);

   NumberValue asNumber();

   Object getRawValue();

   Node3 getNode();

   String getXQueryTypeName();

   String getTypeName();

   boolean isCompatibleType(short first, short second);

   Item convertTo(Session2 session);

   /**
    * withScore gives an item carrying the given score, read back through getScore.
    */
   double getScore();

   Item withScore(double score);
}
