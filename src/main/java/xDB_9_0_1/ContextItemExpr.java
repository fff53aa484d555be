/*
 * Evaluates the context item: it reads the document context from the query context and fails with
 * XPDY0002 when none is set. A LibraryNode is not returned as itself; its descendants are streamed
 * through a DescendantIterator. Any other node comes back as a one-item sequence.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ContextItemExpr extends AbstractFunction
{
    public ContextItemExpr(XQueryStackTraceElementImpl info) {
        super(info);
    }
    
    @Override
    public ResultSequence evaluate(XQueryContext xQueryContext, boolean b) {
        StoredNode documentContext = xQueryContext.getDocumentContext();
        if (documentContext == null) {
            throw new MinetraXQueryErrorException(this.info, "XPDY0002", "Context item undefined");
        }
        if (documentContext instanceof LibraryNode) {
            return new DescendantIterator(this.info, xQueryContext, (LibraryNode)documentContext);
        }
        return ResultFactory.singleton(this.info, documentContext);
    }
    
    @Override
    public SequenceType getSignature() {
        return SequenceType.ofNodeTypeAndSchemaType((short)502, null, (short)0, (short)1);
    }
}
