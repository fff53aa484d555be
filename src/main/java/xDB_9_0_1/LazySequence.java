package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Dynamic value that results from a query. The result of the expression is wrapped into this class and
 * stored as a value. The LazySequence is expanded incrementally and cached, so as little
 * evaluation as possible is done to derive this value.
 */
public final class LazySequence implements Value, Cloneable
{
	/**
	 * The expression.
	 */
	private final AbstractFunction expr;

	/**
	 * The context in which this expression should be evaluated.
	 */
	private XQueryContext context;

	/**
	 * The current position in the possibly incompletely
	 * evaluated sequence. This iterator is used to progress the derivation of the sequence.
	 */
	private ResultSequence currentResult;

	/**
	 * True when the expression still has to be evaluated.
	 */
	private boolean notStarted;

	/**
	 * True when the iterator has been exhausted and no more values will be added to the list.
	 */
	private boolean exhausted;

	/**
	 * The initialized sequence when the expression has been evaluated.
	 */
	private List<Item> values  = new ArrayList<Item>( 1 );

	/**
	 * List of values contained in the library to which the original iteration belonged.
	 */
	private List<Item> libraryValues;

	/**
	 * The expression info.
	 */
	private final XQueryStackTraceElementImpl info;

	/**
	 * The required xquery type, used in XQueries with strong typing extension.
	 */
	private final SequenceType type;

	/**
	 * For XQueries with strong typing extension: if true, static casting like promotion are allowed.
	 */
	private final boolean typePromotion;

	/**
	 * For XQueries with strong typing extension: error message if the expression does not have the required type.
	 */
	private final String errorMessage;

	/**
	 * The expected iterator's size.
	 */
	private int cardinality;

	/**
	 * The arguments for the error message.
	 */
	private final Object[] formatArgs;

	/**
	 * True when a document order is required.
	 */
	private final boolean ordered;

	/**
	 * The name of the variable to which this sequence is bound. Null when
	 * not bound to a var. Used for error messages.
	 */
	private QName name;

	/**
	 * Creates an LazySequence.
	 * @param expr the expression
	 * @param context the context which will be used as input
	 * @param ordered true when a document order is required
	 */
	public LazySequence( AbstractFunction expr, XQueryContext context, boolean ordered,
			SequenceType type,
			XQueryStackTraceElementImpl info, String errorMessage, Object[] formatArgs,
			boolean typePromotion )
	{
		this.expr = expr;
		this.context = context;
		this.ordered = ordered;
		this.notStarted = true;
		this.type = type;
		this.info = info;
		this.typePromotion = typePromotion;
		this.errorMessage = errorMessage;
		this.formatArgs = formatArgs;
	}

	public LazySequence( AbstractFunction expr, XQueryContext context, boolean ordered,
			SequenceType type,
			XQueryStackTraceElementImpl info, String errorMessage, Object[] formatArgs,
			boolean typePromotion,
			boolean force )
	{
		// With force, the whole sequence is evaluated and cached during construction.
		this( expr, context, ordered, type, info, errorMessage, formatArgs, typePromotion );

		if ( force ) {
			fillAll();
		}
	}

	private void fillAll()
	{
		// Starts evaluation, so library values are captured even when the sequence is empty. The
		// loop then reads until itemAt returns null, which marks the sequence exhausted.
		getLibraryIterator();
		int i = 0;
		while ( get( i++ ) != null ) {
		}
	}

	/**
	 * Creates an LazySequence.
	 * @param expr the expression
	 * @param context the context which will be used as input
	 * @param ordered true when a document order is required
	 */
	public LazySequence( AbstractFunction expr, XQueryContext context, boolean ordered )
	{
		this( expr, context, ordered, null, null, null, null, false );
	}

	/**
	 * Evaluate the argument expression to initialize the Iteration.
	 */
	private void start()
	{
		currentResult = expr.evaluate( context, ordered );
		if ( type != null ) {
			// The type check wraps the iterator, so the cardinality and library iterator below
			// come from the checked iterator.
			currentResult = currentResult.checkType( info, errorMessage, formatArgs, type, typePromotion );
		}
		cardinality = currentResult.getProperties();

		// Keep a copy of the library values.
		Iterator<Item> libValueIterator;
		if ( ( libValueIterator = currentResult.getLibraryIterator() ) != null ) {
			// Library values are copied eagerly, because currentResult is dropped once the
			// sequence is exhausted.
			this.libraryValues = Lists.newArrayList( libValueIterator );
		}
		notStarted = false;
		exhausted = false;
		values.clear();
	}

	public Item get( int index )
	{
		if ( notStarted ) {
			start();
		}

		// Cached items are served without touching the iterator. A negative index reaches
		// values.get and throws.
		if ( index < values.size() ) {
			return values.get( index );
		} else if ( exhausted ) {
			return null;
		}

		int pos = values.size();

		Item value;
		do {
			pos++;
			value = currentResult.nextItem(); // position is pos
			if ( value == null ) {
				// Context and iterator are released here. start is never run again, since
				// notStarted stays false, so only cached values remain.
				exhausted = true;
				//schedule for gc
				context = null;
				currentResult = null;
				return null;
			}
			values.add( value );
		} while ( index >= values.size() );

		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<Item> getLibraryIterator()
	{
		if ( notStarted ) {
			start();
		}
		return ( libraryValues == null ) ? null : libraryValues.iterator();
	}

	public long getCount()
	{
		// Forces full evaluation, so counting an unbounded sequence never returns.
		fillAll();
		return values.size();
	}

	public int getCardinality()
	{
		if ( notStarted ) {
			start();
		}

		return cardinality;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName( QName varName )
	{
		this.name = varName;
	}

	/**
	 * {@inheritDoc}
	 */
	public QName getName()
	{
		return name;
	}

	public Value withSession( AbstractSession session )
	{
		// Exhaust the result iterator first, so that all values get copied.
		fillAll();

		try {
			// The clone is shallow, but after fillAll the iterator and context are already null,
			// so no live iterator is shared. Only the item lists are replaced with session-bound
			// copies.
			LazySequence binding = (LazySequence )clone();
			// Ensure that any bindings are copied too
			ArrayList<Item> contentsCopy = new ArrayList<Item>( values.size() );
			for ( Item value: values ) {
				contentsCopy.add( value.bindToSession( session ) );
			}
			binding.values = contentsCopy;
			if ( libraryValues != null ) {
				ArrayList<Item> libraryValueCopy = new ArrayList<Item>( libraryValues.size() );
				for ( Item value: libraryValues ) {
					libraryValueCopy.add( value.bindToSession( session ) );
				}
				binding.libraryValues = libraryValueCopy;
			}
			return binding;
		} catch ( CloneNotSupportedException e ) {
			// Cannot occur in practice, since this class implements Cloneable.
			throw new MinetraException( 2, e, new Object[0] );
		}
	}

	@Override
	public String toString()
	{
		return ( name != null ? name + ":" : "" ) + values.toString();
	}
}
