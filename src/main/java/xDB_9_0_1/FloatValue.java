/*
 * Wraps a single float as an XQuery atomic value. It converts the float to boolean, integer,
 * double and decimal forms and prints it in XQuery's lexical form. Its arithmetic and rounding
 * operators pick a float or double result from the right operand's type code. Rounding is done
 * through BigDecimal, and the sign of zero is restored afterwards.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class FloatValue extends AtomicValue {
    /**
     * -0.0F == 0.0F is true in Java, so negative zero can only be detected by comparing raw bit
     * patterns against this constant.
     */
    private static final int NEGATIVE_ZERO_BITS = Float
            .floatToRawIntBits(-0.0F);
    private final float value;

    public FloatValue(float v) {
        this.value = v;
    }

    public FloatValue(String v) {
        this.value = XQueryCasts.parseFloat(v);
    }

    public FloatValue(TypeInfo schemaTypeInfo, String v) {
        super(schemaTypeInfo);
        this.value = XQueryCasts.parseFloat(v);
    }

    /**
     * Both type getters return 302, the code that the arithmetic switches below treat as this
     * class's own type.
     */
    public short getNodeType() {
        return 302;
    }

    public short getTypeCode() {
        return 302;
    }

    @Override
    public boolean asBoolean() {
        // NaN, 0.0 and -0.0 are all false; every other value, infinities included, is true.
        return value != 0.0f && !Float.isNaN(value);
    }

    @Override
    public float asFloat() {
        return value;
    }

    @Override
    public double asDouble() {
        // Going through Float.toString gives the shortest decimal for the float, so 0.1f becomes
        // 0.1 rather than 0.10000000149011612.
        return Double.parseDouble(Float.toString(value));
    }

    @Override
    public BigDecimal asDecimal() {
        // Built from the string form for the same reason, so 0.1f gives a BigDecimal of exactly
        // 0.1.
        return new BigDecimal(Float.toString(value));
    }

    @Override
    public String toString() {
        // Both zeros pass this test, so the raw-bit check is what separates "-0" from "0".
        if (value == 0.0F) {
            if (isNegativeZero(value))
                return "-0";
            return "0";
        }
        if (value == Float.POSITIVE_INFINITY)
            return "INF";
        if (value == Float.NEGATIVE_INFINITY)
            return "-INF";
        // Magnitudes from 1.0E-6 up to but not including 1000000 print in plain decimal notation,
        // e.g. 1.5 prints as 1.5. Values outside that range go to floatToString.
        if (Math.abs(value) >= 1.0E-6F && Math.abs(value) < 1000000F) {
            return XQueryCasts.decimalToString(XQueryCasts.normalizeDecimal(asDecimal()));
        }
        return XQueryCasts.floatToString(value);
    }

    @Override
    public int asInt() {
        // Only whole values convert: 3.0f gives 3, but 2.5f gives 0. NaN casts to 0. 3e9f clamps
        // to Integer.MAX_VALUE, which then differs from value, so it also gives 0.
        int i = (int)value;
        if (value == i) {
            return i;
        }
        return 0;
    }

    @Override
    public int asCeilingInt() {
        // Rounds toward positive infinity before the cast, e.g. -1.5f gives -1 and 1.2f gives 2.
        return (int)Math.ceil(value);
    }

    @Override
    public int asTruncatedInt() {
        return (int)value;
    }

    /**
     * XQuery arithmetic operators on numeric values. The right hand side decides the result type;
     * an incompatible right hand side raises an MinetraXQueryTypeException.
     */

    @Override
    public Item plus(final XQueryStackTraceElementImpl info, final Item v) {
        // For codes 302, 304 and 305 the sum stays in float. For 303, 347 and 349 both sides are
        // widened to double. Any other code raises XPTY0004.
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() + v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() + v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004",
                        "Plus on incompatible types " + this.getXQueryTypeName() + " and "
                                + v.getXQueryTypeName());
        }
    }

    @Override
    public Item minus(final XQueryStackTraceElementImpl info, final Item v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() - v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() - v.asDouble());
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004",
                "Minus on incompatible types " + this.getXQueryTypeName() + " and "
                        + v.getXQueryTypeName());
    }

    @Override
    public Item multiply(final XQueryStackTraceElementImpl info, final Item v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() * v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() * v.asDouble());
            // For codes 345 and 346 the call is passed to the right operand with the operands
            // swapped, so that type computes the product.
            case 345:
            case 346:
                return v.multiply(info, this);
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004",
                "Multiply on incompatible types " + this.getXQueryTypeName() + " and "
                        + v.getXQueryTypeName());
    }

    @Override
    public Item divide(final XQueryStackTraceElementImpl info, final Item v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() / v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() / v.asDouble());
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004",
                "Divide on incompatible types " + this.getXQueryTypeName() + " and "
                        + v.getXQueryTypeName());
    }

    @Override
    public Item integerDivide(final XQueryStackTraceElementImpl info, final Item v) {
        // The dividend is checked here, before the superclass does the integer division, so an
        // infinite or NaN dividend always raises FOAR0002.
        if (Float.isInfinite(value)) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
        }
        if (isNaN()) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
        }
        return super.integerDivide(info, v);
    }

    @Override
    public Item modulo(final XQueryStackTraceElementImpl info, final Item v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                // Java's % keeps the sign of the dividend, e.g. -5f mod 3f gives -2.
                return new FloatValue(asFloat() % v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() % v.asDouble());
        }
        throw new MinetraXQueryTypeException(info, "XPTY0004",
                "Mod on incompatible types " + this.getXQueryTypeName() + " and "
                        + v.getXQueryTypeName());
    }

    @Override
    public Item abs() {
        return new FloatValue(Math.abs(value));
    }

    @Override
    public Item floor() {
        return roundToPrecision(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    @Override
    public Item ceiling() {
        return roundToPrecision(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    @Override
    public Item round() {
        // Halves always move toward positive infinity: -2.5 with HALF_DOWN gives -2, and 2.5 with
        // HALF_UP gives 3.
        if (value < 0.0f) {
            return roundToPrecision(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return roundToPrecision(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
        }
    }

    @Override
    public Item roundHalfToEven() {
        return roundToPrecision(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    public Item roundHalfToEven(BigInteger precision) {
        return roundToPrecision(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    private Item roundToPrecision(BigInteger precision, int roundingMode) {
        // NaN and the infinities have no BigDecimal form, so they are returned as they are.
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            return this;
        }
        BigDecimal bigDecimal = asDecimal();
        // A non-negative precision is the number of decimal places, e.g. 3.14159 with precision 2
        // becomes 3.14.
        if (precision.signum() != -1) {
            bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
        } else {
            // create number 10^abs(precision)
            BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
            // A negative precision rounds to tens, hundreds and so on. With -2, 1250 is divided by
            // 100 to 12.5, rounded half-even to 12, then multiplied back to 1200.
            bigDecimal = bigDecimal.divide(tenPowReqZeros, 0, roundingMode);
            bigDecimal = bigDecimal.setScale(0, roundingMode);
            bigDecimal = bigDecimal.multiply(tenPowReqZeros);
        }
        float result = bigDecimal.floatValue();
        // BigDecimal has no negative zero. A negative input that rounds to zero, e.g.
        // round(-0.3f), would otherwise come back as +0.0, so the sign is put back.
        if (result == 0f && (value < 0f || isNegativeZero(value))) {
            result = -0.0f;
        }
        return new FloatValue(result);
    }

    /*
     * Returns true if the given float is equal to -0.0F.
     */
    private static boolean isNegativeZero(float value) {
        return Float.floatToRawIntBits(value) == NEGATIVE_ZERO_BITS;
    }

    public String getXQueryTypeName() {
        return "xs:float";
    }

    @Override
    public boolean isZero() {
        return value == 0.0F;
    }

    @Override
    public boolean isNaN() {
        return Float.isNaN(value);
    }

    @Override
    public int hashCode() {
        // floatToIntBits maps every NaN to one bit pattern, but 0.0 and -0.0 still hash
        // differently.
        return Float.floatToIntBits(value);
    }

}
