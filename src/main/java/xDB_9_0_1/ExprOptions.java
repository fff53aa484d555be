/*
 * Holds expression options in an integer-keyed map: keys 0 and 1 are read as minimum and maximum
 * lengths with defaults, key 2 is only tested for presence, and key 3 holds a
 * PositionalFiltersOption. merge combines an inner and outer option set and then resolves the
 * positional filters against a query context. PositionalFiltersOption keeps a list of coded
 * entries (4 flag, 5 window, 6 distance) whose window and distance values start as expressions;
 * calculate turns them into integers, and getMinWindow and getDistanceRange expect that calculated
 * form.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExprOptions
{
	/**
	 * Absence is encoded as null, so hasPositionalFilters amounts to a null check.
	 */
	public static final PositionalFiltersOption NO_FILTERS = null; // use null instead of empty List

	public static final Pair<Integer, Integer> NO_RANGE = null; // use null instead of empty Range

	private HashMap<Integer, Object> options;

	public ExprOptions( HashMap<Integer, Object> options )
	{
		this.options = options;
	}

	//only used in merge
	private ExprOptions()
	{
		this.options = new HashMap<Integer, Object>();
	}

	/**
	 * Inner values win; outer values fill only keys the inner map lacks or maps to null, e.g.
	 * inner {0:2} and outer {0:5, 1:4} give {0:2, 1:4}.
	 */
	public static ExprOptions merge( ExprOptions optionsInner, ExprOptions optionsOuter, XQueryContext context )
	{
		ExprOptions result = new ExprOptions();

		// options of optionsInner take priority over those of optionsOuter
		result.options.putAll( optionsInner.options );
		for ( Integer key: optionsOuter.options.keySet() ) {
			Object val;
			if ( ( val = result.options.get( key ) ) == null ) {
				result.options.put( key, optionsOuter.options.get( key ) );
			}
		}

		// key 3 holds the positional filters
		Object val;
		// Filters are calculated after the merge so the result always carries integer window and
		// distance values; calculate returns an already calculated filter as is.
		if ( ( val = result.options.get( 3 ) ) != null ) {
			result.options.put( 3,
			                    PositionalFiltersOption.calculate( (PositionalFiltersOption ) val, context ) );
		}

		return result;
	}

	public void removePositionalFilters()
	{
		this.options.remove( Integer.valueOf( 3 ) );
	}

	public int getMinLength()
	{
		// Defaults to 1 when key 0 is absent or null.
		return getOption( 0, 1 ).intValue();
	}

	public int getMaxLength()
	{
		// Defaults to 3 when key 1 is absent or null.
		return getOption( 1, 3 ).intValue();
	}

	public PositionalFiltersOption getPositionalFilters()
	{
		return getOption( 3, NO_FILTERS );
	}

	@SuppressWarnings( { "unchecked" } )
	private <T> T getOption( int optionIndex, T defaultValue )
	{
		// The cast is unchecked, so a stored value of the wrong type fails only where the caller
		// uses it, such as the intValue call in getMinLength.
		T optionValue = (T ) this.options.get( optionIndex );
		if ( optionValue == null ) {
			return defaultValue;
		} else {
			return optionValue;
		}
	}

	public boolean hasPositionalFilters()
	{
		return ( this.getPositionalFilters() != NO_FILTERS );
	}

	public boolean hasExtraOption()
	{
		return ( this.options.get( 2 ) != null );
	}

	public static ExprOptions createEmpty()
	{
		return new ExprOptions( new HashMap<Integer, Object>() );
	}

	/**
	 * Holds the unevaluated bounds of a distance filter; when exactly is set, only minExpr is
	 * expected and maxExpr is null.
	 */
	public static class DistanceOption
	{
		private AbstractFunction minExpr;
		private AbstractFunction maxExpr;
		private boolean exactly;

		public DistanceOption( AbstractFunction min, AbstractFunction max, boolean isExactly )
		{
			this.minExpr = min;
			this.maxExpr = max;
			this.exactly = isExactly;
		}

		public AbstractFunction getMinExpr()
		{
			return this.minExpr;
		}

		public AbstractFunction getMaxExpr()
		{
			return this.maxExpr;
		}

		public boolean isExactly()
		{
			return this.exactly;
		}
	}

	public static class PositionalFiltersOption implements Serializable
	{
		private final boolean calculated;
		private final List<Pair<Integer, Object>> options;

		public PositionalFiltersOption( List<Pair<Integer, Object>> options, boolean calculated )
		{
			this.options = options;
			this.calculated = calculated;
		}

		// will not destroy original PositionalFiltersOption
		// even if it is already calculated
		public static PositionalFiltersOption calculate( PositionalFiltersOption filters, XQueryContext context )
		{
			// The input is never modified: uncalculated filters yield a fresh list, and entries
			// other than 5 and 6 are shared by reference.
			if ( filters.calculated ) {
				return filters;
			}

			List<Pair<Integer, Object>> resultOptions = new ArrayList<Pair<Integer, Object>>();
			for ( Pair<Integer, Object> p: filters.options ) {
				if ( p.first.intValue() == 5 ) {
					int window = evaluateToInt( (AbstractFunction ) p.second, context );
					resultOptions.add(
					        new Pair<Integer, Object>( Integer.valueOf( 5 ), Integer.valueOf( window ) ) );
				} else if ( p.first.intValue() == 6 ) {
					DistanceOption dOpt = (DistanceOption ) p.second;
					AbstractFunction minExpr = dOpt.getMinExpr();
					AbstractFunction maxExpr = dOpt.getMaxExpr();

					// An exact distance becomes a range with equal ends, e.g. an expression
					// evaluating to 3 gives (3, 3).
					if ( dOpt.isExactly() ) {
						assert maxExpr == null && minExpr != null;
						int val = evaluateToInt( minExpr, context );
						resultOptions.add(
						        new Pair<Integer, Object>( Integer.valueOf( 6 ),
						                                   new Pair<Integer, Integer>( val, val ) ) );
					} else {
						// Missing bounds become open: a minimum of 2 with no maximum gives (2,
						// 2147483647).
						int min = 0;
						int max = Integer.MAX_VALUE;
						if ( minExpr != null ) {
							min = evaluateToInt( minExpr, context );
						}
						if ( maxExpr != null ) {
							max = evaluateToInt( maxExpr, context );
						}
						resultOptions.add(
						        new Pair<Integer, Object>( Integer.valueOf( 6 ),
						                                   new Pair<Integer, Integer>( min, max ) ) );
					}
				} else {
					resultOptions.add( p );
				}
			}
			return new PositionalFiltersOption( resultOptions, true );
		}

		private static int evaluateToInt( AbstractFunction expr, XQueryContext context )
		{
			// Only the first item counts, and an empty sequence yields 0.
			ResultSequence result = expr.evaluate( context, false );
			Item v;
			int val = 0;
			if ( ( v = result.nextItem() ) != null ) {
				val = v.asInt();
			}

			return val;
		}

		public boolean hasFlagOption()
		{
			for ( Pair<Integer, Object> p: this.options ) {
				if ( p.first.intValue() == 4 ) {
					return true;
				}
			}
			return false;
		}

		// returns 2^31-1 when no window option is specified
		// call calculate first before this method
		public int getMinWindow()
		{
			// Takes the smallest window, e.g. windows 10 and 4 give 4; an entry still holding an
			// expression throws instead.
			int minWindow = Integer.MAX_VALUE;
			for ( Pair<Integer, Object> p: this.options ) {
				if ( p.first.intValue() == 5 ) {
					if ( !( p.second instanceof Integer ) ) {
						throw new MinetraException( 2,
						                          "calculeted value of window must be Integer" );
					}

					int w = ( (Integer ) p.second ).intValue();
					if ( minWindow > w ) {
						minWindow = w;
					}
				}
			}

			return minWindow;
		}

		// returns the intersection of all distance ranges, or NO_RANGE when there is no distance option
		// call calculate first before this method
		public Pair<Integer, Integer> getDistanceRange()
		{
			boolean existsDistanceOption = false;

			// Starting from the widest range, each distance entry narrows it: (2, 10) and (5, 20)
			// give (5, 10), while disjoint ranges such as (1, 3) and (5, 8) give (5, 3).
			int min = Integer.MIN_VALUE;
			int max = Integer.MAX_VALUE;

			for ( Pair<Integer, Object> p: this.options ) {
				if ( p.first.intValue() != 6 ) {
					continue;
				}
				existsDistanceOption = true;

				if ( !( p.second instanceof Pair ) ) {
					throw new MinetraException( 2,
					                          "calculated value of distance option must be pair of two integers" );
				}
				@SuppressWarnings( "unchecked" )
				Pair<Integer, Integer> opt = (Pair<Integer, Integer> ) p.second;
				int first = opt.first.intValue();
				int second = opt.second.intValue();

				if ( min < first ) {
					min = first;
				}
				if ( max > second ) {
					max = second;
				}
			}

			if ( existsDistanceOption ) {
				return new Pair<Integer, Integer>( Integer.valueOf( min ), Integer.valueOf( max ) );
			} else {
				return NO_RANGE;
			}
		}
	}
}
