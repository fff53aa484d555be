package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Constructs a document, by converting the computed content into result freezed nodes and adding
 * those to a document.
 * 
 */
public class DocumentConstructor extends AxisExpression {
    
    /**
     * Instantiates a DocumentConstructor.
     * 
     * @param info the source information needed for generating correct error messages.
     * @param expression the expression computing the content of the document.
     */
    public DocumentConstructor(XQueryStackTraceElementImpl info, AbstractFunction expression) {
        super(info, expression);
    }

   @Override
    public ResultSequence evaluate(XQueryContext context, boolean createFreshNodes) {
        // Each evaluation returns a fresh result, and the document is built only when its single
        // item is computed.
        return new DocumentConstructorResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ofNodeType(Node.DOCUMENT_NODE, (short) 0);
    }

    
   private class DocumentConstructorResult extends SingleItemSequence {

       public DocumentConstructorResult(XQueryContext context) {
           super(DocumentConstructor.this.info, context);
       }


       @Override
       public Item computeItem() {
           // create a temporary document to hold this freezed content
           StoredDocument doc = context.getSession().createTemporaryDocument();
           // The document URI is set only when the context has a base URI.
           if (context.getBaseURI()!=null) {
               doc.setDocumentURI(context.getBaseURI());
           }
           // Content is evaluated after the document exists, because the normalizer adds the
           // frozen nodes to that document.
           ResultSequence content = DocumentConstructor.this.operand.evaluate(context, true);           
           NodeNormalizer normalizer = new NodeNormalizer(DocumentConstructor.this.info, content, doc, true, true, this.context.isTracing());
           return normalizer.normalize();
       }
   }

}
