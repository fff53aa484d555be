/*
 * Evaluates an XQuery for clause. evaluate builds a ForResult, which evaluates the input (rhs)
 * once, type-checks it when a type is declared, and then handles input items one by one. For each
 * item it binds the variable, the position and the score into a context and evaluates the return
 * expression (lhs), streaming out the body's items. For a path step whose first result is a node,
 * the whole result goes through NodeSorter. getSignature widens the body's type by the input's
 * cardinality, and static accessors give the inner class access to the fields.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public final class ForExpression extends BinaryExpression
{
	/**
	 * Binding slots for the variable, position and score; a negative value means that slot is not
	 * bound.
	 */
	private final int varIndex;
	private final int positionalIndex;
	private final int scoreIndex;
	/**
	 * Turns on both the node-sorting path in evaluate and the check for nodes mixed with atomic
	 * values.
	 */
	private final boolean pathStep;
	private final boolean isTopLevel;
	private final SequenceType type;

	public ForExpression(XQueryStackTraceElementImpl info, boolean pathStep,
			boolean isTopLevel, int varIndex, int positionalIndex,
			int scoreIndex, AbstractFunction returnExpr,
			AbstractFunction inputExpr, SequenceType type)
	{
		super(info, returnExpr, inputExpr);
		this.varIndex = varIndex;
		this.positionalIndex = positionalIndex;
		this.scoreIndex = scoreIndex;
		this.pathStep = pathStep;
		this.isTopLevel = isTopLevel;
		this.type = type;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered)
	{
		XQueryContext resultContext = ((isTopLevel) ? (context.withTokens())
				: context);
		ForResult res = new ForResult(resultContext, ordered);
		// Path steps peek at the first item; node results are wrapped to come back in document
		// order and without duplicates, which a path yields in unordered mode too.
		if (pathStep) {
			// The peeked item is stored in peeked and comes back on the next nextItem() call, so
			// none is lost.
			Item firstVal = ForResult.peekNextResult(res);
			if (firstVal != null && firstVal.isNode())
				return NodeSorter.sort(info, context, true, res);
		}
		return res;
	}

	@Override
	public SequenceType getSignature()
	{
		SequenceType resultType = lhs.getSignature();
		SequenceType inputType = rhs.getSignature();
		// For example, a body typed exactly-one over a zero-or-more input gives a zero-or-more
		// result.
		if (inputType.allowsEmpty())
			resultType = resultType.withPossiblyEmpty(true);
		if (inputType.allowsMultiple())
			resultType = resultType.withPossiblyMany(true);
		return resultType;
	}

	private final class ForResult extends ResultSequence
	{
		private final boolean ordered;
		/**
		 * True once input and body are exhausted; after that nextItem() returns null.
		 */
		private boolean empty;
		/**
		 * Set by the first node returned; after it, any atomic value in a path step raises
		 * XPTY0018.
		 */
		private boolean sawNode;
		private ResultSequence inputIter;
		private ResultSequence bodyIter;
		/**
		 * 1-based index of the input item currently bound.
		 */
		private long position;
		private Item peeked;

		private ForResult(XQueryContext context, boolean ordered)
		{
			super(ForExpression.getInfo(ForExpression.this), context);
			this.ordered = ordered;
			XQueryContext newContext = context;
			if (getScoreIndex(ForExpression.this) >= 0)
				newContext = context.withScoring(true);
			// A positional variable forces the input to be evaluated in ordered mode, so positions
			// follow sequence order.
			if (getPositionalIndex(ForExpression.this) >= 0)
				this.inputIter = ForExpression.getInputExpr(ForExpression.this)
						.evaluate(newContext, true);
			else
				this.inputIter = ForExpression.getInputOperand(
						ForExpression.this).evaluate(newContext, ordered);
			if (getType(ForExpression.this) != null) {
				SequenceType effectiveType;
				// The declared type describes one bound item, but the check runs over the whole
				// input sequence. A type that does not already allow many items is therefore
				// widened first, except cardinality code 4, which is used as given.
				if (getType(ForExpression.this).allowsMultiple()
						|| (getType(ForExpression.this).getCardinality() == 4))
					effectiveType = getType(ForExpression.this);
				else
					effectiveType = getType(ForExpression.this)
							.withPossiblyMany(true);
				this.inputIter = this.inputIter.checkType(
						getStaticInfo(ForExpression.this),
						"type assertion in for expression", null, effectiveType,
						false);
			}
			// The first input item is read at construction, so an empty input sets empty and
			// leaves bodyIter null; nextItem() then never touches bodyIter.
			Item v1 = this.inputIter.nextItem();
			this.empty = (v1 == null);
			if (this.empty)
				return;
			this.position = 1L;
			bindVariables(v1);
		}

		@Override
		public Item nextItem()
		{
			if (this.empty)
				return null;
			if (this.peeked != null) {
				Item v2 = this.peeked;
				this.peeked = null;
				return v2;
			}
			// Drains the current body, then binds the next input item and loops. For example,
			// input (a, b) with a body that yields two items per binding returns four items while
			// position goes 1, then 2.
			while (true) {
				Item v2 = this.bodyIter.nextItem();
				if (v2 != null) {
					if (this.sawNode) {
						if ((isPathStep(ForExpression.this))
								&& (!v2.isNode())) {
							throw new MinetraXQueryTypeException(getInfo(),
									"XPTY0018",
									"The result of the last step in a path expression contains both nodes and atomic values");
						}
					} else
						this.sawNode |= v2.isNode();
					return v2;
				}
				Item v1 = this.inputIter.nextItem();
				if (v1 == null) {
					this.empty = true;
					return null;
				}
				this.position += 1L;
				bindVariables(v1);
			}
		}

		private void bindVariables(Item v1)
		{
			XQueryContext pContext;
			if ((getVarIndex(ForExpression.this) < 0)
					&& (getPositionalIndex(ForExpression.this) < 0)
					&& (getScoreIndex(ForExpression.this) < 0)) {
				// With no slots to bind, the body is evaluated in the shared context without
				// copying it.
				pContext = this.context;
			} else {
				// Each input item gets a fresh copy of the bindings to hold its own variable,
				// position and score values.
				pContext = this.context.copyBindings();
				if (getVarIndex(ForExpression.this) >= 0)
					pContext.setBinding(getVarIndex(ForExpression.this),
							new SessionBoundValue(v1));
				if (getPositionalIndex(ForExpression.this) >= 0)
					pContext.setBinding(
							getPositionalIndex(ForExpression.this),
							new LongValue(this.position));
				if (getScoreIndex(ForExpression.this) >= 0)
					pContext.setBinding(getScoreIndex(ForExpression.this),
							new DoubleLiteral(v1.getScore()));
			}
			this.bodyIter = ForExpression.getReturnExpr(ForExpression.this)
					.evaluate(pContext, this.ordered);
		}

		private Item peekResult()
		{
			// Peeking at the end also sets empty, so nextItem() returns null afterwards.
			if (this.peeked == null) {
				this.peeked = nextItem();
				this.empty = (this.peeked == null);
			}
			return this.peeked;
		}

		@Override
		public int getProperties()
		{
			// Reports property bits 15 only after exhaustion and claims none before that.
			if (this.empty) {
				return 15;
			}
			return 0;
		}

		@Override
		public boolean isEmpty()
		{
			// Peeking keeps the item for the next nextItem(), so checking for emptiness consumes
			// nothing.
			if (!this.empty) {
				return peekResult() == null;
			}
			return true;
		}

		public static Item peekNextResult(ForResult forResult)
		{
			return forResult.peekResult();
		}
	}

	/**
	 * Static accessors used by ForResult. getInfo and getStaticInfo return the same field, and so
	 * do getInputExpr and getInputOperand.
	 */
	public static XQueryStackTraceElementImpl getInfo(ForExpression forExpr)
	{
		return forExpr.info;
	}

	public static int getScoreIndex(ForExpression forExpr)
	{
		return forExpr.scoreIndex;
	}

	public static int getPositionalIndex(ForExpression forExpr)
	{
		return forExpr.positionalIndex;
	}

	public static AbstractFunction getInputExpr(ForExpression forExpr)
	{
		return forExpr.rhs;
	}

	public static AbstractFunction getInputOperand(ForExpression forExpr)
	{
		return forExpr.rhs;
	}

	public static SequenceType getType(ForExpression forExpr)
	{
		return forExpr.type;
	}

	public static XQueryStackTraceElementImpl getStaticInfo(
			ForExpression forExpr)
	{
		return forExpr.info;
	}

	public static boolean isPathStep(ForExpression forExpr)
	{
		return forExpr.pathStep;
	}

	public static int getVarIndex(ForExpression forExpr)
	{
		return forExpr.varIndex;
	}

	public static AbstractFunction getReturnExpr(ForExpression forExpr)
	{
		return forExpr.lhs;
	}
}
