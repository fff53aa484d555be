package xDB_9_0_1;

/*******************************************************************************
 * A VariableReference represents an XPath expression like $var.
 * The value is retrieved from the current focus using the variable's name.
 ******************************************************************************/
public class VariableReference extends Expression {
	/** The name of the variable. */
	private NameTest name;
	/** The variable's value.
	 * <br>
	 * Modifiers: private transient
	 */
	private transient XPathValue value;

	/** Creates a new VariableReference representating the XQuery variable reference <tt>$name</tt>
	 */
	public VariableReference(NameTest varName) {
		name = varName;
		value=null;
	}

	/** Resolves the variable to it's current binding.
	 * @throws DatabaseException 
	 * if $name is not currently visible in the focus.
	 */
	public void resolve() {
		// A null binding means the name is not visible in the focus, and this throws with code 5.
		value = context.getNamespaceMap(name.getName());
		if (value == null) {
			throw new DatabaseException(5, "UNBOUND VARIABLE USED", name.getName());
		}

		// The expression's type is known only after resolving, because it is taken from the bound
		// value.
		setType (value.getType());
	}
	
	/** Returns the value, if called for the first time it resolves the variable reference.
	 * @see xDB_9_0_1.Expression#evaluate()
	 */
	@Override
	public XPathValue evaluate() { 
		// Resolution is lazy and runs once. Because value is transient, it is null again after
		// deserialization and is resolved anew.
		if (value == null) resolve();
		return value;
	}
}
