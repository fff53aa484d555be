package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The order by expression (FLWOR).
 */
public class OrderByExpr extends AbstractFunction
{
	private final AbstractFunction bindingExpr;
	private final List<AbstractFunction> orderSpecs;
	private final List<AbstractFunction> orderFlagExprs;
	private final boolean orderFlags[][];
	private final AbstractFunction returnExpr;
	private final int[] binderVarAddrs;
	private final boolean stable;

	/**
	 * Constructor.
	 * @param info expression info
	 * @param binderExpr returns the sequence that contains the values to be "tied to" the
	 * orderspecs, note that the bindingexpr is bound to the variable which has to declared earlier.
	 * @param stable adds the tuple position as the last sort key
	 * @param orderSpecs returns a value that describes the ordering of an item in the sequence
	 * @param orderFlagExprs returns values that describes ordering in general and on empty.
	 * @param orderFlags stores ordering in general and on empty.
	 * @param binderVarAddrs variable addresses of the binder
	 * @param returnExpr gives the result of the expression, may be any expression type
	 */
	public OrderByExpr( XQueryStackTraceElementImpl info, AbstractFunction binderExpr, boolean stable,
			List<AbstractFunction> orderSpecs,
			List<AbstractFunction> orderFlagExprs, ArrayList<boolean[] >orderFlags,
			int[] binderVarAddrs,
			AbstractFunction returnExpr )
	{
		super( info );

		this.bindingExpr = binderExpr;
		this.stable = stable;
		this.orderSpecs = orderSpecs;
		this.orderFlagExprs = orderFlagExprs;
		this.returnExpr = returnExpr;
		this.binderVarAddrs = binderVarAddrs;
		// toArray into an array one longer than the list leaves a final slot for the default row.
		// When there is one flag row per order spec, that slot is the row used by the stable
		// position key.
		this.orderFlags = orderFlags.toArray( new boolean[orderFlags.size() + 1][] );

		/*
		We add the default flags {true, false} that are used for unspecified orderspecs.
		We can use the same array reference all the time since it is read only.
		 */
		this.orderFlags[this.orderFlags.length - 1] = new boolean[] {true, false};
	}

	/**
	 * Creates an OrderByResult iterator.
	 *
	 * @param context XQueryContext to use during evaluation of the expression
	 * @return ResultSequence for the expression
	 */
	@Override
	public ResultSequence evaluate( XQueryContext context, boolean ordered )
	{
		// evaluate the expressions that yeild ordering flags
		for ( int i = 0; i < orderFlagExprs.size(); i++ ) {
			// Each evaluation overwrites only flag [0] of row i. Rows with a null expression keep
			// the flags given to the constructor.
			AbstractFunction orderFlagExpr = orderFlagExprs.get( i );
			if ( orderFlagExpr != null ) {
				ResultSequence subres = orderFlagExpr.evaluate( context, ordered );
				orderFlags[i][0] = subres.getBooleanValue();
			}
		}
		return new OrderByResult( context.withTokens(), ordered );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SequenceType getSignature()
	{
		// Each binding tuple yields the items of the return expression, so the return type is widened
		// by the cardinality of the binding tuples.
		SequenceType resultType = returnExpr.getSignature();
		SequenceType bindingType = bindingExpr.getSignature();
		if ( bindingType.allowsEmpty() )
			resultType = resultType.withPossiblyEmpty( true );
		if ( bindingType.allowsMultiple() )
			resultType = resultType.withPossiblyMany( true );
		return resultType;
	}

	public static XQueryStackTraceElementImpl getInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static boolean isStable( OrderByExpr orderBy )
	{
		return orderBy.stable;
	}

	public static AbstractFunction getBindingExpr( OrderByExpr orderBy )
	{
		return orderBy.bindingExpr;
	}

	public static List getOrderSpecs( OrderByExpr orderBy )
	{
		return orderBy.orderSpecs;
	}

	public static XQueryStackTraceElementImpl getPlanInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static XQueryStackTraceElementImpl getPartialPlanInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static XQueryStackTraceElementImpl getNoIndexInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static XQueryStackTraceElementImpl getErrorInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static XQueryStackTraceElementImpl getMalformedInfo( OrderByExpr orderBy )
	{
		return orderBy.info;
	}

	public static AbstractFunction getReturnExpr( OrderByExpr orderBy )
	{
		return orderBy.returnExpr;
	}

	public static int[] getBinderVarAddrs( OrderByExpr orderBy )
	{
		return orderBy.binderVarAddrs;
	}

	public static boolean[][] getOrderFlags( OrderByExpr orderBy )
	{
		return orderBy.orderFlags;
	}

	// This class uses the quicksort algorithm to sort the tuples.
	// It allows early termination when only the next item is requested;
	// unlike e.g. mergesort which always needs to fill the resultset first.
	// It also allows for execution plan optimization if an index can be found to support
	// the sort.
	private class OrderByResult extends ResultSequence
	{
		private List<BindingTuple> tuples;
		// The position in the sorted tuplelist
		private int readPos;
		// Stores pivot points in the tuplelist; the last in the array is
		// the current pivot
		private int[] pivotStack;
		// The top of the stack is the first index _after_ the current pivot index
		private int stackTop;
		private ResultSequence currentResult;
		private boolean ordered;
		private boolean exhausted;
		private final int indexedSpecCount;
		private ResultSequence tupleSource;
		private final ExecStats indexTracker;
		private int orderSpecCount;
		private BindingTuple pendingTuple;

		public OrderByResult( XQueryContext context, boolean ordered )
		{
			super( OrderByExpr.getInfo( OrderByExpr.this ), context );

			this.tuples = new ArrayList( );
			// Grown by doubling in nextTuple when full.
			this.pivotStack = new int[32];
			this.ordered = ordered;

			this.indexTracker = new ExecStats();
			// The tracker is registered before the binding expression is evaluated, and
			// getSupportedSpecCount is read only afterwards. Reversing this order would report no
			// index support.
			context.setOrderInstruction( this.indexTracker );

			this.tupleSource = OrderByExpr.getBindingExpr( OrderByExpr.this ).evaluate(
			                           context,
			                           OrderByExpr.isStable( OrderByExpr.this ) );

			this.orderSpecCount = OrderByExpr.getOrderSpecs( OrderByExpr.this ).size();
			// A stable sort adds one key slot for the tuple's position within its batch.
			if ( OrderByExpr.isStable( OrderByExpr.this ) ) {
				this.orderSpecCount++;
			}

			this.indexedSpecCount = indexTracker.getOrderStepCount();
			PrintWriter queryPlanDebug = OrderByExpr.this.getSetting().getDebugWriter( context, 1 );
			if ( indexedSpecCount != 0 ) {
				if ( queryPlanDebug != null ) {
					if ( indexedSpecCount == orderSpecCount ) {
						queryPlanDebug.println( OrderByExpr.getPlanInfo( OrderByExpr.this ) + "Found an index to support all order specs. No sort required." );
					} else {
						queryPlanDebug.println( OrderByExpr.getPartialPlanInfo( OrderByExpr.this ) + "Found an index to support the first " + this.indexedSpecCount + " of " + this.orderSpecCount + " order specs. Partial sort required." );
					}
				}
			} else {
				if ( queryPlanDebug != null ) {
					queryPlanDebug.println( OrderByExpr.getNoIndexInfo( OrderByExpr.this ) + "No indexes found to support order specs" );
				}
			}
		}

		@Override
		public Item nextItem()
		{
			if ( currentResult == null ) {
				advance();
			}

			Item nextVal = null;
			// Skips tuples whose return expression yields nothing. currentResult is only replaced
			// while not exhausted.
			while ( !exhausted && ( nextVal = currentResult.nextItem() ) == null ) {
				advance();
			}

			return nextVal;
		}

		/**
		 * Returns true while unread tuples remain. Otherwise it reads a new batch and returns
		 * false only when the source is empty. With partial index support, a batch is one group
		 * the index already ordered on its leading specs, and only the remaining keys are sorted.
		 */
		private boolean fillTuples()
		{
			// When this is not the first fill, no need to add any more tuples
			if ( this.tuples.size() > this.readPos ) {
				return true;
			}

			try {
				this.readPos = 0;
				this.tuples.clear();

				// pos counts the tuples read in this fill
				int pos = 0;
				if ( pendingTuple == null ) {
					// Get the first tuple if it was not there yet
					pendingTuple = (BindingTuple ) tupleSource.nextItem();
					indexTracker.setSatisfied( false );
				}

				// Read tuples until the index reports that the order is satisfied;
				// at least one tuple is read
				while ( ( pendingTuple != null ) && ( indexedSpecCount == 0 || !indexTracker.isSatisfied() || pos == 0 ) ) {
					pos++;
					Item[] orderKeys = new Item[this.orderSpecCount];

					// evaluate orderspecs
					Value[] vars = pendingTuple.getBindings();
					XQueryContext newContext = newContext( vars );
					int i;
					// Iterate over all order specs the index could not support
					for ( i = this.indexedSpecCount; i < OrderByExpr.getOrderSpecs( OrderByExpr.this ).size(); i++ ) {
						AbstractFunction orderSpec = (AbstractFunction ) OrderByExpr.getOrderSpecs( OrderByExpr.this ).get( i );
						ResultSequence osRes = orderSpec.evaluate(
						                               newContext,
						                               false );
						Item key = osRes.nextItem();
						// More than one key value is XPTY0004. An empty key stays null and sorts
						// as empty.
						if ( key != null && osRes.nextItem() != null ) {
							throw new MinetraXQueryErrorException( OrderByExpr.getErrorInfo( OrderByExpr.this ), "XPTY0004", "The orderspec #" + ( i + 1 ) + " returned more than one value" );
						}
						orderKeys[i] = key;
					}
					if ( OrderByExpr.isStable( OrderByExpr.this ) ) {
						// Here i equals the order spec count, which is the extra stable slot. pos
						// restarts at 1 for each batch.
						orderKeys[i] = new IntegerValue( pos );
					}
					pendingTuple.setOrderKeys( orderKeys );
					this.tuples.add( pendingTuple );

					pendingTuple = (BindingTuple ) tupleSource.nextItem();
				}
				// The tuple already read belongs to the next batch, so the satisfied flag is reset
				// for it.
				if ( pendingTuple != null ) {
					indexTracker.setSatisfied( false );
				}
				// We start sorting with pivot [pos]
				this.pivotStack[0] = pos;
				this.stackTop = 1;

				return pos > 0;
			} catch ( ClassCastException cce ) {
				throw new MinetraXQueryInternalException( OrderByExpr.getMalformedInfo( OrderByExpr.this ), "malformed order by expression" );
			}
		}

		/*
		This method retrieves the next tuple from the list of tuples.
		As the tuples are being retrieved, they are sorted. Note that
		the sorting is "lazy": only the tuple that is going to be returned
		is moved to the front of the list. The rest of the list stays
		unsorted as long as possible.
		 */
		private BindingTuple nextTuple()
		{
			// The stack top is the exclusive end of the unsorted run starting at readPos, and each
			// stacked pivot is already in its final place. Partitioning continues until that run
			// has at most one element.
			int pivot = this.pivotStack[this.stackTop - 1];

			// Repeat until [readPos] lies at the front of a sorted subarray
			while ( pivot - readPos > 1 ) {
				pivot = partition( readPos, pivot - 1 );
				if ( stackTop == this.pivotStack.length ) {
					int[] newstack = new int[stackTop * 2];
					System.arraycopy( pivotStack, 0, newstack, 0, stackTop );
					this.pivotStack = newstack;
				}
				this.pivotStack[this.stackTop++] = pivot;
			}
			// readPos has reached the pivot, which is final. Popping to an empty stack means the
			// batch end was reached.
			if ( pivot == readPos ) {
				this.stackTop--;
				if ( stackTop == 0 ) {
					return null;
				}
			}

			// Return the first element of the sorted subarray
			return this.tuples.get( readPos++ );
		}

		private void advance()
		{
			// Are the index order specs sufficient, i.e. no more sorting needed?
			if ( indexedSpecCount == orderSpecCount ) {
				BindingTuple val = (BindingTuple ) tupleSource.nextItem();
				if ( val != null ) {
					XQueryContext newContext = newContext( val.getBindings() );
					currentResult = OrderByExpr.getReturnExpr( OrderByExpr.this ).evaluate( newContext, ordered );
				} else {
					this.exhausted = true;
				}
			} else {
				// The index did not (fully) support all order specs so we have to do
				// some actual sorting
				boolean newItems = fillTuples();

				if ( !newItems ) {
					exhausted = true;
				} else {
					BindingTuple tuple = nextTuple();
					XQueryContext newContext = newContext( tuple.getBindings() );
					currentResult = OrderByExpr.getReturnExpr( OrderByExpr.this ).evaluate( newContext, ordered );
				}
			}
		}

		private XQueryContext newContext( Value[] bindings )
		{
			// bindings[i] goes to binder address i, so binderVarAddrs must be at least as long as
			// the tuple's bindings.
			XQueryContext newContext = context.copyBindings();

			// So, bind all variables
			for ( int i = 0; i < bindings.length; i++ ) {
				newContext.setBinding( OrderByExpr.getBinderVarAddrs( OrderByExpr.this )[i], bindings[i] );
			}
			return newContext;
		}

		@Override
		public int getProperties()
		{
			return 0;
		}

		/*
		Partitions the subarray [low, high] of the tuplelist around a
		median-of-three pivot and returns the final position of the pivot.
		 */
		private int partition( int low, int high )
		{
			BindingTuple lowElt = this.tuples.get( low );

			BindingTuple highElt = this.tuples.get( high );
			// Two elements: swap if needed and return high as the pivot position.
			if ( high - low == 1 ) {
				if ( compareTuples( highElt, lowElt ) ) {
					this.tuples.set( low, highElt );
					this.tuples.set( high, lowElt );
				}
				return high;
			}

			// Use median of the low, mid and high tuples as partition element.
			int mid = ( high + low ) >>> 1;
			BindingTuple midElt = this.tuples.get( mid );

			boolean c1 = compareTuples( midElt, lowElt );

			BindingTuple pivotElt;
			// Median of three: low ends up not after the pivot and high not before it, so both act
			// as sentinels for the scans. pivotElt's slot is then filled in as the scans proceed,
			// and the pivot is written where they meet.
			if ( compareTuples( highElt, midElt ) == c1 ) {
				if ( c1 ) {
					this.tuples.set( low, highElt );
					this.tuples.set( high, lowElt );
				}
				pivotElt = midElt;
			} else {
				boolean c2 = compareTuples( highElt, lowElt );
				if ( c1 ) {
					if ( c2 ) {
						this.tuples.set( high, lowElt );
					}
					this.tuples.set( low, midElt );
				} else {
					if ( c2 ) {
						this.tuples.set( low, highElt );
					}
					this.tuples.set( high, midElt );
				}
				pivotElt = ( c1 == c2 ) ? highElt : lowElt;
			}

			outer:
			while ( ++low != mid ) {
				lowElt = this.tuples.get( low );
				if ( !compareTuples( lowElt, pivotElt ) ) {
					do {
						if ( --high == mid ) {
							this.tuples.set( high, lowElt );
							break outer;
						}
						highElt = this.tuples.get( high );
					} while ( compareTuples( pivotElt, highElt ) );
					this.tuples.set( low, highElt );
					this.tuples.set( high, lowElt );
				}
			}

			while ( --high != low ) {
				highElt = this.tuples.get( high );
				if ( !compareTuples( pivotElt, highElt ) ) {
					this.tuples.set( low, highElt );
					do {
						if ( ++low == high ) {
							this.tuples.set( low, pivotElt );
							return low;
						}
						lowElt = this.tuples.get( low );
					} while ( compareTuples( lowElt, pivotElt ) );
					this.tuples.set( high, lowElt );
				}
			}
			this.tuples.set( low, pivotElt );
			return low;
		}

		/**
		 * Returns true only when A must come strictly before B, and false for equal keys. The
		 * index-ordered prefix of keys is skipped.
		 */
		private boolean compareTuples( BindingTuple tupleA, BindingTuple tupleB )
		{
			Item[] sortA = tupleA.getOrderKeys();
			Item[] sortB = tupleB.getOrderKeys();
			int cmp;
			// We should only consider attributes that were not used to order the index
			int len = sortA.length;
			for ( int i = indexedSpecCount; i < len; i++ ) {
				Item valueA = sortA[i];
				Item valueB = sortB[i];

				if ( valueA != null && !( valueA.isNumber() && valueA.asNumber().isNaN() ) ) {
					if ( valueB != null && !( valueB.isNumber() && valueB.asNumber().isNaN() ) ) {
						cmp = valueA.compareValue( valueB, null );
					} else {
						cmp = ( OrderByExpr.getOrderFlags( OrderByExpr.this )[i][1] ) ? -1 : 1;
					}
				} else {
					if ( valueB != null && !( valueB.isNumber() && valueB.asNumber().isNaN() ) ) {
						cmp = ( OrderByExpr.getOrderFlags( OrderByExpr.this )[i][1] ) ? 1 : -1;
					} else {
						cmp = 0;
					}
				}

				if ( cmp != 0 ) {
					// Flag [0] true gives ascending order; false inverts the result.
					return ( ( cmp > 0 ) != ( OrderByExpr.getOrderFlags( OrderByExpr.this )[i][0] ) );
				}
			}
			return false;
		}
	}
}
