package xDB_9_0_1;

/**
 * The symbols of the comparison operators, indexed by operator code: 0 equal, 1 not equal, 2
 * less, 3 greater, 4 less or equal, 5 greater or equal.
 */
public final class OperatorNames {

	public static final String[] SYMBOLS = { "eq", "ne", "lt", "gt", "le", "ge" };

	private OperatorNames() {
	}
}
