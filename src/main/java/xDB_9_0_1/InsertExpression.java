package xDB_9_0_1;

import java.util.ArrayList;

public class InsertExpression extends BinaryExpression {
    private final short type;

    public InsertExpression(XQueryStackTraceElementImpl info, short type, AbstractFunction source, AbstractFunction target) {
        super(info, source, target);
        this.type = type;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        ResultSequence content = lhs.evaluate(context, ordered);
        ResultSequence anchorRes = rhs.evaluate(context, ordered);
        // The anchor must be exactly one node. checkType enforces NODE_ONE; computeItem reads on
        // to make sure that no second node follows before the anchor is dereferenced.
        anchorRes = anchorRes.checkType(info, "Target for insert expression", null, SequenceType.NODE_ONE, false);
        StoredNode anchor = anchorRes.computeItem().getNode();
        StoredDocument ownerDocument = anchor.getDocument();
        // Content nodes are built in the anchor's document (the anchor itself for a document) so
        // they can be attached beside or into it.
        ElementConstructor.ElementContentResult exprContentRes = new ElementConstructor.ElementContentResult(context, content, ownerDocument, true);
        ArrayList<StoredNode> nodes = new ArrayList<StoredNode>();
        for (StoredNode node = exprContentRes.nextItem(); node != null; node = exprContentRes.nextItem()) {
            nodes.add(node);
        }
        // The insert is only recorded as a pending modification on the context. The expression
        // itself yields an empty sequence.
        context.addModification(new Modifications.InsertModification(this.info, this.type, anchor, nodes), this.info);
        return new EmptyNodeIterator(this.info);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }
}
