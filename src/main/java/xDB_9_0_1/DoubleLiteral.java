/*
 * Constant double: computeItem wraps it in a new DoubleValue, and withSession returns this same
 * instance.
 */
package xDB_9_0_1;

public class DoubleLiteral extends AbstractValue
{
    final private double value;

    public DoubleLiteral(double value) {
        this.value = value;
    }

    @Override
    public Item computeItem() {
        return new DoubleValue(this.value);
    }

    public Value withSession(AbstractSession session) {
        return this; 
    }
}
