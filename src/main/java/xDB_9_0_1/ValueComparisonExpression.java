/*
 * Evaluates a value comparison lazily. evaluate returns a one-item result whose computeItem
 * atomizes each operand, allows at most one item per side, and yields an empty result if either
 * side is empty, otherwise a boolean from compareValues. compareValues converts two type codes to
 * type 318, rejects incomparable types with XPTY0004, handles NaN on its own, and maps operator
 * codes 0 to 5 onto the comparison result. The static getters give the inner result class access
 * to the expression's fields.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Value comparison expression.
 */

public class ValueComparisonExpression extends BinaryExpression {
  private short operator;

  public ValueComparisonExpression(XQueryStackTraceElementImpl info,
                         short operator,
                         AbstractFunction left,
                         AbstractFunction right) {
    super(info,left,right);
    this.operator = operator;
  }
  @Override
public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
    return new ValueCompResult(ctx);
  }
  @Override
public SequenceType getSignature() {
    return SequenceType.BOOLEAN_ONE;
  }

  /** Helper function to compare values in this kind of expression */
  public static boolean compareValues(short operator,
                                      Item a, Item b,
                                      StringCollation col,
                                      XQueryStackTraceElementImpl info) {
    // Items with type code 347 or 351 are cast to type 318 before comparing; each side is checked
    // independently.
    if( a.getTypeCode() == 347
        || a.getTypeCode() == 351 )
      a=CastChecker.cast(a,(short) 318,null,info);
    if( b.getTypeCode() == 347
        || b.getTypeCode() == 351 )
      b=CastChecker.cast(b,(short) 318,null,info);
    if( !a.isComparable(operator,b.getTypeCode()) ) {
      throw new MinetraXQueryTypeException(info,"XPTY0004","Comparison with operator "+OperatorNames.SYMBOLS[operator]+" between "+a.getXQueryTypeName()+" and "+b.getXQueryTypeName()+" not allowed." );
    }
    // If either side is a NaN number, only operator 1 (not equal) yields true. For example, NaN
    // compared with 0 under operator 0 gives false.
    if( a.isNumber() && a.asNumber().isNaN() ||
        b.isNumber() && b.asNumber().isNaN() ) {
        return ( operator == 1 ) ? true : false;
    }
    // res is negative, zero or positive as a is below, equal to or above b under the collation.
    // Codes 0 to 5 map to =, !=, <, >, <= and >=, and any other code falls through to an internal
    // error.
    int res = a.compareValue(b,col);
    switch(operator) {
    case 0: return res==0; 
    case 1: return res!=0;
    case 2: return res<0;
    case 3: return res>0;
    case 4: return res<=0;
    case 5: return res>=0;
    }
    throw new MinetraXQueryInternalException(info,"Unexpected operator in value comparison: "+operator);
  }

  private class ValueCompResult extends SingleItemSequence {
    private final StringCollation collator;
    private ResultSequence firstArg;
    private ResultSequence secondArg;

    public ValueCompResult(XQueryContext ctx) {
      super(ValueComparisonExpression.getInfo(ValueComparisonExpression.this),ctx);
      // The collation is resolved once, when the result is created, and no collation name is
      // passed.
      collator = XQueryCasts.collationByName(getCollationInfo(ValueComparisonExpression.this),(String) null,ctx);
    }

    @Override
    public Item computeItem() {
      // The left side is evaluated and checked first; if it is empty, the right operand is never
      // evaluated.
      firstArg=getLeftOperand(ValueComparisonExpression.this).evaluate(context,false).atomize().checkType(
        getFirstInfo(ValueComparisonExpression.this),"first argument to value comparison is not a single atomic value", null,
        SequenceType.ITEM_OPTIONAL,false);
      Item a = firstArg.computeItem();
      if (a == null) return null;
      secondArg=getRightOperand(ValueComparisonExpression.this).evaluate(context,false).atomize().checkType(
        getSecondInfo(ValueComparisonExpression.this),"second argument to value comparison is not a single atomic value", null,
        SequenceType.ITEM_OPTIONAL,false);
      Item b = secondArg.computeItem();
      if(b == null) return null;
      return BooleanValue.of(compareValues(getOperator(ValueComparisonExpression.this),a,b,collator,getOperandInfo(ValueComparisonExpression.this)));
    }
  }

  /**
   * These static accessors let the inner result class read the info, operator and operands. Every
   * info getter returns the same info field.
   */
  public static XQueryStackTraceElementImpl getCollationInfo(ValueComparisonExpression x) {
    return x.info;
  }
  public static short getOperator(ValueComparisonExpression x) {
    return x.operator;
  }
  public static XQueryStackTraceElementImpl getOperandInfo(ValueComparisonExpression x) {
    return x.info;
  }
  public static XQueryStackTraceElementImpl getInfo(ValueComparisonExpression x) {
    return x.info;
  }
  public static XQueryStackTraceElementImpl getFirstInfo(ValueComparisonExpression x) {
    return x.info;
  }
  public static XQueryStackTraceElementImpl getSecondInfo(ValueComparisonExpression x) {
    return x.info;
  }
  public static AbstractFunction getLeftOperand(ValueComparisonExpression x) {
    return x.lhs;
  }
  public static AbstractFunction getRightOperand(ValueComparisonExpression x) {
    return x.rhs;
  }
}
