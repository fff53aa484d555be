/*
 * Evaluates the expression of an ExistsCondition against a query context and keeps what it
 * produced as one item in singleValue or, once a second item is accepted, as a list in valueList,
 * together with one type code for all of them. evaluate must run first, because valueIterator,
 * matchesIndexType and rebind only read the state it leaves behind. addValue moves the held single
 * item into the list when the first extra item arrives, so callers should use valueIterator rather
 * than either field alone.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Holds the value or values of a condition, evaluated for an index lookup, together with their common value type.
 */
public final class ConditionValue {

    /**
     * Type code shared by the evaluated values; matchesIndexType compares it against the codes an
     * index accepts.
     */
    private short valueType;
    /**
     * Number of results counted in the numeric branch, capped by the node's count limit.
     */
    private int matchCount;
    private Item singleValue;
    private Collection<Item> valueList;
    /**
     * Only handed on to the copies built in rebind.
     */
    private OptionRegistry.Setting setting;

    public ConditionValue( OptionRegistry.Setting setting )
    {
        super();
        this.setting = setting;
    }

    public short getValueType() {
        return valueType;
    }

    public void setValueType( short valueType ) {
        this.valueType = valueType;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public Item getSingleValue() {
        return singleValue;
    }

    public Collection<Item> getValueList() {
        return valueList;
    }

    /**
     * Yields the single item, the list, or nothing, so callers iterate the same way whichever
     * field evaluate filled.
     */
    public Iterator<Item> valueIterator() {
        if ( singleValue == null ) {
            if ( valueList == null ) {
                return Collections.<Item>emptySet().iterator();
            } else {
                return valueList.iterator();
            }
        } else {
            return Collections.singleton( singleValue ).iterator();
        }
    }

    /**
     * Returns true when the branch chosen by the node's kind found no value; the full-text branch
     * never reports empty, and a numeric node that needs no value leaves everything untouched.
     */
    public boolean evaluate( XQueryContext context, ExistsCondition node ) {
        boolean empty = false;
        if ( node.isNumeric() ) {
            if ( node.isValueRequired() ) {
                ResultSequence result = node.getExpression().evaluate( context, false );
                // Counting stops at the node's limit, so matchCount is at most that limit.
                matchCount = result.countUpTo( node.getCountLimit() );
                if ( matchCount == 0 ) {
                    empty = true;
                }
            }
        } else if ( node.isKeywordComparison() ) {
            ResultSequence result = node.getExpression().evaluate( context, false );
            Item v = result.computeItem();
            valueType = v == null ? (short) 350 : v.getTypeCode();
            singleValue = v;
            if ( singleValue == null ) {
                empty = true;
            }
        } else if ( node.isSignComparison() || node.isValueSetLookup() ) {
            ResultSequence result = node.getExpression().evaluate( context, false );
            Item v = result.nextItem();
            singleValue = v;
            if ( v != null ) {
                short newValueType = v.getTypeCode();
                // The first item's codes 350, 349 and 347 are folded into 318 so that later items
                // with any of those codes count as the same type; for example a first item of 349
                // followed by 347 stays at 318.
                if ( newValueType == 350 || newValueType == 349 || newValueType == 347 ) {
                    newValueType = 318;
                }
                while ( ( v = result.nextItem() ) != null ) {
                    short otherType = v.getTypeCode();
                    // On the first type mismatch the type becomes 350, and from then on every item
                    // is simply added to the list without any min or max selection.
                    if ( newValueType == 350 || otherType != newValueType && ( newValueType != 318 || otherType != 350 && otherType != 349 && otherType != 347 ) ) {
                        newValueType = 350;
                        addValue( v );
                    } else {
                        if ( node.isEqual() || node.isValueSetLookup() ) {
                            addValue( v );
                        } else if ( node.isLessThan() || node.isLessOrEqual() ) {
                            // singleValue is replaced whenever compareValue reports it below the
                            // new item, so for less-than it ends as the greatest item under that
                            // ordering; the greater-than branch keeps the least.
                            if ( singleValue.compareValue( v, null ) < 0 ) {
                                singleValue = v;
                            }
                        } else if ( node.isGreaterThan() || node.isGreaterOrEqual() ) {
                            if ( singleValue.compareValue( v, null ) > 0 ) {
                                singleValue = v;
                            }
                        }
                    }
                }
                valueType = newValueType;
            } else {
               // Here the first item was null, so the sequence was empty and this always marks the
               // result empty.
               if ( singleValue == null ) {
                    empty = true;
                }
                valueType = 350;
            }
        } else if ( node.isFtContains() ) {
            // The full-text selection is wrapped with the context rather than evaluated, so
            // nothing can make it empty here.
            singleValue = new XqftSelectionValue( context, node.getSelectPredicate() );
        } else if ( node.isNodeValueCondition() ) {
            ResultSequence result = node.getExpression().evaluate( context, false );
            valueType = 318;
            singleValue = result.computeItem();
            if ( singleValue == null ) {
                empty = true;
            }
        }
        return empty;
    }

    /**
     * On the first extra item the list is created and seeded with the current single item, which
     * is then cleared.
     */
    private void addValue( Item newValue ) {
        if ( valueList == null ) {
            valueList = new ArrayList<Item>();
            valueList.add( singleValue );
            singleValue = null;
        }
        valueList.add( newValue );
    }

    /**
     * Returns a copy bound to the session when any held value is a node, or null when nothing
     * needs rebinding; matchCount is not carried over.
     */
    public ConditionValue rebind( AbstractSession session ) {
        if ( singleValue == null ) {
            if ( valueList != null ) {
                // One node in the list is enough to rebind every item of the list into the copy.
                for ( Item v : valueList ) {
                    if ( v.isNode() ) {
                        ConditionValue copy = new ConditionValue( setting );
                        copy.setValueType( valueType );
                        copy.valueList = new ArrayList<Item>();
                        for ( Item v2 : valueList ) {
                            copy.valueList.add( v2.bindToSession( session ) );
                        }
                        return copy;
                    }
                }
            }
        } else if ( singleValue.isNode() ) {
            ConditionValue copy = new ConditionValue( setting );
            copy.setValueType( valueType );
            copy.singleValue = session.copyObject( singleValue.getNode() );
            return copy;
        }
        return null;
    }

    /**
     * Maps an index value type code to the value type codes it accepts; for example index type 768
     * accepts only 302, and any code not listed gives false.
     */
    public boolean matchesIndexType( int indexValueType ) {
        switch ( indexValueType ) {
            case 0:
                return valueType == 318;
            case 256:
            case 512:
                return valueType == 305;
            case 768:
                return valueType == 302;
            case 1024:
                // Index type 1024 is the only one accepting several value types, four in all.
                return valueType == 305 || valueType == 302 || valueType == 304 || valueType == 303;
            case 1280:
                return valueType == 337;
            case 1536:
                return valueType == 339;
            case 1792:
                return valueType == 338;
            case 3328:
                return valueType == 345;
            case 3584:
                return valueType == 346;
            default:
                return false;
        }
    }
}
