package xDB_9_0_1;

/**
 * An item holding a Java object that has no XQuery counterpart, such as the result of a Java
 * constructor call. Its kind is the java kind (401), which sequence types of the form
 * java(class) test; it can be passed back to Java methods and constructors.
 */
public class JavaValueItem extends AtomicValue {
    private final Object value;

    public JavaValueItem(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public short getNodeType() {
        return 401;
    }

    @Override
    public short getTypeCode() {
        return 401;
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public String getXQueryTypeName() {
        return "java(" + value.getClass().getName() + ")";
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaValueItem && ((JavaValueItem) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
