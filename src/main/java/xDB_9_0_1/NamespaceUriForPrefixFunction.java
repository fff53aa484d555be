package xDB_9_0_1;

public class NamespaceUriForPrefixFunction extends FunctionCallExpr {
	private static final SequenceType[] signatures = {SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofNodeType((short) 1, (short) 0)};

	/**
	 * Only the two-argument form is accepted.
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		String prefix = null;
		if (args[0] != null) {
			prefix = args[0].asString();
			// an empty prefix looks up the default namespace
			if (prefix.length() == 0)
				prefix = null;
		}
		// Returns the URI wrapped as a AnyUriValue, or null when no namespace is bound to the
		// prefix.
		StoredNode node = args[1].getNode();
		
		String result = node.lookupNamespaceURI(prefix);
		if (result != null)
			return new AnyUriValue(result);
		return null;
	}
	
	@Override
	public boolean acceptsNullArgs() {
		return false;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 331, (short) 3);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return signatures;
	}
}
