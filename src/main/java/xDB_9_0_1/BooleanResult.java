/*
 * Lets a subclass supply only a boolean: the final computeItem wraps each call of getBooleanValue
 * in a BooleanValue item, so every item computation recomputes the boolean.
 */
package xDB_9_0_1;

/**
 * Result sequence that returns a single boolean value.
 * 
 * 
 */
public abstract class BooleanResult extends SingleItemSequence {

    public BooleanResult(XQueryStackTraceElementImpl info, XQueryContext context) {
        super(info, context);
    }

    @Override
    public abstract boolean getBooleanValue();

    @Override
    public final Item computeItem() {
        return BooleanValue.of(getBooleanValue());
    }
}
