package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.text.MessageFormat;
import java.util.Iterator;

/**
 * A lazily evaluated sequence of items: the result of evaluating an expression. Items are read
 * once, in order, through nextItem, which returns null at the end of the sequence.
 *
 * getProperties reports what is known about the items as bits: 1 the items hold no duplicates,
 * 2 the items are in document order; 4 and 8 are further guarantees that the producing
 * expressions set (a single item reports all of 15).
 */
public abstract class ResultSequence {

	protected final XQueryStackTraceElementImpl info;

	protected final XQueryContext context;

	public ResultSequence(XQueryStackTraceElementImpl info, XQueryContext context) {
		this.info = info;
		this.context = context;
	}

	/**
	 * Returns the next item, or null when the sequence is exhausted.
	 */
	public abstract Item nextItem();

	public XQueryStackTraceElementImpl getInfo() {
		return info;
	}

	/**
	 * The property bits of this sequence; 0 when nothing is known.
	 */
	public int getProperties() {
		return 0;
	}

	/**
	 * Counts the items not read yet, reading them all.
	 */
	public long getCount() {
		long count = 0;
		while (nextItem() != null) {
			count++;
		}
		return count;
	}

	/**
	 * The positions that a predicate with this value selects, for a predicate of the given type:
	 * a single number selects the position it names (type 0; 0 when it names none) or every
	 * position up to it (other types). Any other value selects every position (-1, or all
	 * positions up to Integer.MAX_VALUE for other types) or none (0), by its effective boolean
	 * value.
	 */
	public int countUpTo(int type) {
		Item first = nextItem();
		if (first == null) {
			return 0;
		}
		if (!first.isNode() && SequenceType.isNumericType(first.getTypeCode())) {
			if (nextItem() != null) {
				throw new MinetraXQueryTypeException(info, "FORG0006",
						"Effective boolean value is not defined for a sequence of two or more items starting with an atomic value");
			}
			double d = first.asDouble();
			if (Double.isNaN(d) || d < 1.0) {
				return 0;
			}
			if (d >= Integer.MAX_VALUE) {
				return type == 0 ? 0 : Integer.MAX_VALUE;
			}
			if (type == 0) {
				return d == Math.floor(d) ? (int) d : 0;
			}
			return (int) Math.floor(d);
		}
		if (!booleanValueOf(first)) {
			return 0;
		}
		return type == 0 ? -1 : Integer.MAX_VALUE;
	}

	/**
	 * The number of items expected, when known without reading them; 0 when unknown.
	 */
	public int getSizeHint() {
		return 0;
	}

	/**
	 * True only when the sequence is known to be empty without reading it.
	 */
	public boolean isEmpty() {
		return false;
	}

	/**
	 * True only when the sequence is known to have no further items without reading them.
	 */
	public boolean isExhausted() {
		return false;
	}

	/**
	 * Returns the first item not read yet, or null for an empty sequence.
	 */
	public Item computeItem() {
		return nextItem();
	}

	/**
	 * Returns the item at the 1-based position n counted from the next unread item, or null when
	 * the sequence is shorter.
	 */
	public Item itemAt(long n) {
		if (n < 1) {
			return null;
		}
		for (long i = 1; i < n; i++) {
			if (nextItem() == null) {
				return null;
			}
		}
		return nextItem();
	}

	/**
	 * The items from the 1-based position start to the end.
	 */
	public ResultSequence subsequenceFrom(long start) {
		return subsequence(start, Long.MAX_VALUE);
	}

	/**
	 * At most length items, starting at the 1-based position start.
	 */
	public ResultSequence subsequence(long start, long length) {
		if (start < 1) {
			// positions before the first item use up part of the length
			length += start - 1;
			start = 1;
		}
		return new SubSequence(this, start, length < 0 ? 0 : length);
	}

	/**
	 * The library values of the sequence, or null when it has none.
	 */
	public Iterator<Item> getLibraryIterator() {
		return null;
	}

	/**
	 * The effective boolean value of the sequence.
	 */
	public boolean getBooleanValue() {
		Item first = nextItem();
		if (first == null) {
			return false;
		}
		return booleanValueOf(first);
	}

	/**
	 * The effective boolean value of the sequence whose first item, already read, is given.
	 */
	private boolean booleanValueOf(Item first) {
		if (first.isNode()) {
			return true;
		}
		if (nextItem() != null) {
			throw new MinetraXQueryTypeException(info, "FORG0006",
					"Effective boolean value is not defined for a sequence of two or more items starting with an atomic value");
		}
		short type = first.getTypeCode();
		if (type == 301) {
			return first.asBoolean();
		}
		if ((type >= 318 && type <= 331) || type == 347) {
			return first.asString().length() > 0;
		}
		if (SequenceType.isNumericType(type)) {
			double d = first.asDouble();
			return d != 0.0 && !Double.isNaN(d);
		}
		throw new MinetraXQueryTypeException(info, "FORG0006",
				"Effective boolean value is not defined for a value of type " + first.getXQueryTypeName());
	}

	/**
	 * The sequence with every node replaced by its typed value.
	 */
	public ResultSequence atomize() {
		return new AtomizedSequence(this);
	}

	/**
	 * Checks each item against the type and the number of items against its cardinality, raising
	 * XPTY0004 on a mismatch.
	 */
	public ResultSequence checkType(XQueryStackTraceElementImpl checkInfo, String message, Object[] formatArgs,
			SequenceType type, boolean promote) {
		return checkType(checkInfo, message, formatArgs, type, promote, "XPTY0004");
	}

	/**
	 * As checkType, raising the given error code on a mismatch. With promote, untyped and numeric
	 * atomic values are converted to an expected numeric or string type first.
	 */
	public ResultSequence checkType(XQueryStackTraceElementImpl checkInfo, String message, Object[] formatArgs,
			SequenceType type, boolean promote, String errorCode) {
		if (type == null || (type.getNodeType() == 507 && type.getCardinality() == 1)) {
			// item()* accepts everything
			return this;
		}
		return new TypeCheckedSequence(this, checkInfo, message, formatArgs, type, promote, errorCode);
	}

	/**
	 * Converts an atomic value to the atomic type code, for function conversion rules; returns the
	 * item unchanged when no conversion applies.
	 */
	static Item promote(Item item, short target) {
		if (item.isNode()) {
			return item;
		}
		short type = item.getTypeCode();
		if (type == target) {
			return item;
		}
		boolean untyped = type == 347;
		boolean numeric = SequenceType.isNumericType(type);
		switch (target) {
			case 303:
				if (untyped || numeric) {
					return new DoubleValue(item.asDouble());
				}
				break;
			case 302:
				if (untyped || (numeric && type != 303)) {
					return new FloatValue(item.asFloat());
				}
				break;
			case 304:
				// an integer is a decimal already (subtype substitution)
				if (untyped) {
					return new DecimalValue(item.asDecimal());
				}
				break;
			case 305:
				if (untyped) {
					return new IntegerValue(item.asInteger());
				}
				break;
			case 318:
				if (untyped || type == 331) {
					return new StringAtomicValue(item.asString());
				}
				break;
			case 301:
				if (untyped) {
					return BooleanValue.of(XQueryCasts.parseBoolean(item.asString()));
				}
				break;
			default:
				break;
		}
		return item;
	}

	/**
	 * Items of an underlying sequence from a start position, at most a given number.
	 */
	private static final class SubSequence extends ResultSequence {
		private final ResultSequence source;
		private long toSkip;
		private long remaining;

		SubSequence(ResultSequence source, long start, long length) {
			super(source.info, source.context);
			this.source = source;
			this.toSkip = start - 1;
			this.remaining = length;
		}

		@Override
		public Item nextItem() {
			while (toSkip > 0) {
				toSkip--;
				if (source.nextItem() == null) {
					toSkip = 0;
					remaining = 0;
					return null;
				}
			}
			if (remaining <= 0) {
				return null;
			}
			remaining--;
			Item item = source.nextItem();
			if (item == null) {
				remaining = 0;
			}
			return item;
		}

		@Override
		public int getProperties() {
			return source.getProperties();
		}
	}

	/**
	 * Atomizes the items of an underlying sequence.
	 */
	private static final class AtomizedSequence extends ResultSequence {
		private final ResultSequence source;

		AtomizedSequence(ResultSequence source) {
			super(source.info, source.context);
			this.source = source;
		}

		@Override
		public Item nextItem() {
			Item item = source.nextItem();
			if (item == null || !item.isNode()) {
				return item;
			}
			return item.toAtomicValue();
		}

		@Override
		public ResultSequence atomize() {
			return this;
		}
	}

	/**
	 * Checks the items of an underlying sequence against a sequence type while they are read.
	 */
	private static final class TypeCheckedSequence extends ResultSequence {
		private final ResultSequence source;
		private final String message;
		private final Object[] formatArgs;
		private final SequenceType type;
		private final boolean promote;
		private final String errorCode;
		private long position;
		private boolean done;

		TypeCheckedSequence(ResultSequence source, XQueryStackTraceElementImpl checkInfo, String message,
				Object[] formatArgs, SequenceType type, boolean promote, String errorCode) {
			super(checkInfo != null ? checkInfo : source.info, source.context);
			this.source = source;
			this.message = message;
			this.formatArgs = formatArgs;
			this.type = type;
			this.promote = promote;
			this.errorCode = errorCode;
		}

		private MinetraXQueryTypeException error(String detail) {
			String text = message == null ? "" : message;
			if (formatArgs != null && formatArgs.length > 0) {
				text = MessageFormat.format(text, formatArgs);
			}
			return new MinetraXQueryTypeException(info, errorCode, text + ": " + detail + "; expected " + type);
		}

		@Override
		public Item nextItem() {
			if (done) {
				return null;
			}
			Item item = source.nextItem();
			if (item == null) {
				done = true;
				if (position == 0 && !type.allowsEmpty()) {
					throw error("empty sequence");
				}
				return null;
			}
			position++;
			if (type.getCardinality() == 4) {
				throw error("a value where the empty sequence is expected");
			}
			if (position == 2 && !type.allowsMultiple()) {
				throw error("more than one item");
			}
			if ((promote || type.allowsConversion()) && type.isAtomicType()) {
				item = promote(item, type.getSchemaType());
			}
			if (!type.matchesValue(item)) {
				throw error("a value of type " + item.getXQueryTypeName());
			}
			return item;
		}

		/** The single item of a type with at most one, after checking that no second follows. */
		@Override
		public Item computeItem() {
			Item item = nextItem();
			if (item != null && !type.allowsMultiple()) {
				nextItem();
			}
			return item;
		}

		@Override
		public int getProperties() {
			return source.getProperties();
		}
	}
}
