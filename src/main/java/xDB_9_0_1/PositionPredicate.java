/*
 * Evaluates a positional predicate by computing a number from its bound expression and comparing
 * it with the node's position, either directly or through the step. The result is 1.0 for a match
 * and -1.0 otherwise.
 */
package xDB_9_0_1;

/* A predicate step whose value is matched against the position of the node.
 */
public final class PositionPredicate extends AbstractBindingStep {
	public PositionPredicate(boolean negated, int nodeVar, int positionVar) {
		super((short) 4, negated, nodeVar, positionVar, -1);
	}

	@Override
	public boolean isOrderDependent() {
		return true;
	}

	@Override
	public boolean isNumeric() {
		if (this.getSubtype() == 0 && this.getNodeVar() < 0) {
			return !this.getExpression().getSignature().isBoolean();
		} else {
			return true;
		}
	}

	@Override
	public boolean needsEvaluation() {
		// Only when neither a node nor a position variable is bound.
		return this.getNodeVar() == -1 && this.getPositionVar() == -1;
	}

	@Override
	public double evaluateNumber(EvalContext result, Item node, NodeStep step, int contextPosition) {
		ConditionValue pred = result.getPredicate(this.getValueIndex());
		int value;
		if (this.isValueRequired()) {
			value = pred.getMatchCount();
		} else {
			XQueryContext context = result.getContext();
			XQueryContext pContext;
			// Bindings are copied only when a variable must be set, so the caller's context keeps
			// its bindings.
			if (this.getNodeVar() >= 0 || this.getPositionVar() >= 0) {
				pContext = context.copyBindings();
			} else {
				pContext = context;
			}

			if (this.getNodeVar() >= 0) {
				pContext.setBinding(this.getNodeVar(), new SessionBoundValue(node));
			}

			if (this.getPositionVar() >= 0) {
				int position;
				// Without a step the caller's contextPosition is bound; otherwise
				// step.countMatches supplies it.
				if (step == null) {
					position = contextPosition;
				} else {
					position = step.countMatches(node);
				}

				pContext.setBinding(this.getPositionVar(), new LongValue(position));
			}

			ResultSequence subResult = this.getExpression().evaluate(pContext, false);
			value = subResult.countUpTo(this.getSubtype());
		}

		// -1 means any position matches, 0 means none does
		boolean match;
		if (value == -1) {
			assert this.getSubtype() == 0;

			match = true;
		} else if (value == 0) {
			match = false;
		} else if (step == null) {
			// Subtype 0 needs an exact position; other subtypes match positions up to the value,
			// so value 3 matches context positions 3 or less.
			if (this.getSubtype() == 0) {
				match = value == contextPosition;
			} else {
				match = value >= contextPosition;
			}
		} else {
			match = step.matchesPosition(node, value, this.getSubtype());
		}

		return match ? 1.0D : -1.0D;
	}

	@Override
	public String getTypeAsString() {
		return "predicate";
	}
}
