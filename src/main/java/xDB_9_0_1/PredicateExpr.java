/*
 * Filters a sequence by a predicate expression. When the predicate binds no item, position or size
 * variable, evaluatePredicate runs it once and cuts the whole sequence by the number it yields.
 * Otherwise PredicateResult pulls items one at a time, binds the slots in a copied context and
 * re-evaluates the predicate for each item. A size variable is served by SizeBinding, which on its
 * first read buffers the rest of the source so that later items come from that buffer.
 */
package xDB_9_0_1;

import java.util.ArrayList;

public class PredicateExpr extends BinaryExpression
{
    /**
     * Passed to countUpTo and picks the test: 0 treats the predicate's number as a single
     * position, and any other value treats it as an upper bound on positions.
     */
    private short type;
    /**
     * A slot number below zero means that variable is not bound.
     */
    private int itemVarSlot;
    private int positionVarSlot;
    private int sizeVarSlot;
    
    public PredicateExpr(XQueryStackTraceElementImpl xQueryStackTraceElementImpl, short s,
            int itemVarSlot, int positionVarSlot, int sizeVarSlot,
            AbstractFunction sequence, AbstractFunction predicate) {
        super(xQueryStackTraceElementImpl, sequence, predicate);
        this.type = s;
        this.itemVarSlot = itemVarSlot;
        this.positionVarSlot = positionVarSlot;
        this.sizeVarSlot = sizeVarSlot;
    }
    
    @Override
    public ResultSequence evaluate(XQueryContext xQueryContext, boolean b) {
        // With no per-item bindings the predicate cannot vary between items, so one evaluation
        // against the outer context is enough.
        if (this.itemVarSlot < 0 && this.positionVarSlot < 0 && this.sizeVarSlot < 0) {
            return evaluatePredicate(this.lhs, this.rhs, this.type, this.info, xQueryContext, b);
        }
        return new PredicateResult(xQueryContext, b);
    }
    
    public static ResultSequence evaluatePredicate(AbstractFunction sequence, AbstractFunction predicate, short n, XQueryStackTraceElementImpl xQueryStackTraceElementImpl, XQueryContext xQueryContext, boolean b) {
        int n2 = predicate.evaluate(xQueryContext, false).countUpTo(n);
        // A count of 0 selects nothing, so the sequence itself is never evaluated.
        if (n2 == 0) {
            return new EmptyNodeIterator(xQueryStackTraceElementImpl);
        }
        ResultSequence resultSequence = sequence.evaluate(xQueryContext, b || n2 > 0);
        // For type 0, -1 keeps the whole sequence and any other value picks one item; for example,
        // a count of 3 returns itemAt(3) as a singleton.
        if (n == 0) {
            if (n2 == -1) {
                return resultSequence;
            }
            return ResultFactory.singleton(xQueryStackTraceElementImpl, resultSequence.itemAt(n2));
        }
        else {
            // For other types the count bounds the result to a leading subsequence starting at
            // position 1.
            return resultSequence.subsequence(1L, n2);
        }
    }
    
    @Override
    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }
    
    private class PredicateResult extends ResultSequence
    {
        private final ResultSequence source;
        /**
         * Position of the current item, counted across both source and buffered items.
         */
        private int index;
        private SizeBinding sizeBinding;
        /**
         * Set once SizeBinding has drained the source; from then on items come from storedItems at
         * storedPos.
         */
        private boolean stored;
        private int storedPos;
        private ArrayList<Item> storedItems;
        
        public PredicateResult(XQueryContext xQueryContext, boolean b) {
            super(PredicateExpr.this.info, xQueryContext);
            // The flag passed to the source evaluation is raised when a position variable is bound
            // or the predicate is not typed as boolean.
            b = (b || PredicateExpr.this.positionVarSlot != -1);
            if (!b) {
                final AbstractFunction predicate = PredicateExpr.this.rhs;
                b = !predicate.getSignature().isBoolean();
            }
            // One instance is bound for every item, so the size computed on the first read is
            // reused for all later items.
            if (PredicateExpr.this.sizeVarSlot >= 0) {
                this.sizeBinding = new SizeBinding();
            }
            this.source = PredicateExpr.this.lhs.evaluate(xQueryContext, b);
            this.index = 0;
            this.stored = false;
        }
        
        /**
         * Releases the buffered items once iteration reaches the end.
         */
        private void finish() {
            if (this.stored) {
                this.storedItems.clear();
            }
        }
        
        @Override
        public Item nextItem() {
            Item item;
            boolean b;
            do {
                if (this.stored) {
                    Item item2;
                    if (this.storedPos < this.storedItems.size()) {
                        item2 = this.storedItems.get(this.storedPos ++);
                    }
                    else {
                        item2 = null;
                    }
                    item = item2;
                }
                else {
                    item = this.source.nextItem();
                }
                if (item == null) {
                    this.finish();
                    return null;
                }
                // Incremented before the bindings are set, so the position and size seen by the
                // predicate include the current item.
                ++this.index;
                XQueryContext pContext = context;
                if (PredicateExpr.this.itemVarSlot >= 0 || PredicateExpr.this.positionVarSlot >= 0 || PredicateExpr.this.sizeVarSlot >= 0) {
                    // Bindings go into a copy so that per-item values do not leak into the
                    // caller's context.
                    pContext = pContext.copyBindings();
                }
                if (PredicateExpr.this.itemVarSlot >= 0) {
                    final Value value = new SessionBoundValue(item);
                    pContext.setBinding(PredicateExpr.this.itemVarSlot, value);
                }
                if (PredicateExpr.this.positionVarSlot >= 0) {
                    final Value value2 = new LongValue(this.index);
                    pContext.setBinding(PredicateExpr.this.positionVarSlot, value2);
                }
                if (PredicateExpr.this.sizeVarSlot >= 0) {
                    pContext.setBinding(PredicateExpr.this.sizeVarSlot, this.sizeBinding);
                }
                final int countUpTo = PredicateExpr.this.rhs.evaluate(pContext, false).countUpTo(PredicateExpr.this.type);
                // Type 0 keeps the item when the predicate gives -1 or exactly its position; other
                // types keep items whose position does not exceed the count, so a count of 2 keeps
                // positions 1 and 2 and skips the rest.
                if (PredicateExpr.this.type == 0) {
                    b = (countUpTo != -1 && countUpTo != this.index);
                }
                else {
                    b = (countUpTo < this.index);
                }
            } while (b);
            return item;
        }
        
        @Override
        public int getProperties() {
            return this.source.getProperties();
        }
        
        private final class SizeBinding extends AbstractValue
        {
            /**
             * Holds the computed size, not the items.
             */
            private Item storedSequence;
            
            // Buffers the remaining source items so the sequence size is known.
            private void store() {
                if (PredicateResult.this.storedItems == null) {
                    PredicateResult.this.storedItems = new ArrayList<Item>();
                }
                PredicateResult.this.storedItems.clear();
                int n;
                Item item;
                // Counting starts at index, which already includes the current item: at index 2
                // with 3 items left, the size is 5.
                for (n = PredicateResult.this.index; (item = PredicateResult.this.source.nextItem()) != null; ++n) {
                    PredicateResult.this.storedItems.add(item);
                }
                this.storedSequence = new IntegerValue(n);
                // The read position is reset so that nextItem continues from the start of the
                // buffer.
                PredicateResult.this.storedPos = 0;
                PredicateResult.this.stored = true;
            }
            
            @Override
            public Item computeItem() {
                if (!PredicateResult.this.stored) {
                    this.store();
                }
                return this.storedSequence;
            }
            
            public Value bindSession(AbstractSession abstractSession) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
