/*
 * Enumerates every combination of key values for a multi-column index lookup, odometer style: each
 * column draws items from a ConditionValue source picked by the IndexPlan's lookup step, and
 * nextTuple advances the rightmost column that still has values and restarts every column to its
 * right. Items are converted to the column's index value type by convertKey; integers that fail
 * with error 3902 become null with their sign kept in lastSignum. Columns without a source yield
 * one null key via the NAN_VALUE marker. nextTuple returns the same list object each time,
 * overwritten in place, so a caller keeping a tuple must copy it.
 */
package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TupleIterator
{
    /**
     * Distinct from null because null is a legitimate key, produced for out-of-range integers and
     * for NaN-marker columns.
     */
    private static final Object END_MARKER = new Object();
        // stub for endPoint of a sequence

    private static final Item NAN_VALUE = new FloatValue( Float.NaN ); // stub for empty value

    private final IndexPlan   keySet;
    private final int         size;
    private final ConditionValue[] sources;
    private final List<Iterator<Item>> values;
    /**
     * currentKeys is written by index and list is a fixed-size view over it, so writes appear in
     * the returned list without copying.
     */
    private final Object[]    currentKeys;
    private final List<Object>   list;

    /**
     * Set by convertKey and nextKey for the most recent key; 0 means no out-of-range or direction
     * information.
     */
    private       int         lastSignum;
    private final int direction;
    private final int ignoredKey;
    private final int replacingSource;

    private int               rangeNodeIndex = -1; // default

    public TupleIterator( IndexPlan lookupSteps, ConditionValue[] sources )
    {
        // Defaults mean no ignored column, no replacing source and direction 0, so a NaN marker
        // leaves lastSignum at 0.
        this( lookupSteps, sources, -1, -1, 0 );
    }

    public TupleIterator( IndexPlan lookupSteps, ConditionValue[] sources, int ignoreKey, int replacingSource, int direction )
    {
        keySet = lookupSteps;
        ignoredKey = ignoreKey;
        this.replacingSource = replacingSource;
        this.direction = direction;
        size = lookupSteps.getLookupSteps().size();
        this.sources = sources;
        // Every column starts as null, and nextTuple treats a null entry as a column not yet
        // started, which is how the first call is recognised.
        values = Lists.newArrayList( Collections.nCopies( size, (Iterator<Item>)null) );
        currentKeys = new Object[size];
        list = Arrays.asList(currentKeys);
    }

    public Object convertKey( int lant, Item value )
    {
        if( value instanceof XqftSelectionValue ) return value;
        // Reset before converting so a sign from an earlier key cannot leak into this one.
        lastSignum = 0;  // default

        switch( lant )
        {
        case 256 :
            try
            {
                return value.asInt();
            }
            catch( MinetraException outOfRange )
            {
                // Only error code 3902 is turned into a null key with a saved sign, e.g. a
                // positive integer too large for int gives null and lastSignum 1; any other
                // failure is rethrown.
                if( outOfRange.getErrorCode() == 3902 )
                {
                    BigInteger bint = value.asInteger();
                    lastSignum = bint.signum();
                    return null;
                }
                throw outOfRange;
            }
        case 512 :
            try
            {
                return value.asLong();
            }
            catch( MinetraException outOfRange )
            {
                if( outOfRange.getErrorCode() == 3902 )
                {
                    BigInteger bint = value.asInteger();
                    lastSignum = bint.signum();
                    return null;
                }
                throw outOfRange;
            }
        case 768 :
            return new Float( value.asFloat() );
        case 1024 :
            return new Double( value.asDouble() );
        case 0 :
            return value.asString();
        case 1280:
        case 1536:
        case 1792:
        case 3328:
        case 3584:
            return value.asString();
        }
        throw new MinetraXQueryInternalException( "Unknown index type: " + lant );
    }

    /**
     * Returns the next key of the given column.
     * If the column's values are exhausted, END_MARKER is returned.
     */
    private Object nextKey( int col )
    {
        while( true )
        {
            if( !values.get( col ).hasNext() )
            {
                return END_MARKER;
            }

            Item value = values.get( col ).next();
            // Compared by identity, so only the shared marker object counts, not any other NaN
            // float.
            if( value == NAN_VALUE ) // special trick to emit NaN only once
            {
                if( direction != 0 )
                {
                    lastSignum = direction;
                }
                return null;
            }
            int lant = keySet.getIndexValueTypes().get( col ).intValue();
            Object key = convertKey( lant, value );
            // Columns before the range column cannot use a null key, so such values are skipped
            // and the next item is drawn; with the default -1 no column is skipped.
            if( col < rangeNodeIndex && key == null ) continue;
            return key;
        }
    }

    /**
     * @return the list of current keys, one per column, or null when all tuples are done
     */
    public List<Object> nextTuple()
    {
        //    advance the last initialized column that still has values;
        //    the columns after it are restarted in the next loop
        int column = size - 1;
        
        // Example with columns A={a1,a2} and B={b1,b2}: the first call starts both and gives
        // (a1,b1); then B advances to (a1,b2); then B is exhausted, A advances and B restarts,
        // giving (a2,b1); after (a2,b2) both run out and null is returned.
        for( ; column >= 0; column-- )
        {
            if( values.get( column ) == null ) continue; // skip until initialized

            Object key = nextKey( column );
            if( key == END_MARKER ) continue;
            currentKeys[column] = key;
            break;
        }
        // A column index below zero while column 0 is still null means this is the first call, not
        // the end.
        if( column < 0 && values.get( 0 ) != null ) return null;

        column++;

        while( column < size )
        {
            Iterator<Item> iterator;
            
            // The ignored column reads from the replacing source when one is given, otherwise it
            // produces a single null key.
            if( column == ignoredKey )
            {
                if( replacingSource != -1 )
                {
                    iterator = sources[ replacingSource ].valueIterator();
                }
                else
                {
                    iterator = Collections.singleton(NAN_VALUE).iterator();
                    // special trick to return NAN once and only once
                }
            }
            else if( keySet.getLookupStep( column ).getValueIndex() == -1 )
            {
                iterator = Collections.singleton(NAN_VALUE).iterator();
            }
            else
            {
                iterator = sources[keySet.getLookupStep( column ).getValueIndex()].valueIterator();
            }

            values.set( column, iterator );
            Object key = nextKey( column );
            // An empty source means no tuple can be formed at all, so the whole enumeration stops.
            if( key == END_MARKER )
            {
                return null; // indicate end of all sequence evaluation
            }

            currentKeys[column++] = key;
        }
        return list;
    }

    public int getSignum()
    {
        return lastSignum;
    }

    public void setRangeNodeIndex( int aRangeNodeIdx )
    {
        rangeNodeIndex = aRangeNodeIdx;
    }

    public int getRangeNodeIndex()
    {
        return rangeNodeIndex;
    }

    public IndexPlan getKeySet()
    {
        return keySet;
    }
}
