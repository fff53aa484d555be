/*
 * Atomic value holding notation text under type code 333, which typeNameFor maps to NOTATION. It
 * compares with other notations by that text and refuses conversion to a string.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.TypeInfo;

public class NotationValue extends AtomicValue {

    /** The text of this notation value */
    private final String value;

    /** Create a new notation with no schema datatype, for XQuery. */
    public NotationValue(String val) {
        this(null, val);
    }

    /** Create a new notation with the given schema datatype. */
    public NotationValue(TypeInfo schemaTypeInfo, String val) {
        super(schemaTypeInfo);
        this.value = val;
    }

	public short getNodeType() {
        return 333;
    }

	public short getTypeCode() {
        return 333;
    }
    
	@Override
	public NotationValue asNotation() {
		return this;
	}

    @Override
	public String asString() {
        // E.g. the text gif gives the message: Atomic value "gif (xs:NOTATION)" is not a string.
        throw new MinetraXQueryTypeException("Atomic value \"" + this.toString()
                + " (" + this.getXQueryTypeName() + ")\" is not a string");
    }

    @Override
	public String toString() {
        return this.value;
    }

    @Override
	public int compareValue(Item v, StringCollation collator) {
        // Two notations compare by text, in String order when no collator is given; any other item
        // goes to the superclass.
        if (v.getTypeCode() == 333) {
            if (collator == null) {
                return this.value.compareTo(v.asNotation().value);
            } else {
                return collator.compare(this.value, v.asNotation().value);
            }
        }
        return super.compareValue(v, collator);
    }

	public String getXQueryTypeName() {
        return "xs:NOTATION";
    }

    public int hashCode() {
        // The hash depends only on the text.
        return this.value.hashCode();
    }
}
