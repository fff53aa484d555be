/*
 * XPath number value wrapping a double, with XPath truthiness and XPath string form. Comparisons
 * use double dispatch: each generic XPathValue overload calls the same operation on the argument,
 * passing this, so the argument's own typed overload is picked. The typed overloads here pass the
 * argument first and this second to the two-operand helper of the same name. greaterOrEqual is the
 * exception: it is composed from greaterThan and equalTo instead of dispatching once.
 */
package xDB_9_0_1;

public class XPathNumber extends XPathValue {

	private double value;

	public XPathNumber(double number) throws QueryException {
		this.value = number;
	}
	
	public short getType() {
		return 4;
	}

	public boolean getBooleanValue() throws QueryException {
		// NaN is false, and so are 0.0 and -0.0, since both compare equal to 0.0. Every other
		// value, infinities included, is true.
		if(Double.isNaN(this.value)) {
			return false;
		}
		if(this.value == 0.0) {
			return false;
		}
		return true;
	}

	public AbstractNodeSet getTypedValue() throws QueryException {
		// A number never converts to a node set, so this always throws with code 6.
		throw new QueryException(6, "INVALID CONVERSION TO NODESET TYPE" );
	}
	
	public double getNumberValue() throws QueryException {
		return this.value;
	}

	public String getStringValue() throws QueryException {
		// Infinities and NaN get fixed spellings. Whole values within int range print without a
		// fraction: 3.0 gives "3" and -0.0 gives "0". 1e10 overflows the int cast and compares
		// unequal, so it falls through to Double.toString, as 2.5 does.
		if (this.value == Double.POSITIVE_INFINITY) {
			return "Infinity";
		} else if (this.value == Double.NEGATIVE_INFINITY) {
			return "-Infinity";
		} else if (Double.isNaN(this.value)) {
			return "NaN";
		} else if (this.value == (int)this.value) {
			return Integer.toString((int)this.value);
		}

		return Double.toString(this.value);
	}

	public boolean equalTo(XPathValue arg) throws QueryException {
		return arg.equalTo(this);
	}
	
	public boolean notEqualTo(XPathValue arg) throws QueryException {
		return arg.notEqualTo(this);
	}

	public boolean lessThan(XPathValue arg) throws QueryException {
		return arg.lessThan(this);
	}

	public boolean lessOrEqual(XPathValue arg) throws QueryException {
		return arg.lessOrEqual(this);
	}

	public boolean greaterThan(XPathValue arg) throws QueryException {
		return arg.greaterThan(this);
	}

	public boolean greaterOrEqual(XPathValue arg) throws QueryException {
		// Unlike the other generic comparisons, this runs two dispatch rounds, and equalTo is only
		// tried when greaterThan is false.
		return greaterThan(arg) || equalTo(arg);
	}

	/**
	 * The argument goes first and this second in the two-operand helper, the same order every
	 * typed overload below uses.
	 */
	public boolean equalTo(XPathBoolean arg) throws QueryException {
		return  equalTo(arg, this);
	}

	public boolean equalTo(NodeSetValue arg) throws QueryException {
		return  equalTo(arg, this);
	}

	public boolean equalTo(XPathNumber arg) throws QueryException {
		return  equalTo(arg, this);
	}

	public boolean equalTo(StringValue arg) throws QueryException {
		return  equalTo(arg, this);
	}

	public boolean notEqualTo(XPathBoolean arg) throws QueryException {
		return  notEqualTo(arg, this);
	}

	public boolean notEqualTo(NodeSetValue arg) throws QueryException {
		return notEqualTo(arg, this);
	}

	public boolean notEqualTo(XPathNumber arg) throws QueryException {
		return notEqualTo(arg, this);
	}

	public boolean notEqualTo(StringValue arg) throws QueryException {
		return notEqualTo(arg, this);
	}

	public boolean lessThan(XPathBoolean arg) throws QueryException {
		return lessThan(arg, this);
	}

	public boolean lessThan(NodeSetValue arg) throws QueryException {
		return lessThan(arg, this);
	}

	public boolean lessThan(XPathNumber arg) throws QueryException {
		return lessThan(arg, this);
	}

	public boolean lessThan(StringValue arg) throws QueryException {
		return lessThan(arg, this);
	}

	public boolean lessOrEqual(XPathBoolean arg) throws QueryException {
		return lessOrEqual(arg, this);
	}

	public boolean lessOrEqual(NodeSetValue arg) throws QueryException {
		return lessOrEqual(arg, this);
	}

	public boolean lessOrEqual(XPathNumber arg) throws QueryException {
		return lessOrEqual(arg, this);
	}

	public boolean lessOrEqual(StringValue arg) throws QueryException {
		return lessOrEqual(arg, this);
	}

	public boolean greaterThan(XPathBoolean arg) throws QueryException {
		return greaterThan(arg, this);
	}

	public boolean greaterThan(NodeSetValue arg) throws QueryException {
		return greaterThan(arg, this);
	}

	public boolean greaterThan(XPathNumber arg) throws QueryException {
		return greaterThan(arg, this);
	}

	public boolean greaterThan(StringValue arg) throws QueryException {
		return greaterThan(arg, this);
	}
}
