package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

/**
 * Abstract superclass for date/time values.
 */
public abstract class AbstractDateTime extends AtomicValue {

	/**
	 * Create new date/time instance.
	 */
	public AbstractDateTime() {
	}

	/**
	 * Create a date/time instance with the given type information.
	 * @param type The simple type info for the type
	 */
	public AbstractDateTime(TypeInfo type) {
		super( type );
	}

	/**
	 * Short cut for getting the subtype, which is the node type.
	 * @return The subtype in the form of a node type value.
	 */
	public final short getTypeCode() {
		return getNodeType();
	}

	/**
	 * Return key used for storing in index.
	 * @return Canonical form of the value
	 */
	public final String getIndexKey() {
		// The index key is the canonical lexical form, so equal values must print identically.
		return toString();
	}

	/**
	 * Compare this value with another value after normalising both.
	 * @param v The other value.
	 * @return The result of comparing the normalised values.
	 */
	public final int compareValues(AbstractDateTime v) {
		// Both sides are normalised before comparing, so differently written equal values compare
		// as equal.
		final DurationValue n = asDuration();
		final DurationValue vn = v.asDuration();
		return n.compareDuration(vn);
	}

	/**
	 * Value comparison.  Values of the handled subtypes are converted to
	 * that subtype and compared; others are left to the superclass.
	 * @param target The object to compare to.
	 * @return The comparison result.
	 */
	@Override
	public final int compareValue(Item target, StringCollation coll) {
		// Targets with codes 336, 345 and 346 are converted and compared here. Any other target
		// type is left to the superclass.
		final short t = target.getTypeCode();
		switch (t) {
			case 336 :
				return compareValues(target.asDuration());
			case 345 :
				return compareValues(target.asYearMonthDuration());
			case 346 :
				return compareValues(target.asDayTimeDuration());
			default :
				return super.compareValue(target, coll);
		}

	}

	/**
	 * Tells whether the comparison operator may be applied against the given type.
	 * @param opCode The comparison operator.
	 * @param baseTypeCode The type code of the secondary operand.
	 * @return true if the comparison is allowed.
	 */
	@Override
	public final boolean isComparable( short opCode, short baseTypeCode) {
		// Code 336 allows only equality and inequality. 345 and 346 allow every operator only when
		// they equal this value's own code, and otherwise fall back to equality and inequality.
		// Any other code is not comparable.
		switch (baseTypeCode) {
			case 336 :
				break;
			case 345 :
			case 346 :
				if (baseTypeCode != getTypeCode())
					break;
				return true;

			default :
				return false;
		}
		// otherwise only equality and inequality are allowed
		return opCode == 0 || opCode == 1;
	}

	/**
	 * Lexical representation of this value.
	 */
	@Override
	public abstract String toString();

	/**
	 * Parse string value into the subtype of this value.
	 * @param value value to parse
	 */
	public final DateParser parseValue(String value) {
		// Trimming comes first, so whitespace-only input is rejected here with FORG0001.
		value = value.trim();
		if (value.length() == 0)
			throw new MinetraXQueryTypeException(null, "FORG0001", "Error in "
					+ getXQueryTypeName() + " - the empty string is not a valid value for this data type");

		final DateParser result = DateParser.fromString(value, getXQueryTypeName());
		try {
			// The parser rule is chosen by this value's own type code, not by the input. An
			// unexpected code is an internal error.
			switch (getTypeCode()) {
				case 336 :
					result.parseDuration();
					break;
				case 345 :
					result.parseYearMonthDuration();
					break;
				case 346 :
					result.parseDayTimeDuration();
					break;
				default :
					throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + getTypeCode());
			}
		} catch (final RecognitionException re) {
			// Parser recognition errors become FORG0001 type errors carrying the parser's message.
			throw new MinetraXQueryTypeException(null, "FORG0001", "Error in "
					+ getXQueryTypeName() + ": "
					+ result.getErrorMessage(re, DateParser.tokenNames));
		}
		return result;
	}

	/**
	 * @return this value as a day time duration
	 */
	@Override
	public abstract DayTimeDuration asDayTimeDuration();

	/**
	 * @return the normalised value
	 */
	@Override
	public abstract DurationValue asDuration();

	/**
	 * @return this value as a year month duration
	 */
	@Override
	public abstract YearMonthDuration asYearMonthDuration();
}
