package xDB_9_0_1;

/**
 * A value holding one integer, such as the position bound by a positional variable.
 */
public class LongValue extends AbstractValue {

	private final long value;

	public LongValue(long value) {
		this.value = value;
	}

	@Override
	public Item computeItem() {
		return new IntegerValue(value);
	}
}
