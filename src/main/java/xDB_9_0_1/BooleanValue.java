package xDB_9_0_1;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * An xs:boolean value. The untyped values true and false are shared; of gives them.
 */
public class BooleanValue extends AtomicValue {

	public static final BooleanValue TRUE = new BooleanValue(null, true);

	public static final BooleanValue FALSE = new BooleanValue(null, false);

	private final boolean value;

	public BooleanValue(TypeInfo typeInfo, boolean value) {
		super(typeInfo);
		this.value = value;
	}

	public static Item of(boolean value) {
		return value ? TRUE : FALSE;
	}

	public short getNodeType() {
		return 301;
	}

	@Override
	public Object getRawValue() {
		return Boolean.valueOf(value);
	}

	@Override
	public String toString() {
		return value ? "true" : "false";
	}

	@Override
	public boolean asBoolean() {
		return value;
	}

	/**
	 * The truth value, as comparisons with other values read it.
	 */
	public boolean getBooleanValue() {
		return value;
	}

	/**
	 * 1 for true and 0 for false, as comparisons with numbers read it.
	 */
	public double getNumberValue() {
		return value ? 1.0 : 0.0;
	}

	@Override
	public double asDouble() {
		return getNumberValue();
	}

	@Override
	public BigDecimal asDecimal() {
		return value ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	@Override
	public BigInteger asInteger() {
		return value ? BigInteger.ONE : BigInteger.ZERO;
	}

	public String getXQueryTypeName() {
		return "xs:boolean";
	}

	@Override
	public int hashCode() {
		return value ? 1231 : 1237;
	}
}
