package xDB_9_0_1;

/**
 * A built-in function, operator or module function, as the function table registers it. A call
 * of it becomes a result sequence through createResult, which gets the argument expressions
 * unevaluated.
 */
public interface FunctionDefinition {

	/**
	 * The result of a call with the argument expressions.
	 */
	ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
			AbstractFunction[] args);

	/**
	 * Whether the function can be called with that many arguments.
	 */
	boolean acceptsArgCount(int argc);

	/**
	 * The static type of the result of a call.
	 */
	SequenceType getSignature();

	/**
	 * Whether a call updates nodes or libraries, so that it may appear only where updates are
	 * allowed.
	 */
	boolean isUpdating();

	/**
	 * Whether the result depends on the context item, position or size of the call.
	 */
	default boolean isFocusDependent() {
		return false;
	}
}
