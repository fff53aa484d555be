package xDB_9_0_1;

/**
 * The variable bindings of one iteration of a FLWOR expression, passed between its clauses as an
 * item, with the order keys computed for it by an order by clause.
 */
public class BindingTuple extends AtomicValue {

	private final Value[] bindings;

	private Item[] orderKeys;

	public BindingTuple(Value[] bindings) {
		this.bindings = bindings;
	}

	public Value[] getBindings() {
		return bindings;
	}

	public Item[] getOrderKeys() {
		return orderKeys;
	}

	public void setOrderKeys(Item[] orderKeys) {
		this.orderKeys = orderKeys;
	}

	/**
	 * A tuple has no schema type.
	 */
	public short getNodeType() {
		return 0;
	}

	@Override
	public String getXQueryTypeName() {
		return "tuple()";
	}

	@Override
	public String toString() {
		return "tuple(" + bindings.length + ")";
	}
}
