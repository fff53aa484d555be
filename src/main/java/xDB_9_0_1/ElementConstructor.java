/*
 * Evaluates an XQuery element constructor into a single new element. Evaluation returns a one-item
 * sequence, and its item is built in four steps. The name expression is evaluated and the element
 * is created in the document supplied by the context. The constructor scope's namespace
 * declarations are then copied onto it as xmlns attributes. Finally each normalized content node
 * is added either as an attribute or as a child.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Element constructor expression.
 */
public class ElementConstructor extends ConstructorExpr {
	public ElementConstructor(XQueryStackTraceElementImpl info, NamespaceBindings.Scope scope, AbstractFunction qNameExpr, AbstractFunction contentExpr, QName clarkName) {
		super(info, qNameExpr, contentExpr, scope, clarkName);
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		// The ordered flag is not used here; the content expression is always evaluated with
		// ordered set to true when the item is built.
		return new ElementResult(context);
	}
	
	@Override
	public SequenceType getSignature() {
		return SequenceType.ofNodeType((short) 1, (short) 0);
	}

	public static XQueryStackTraceElementImpl getInfo(ElementConstructor expr) {
		return expr.info;
	}
	
	public static AbstractFunction getContentExpr(ElementConstructor expr) {
		return expr.contentExpr;
	}
	
	public static XQueryStackTraceElementImpl getErrorInfo(ElementConstructor expr) {
		return expr.info;
	}
	
	/**
	 * Wraps a content sequence so that each item is passed through a NodeNormalizer tied to the
	 * target document; getCount still reports the size of the wrapped source sequence.
	 */
	public static class ElementContentResult extends ResultSequence {
		private final ResultSequence source;
		private final NodeNormalizer normalizer;
		
		public ElementContentResult(XQueryContext context, ResultSequence inner, StoredDocument creationDoc, boolean alwaysImport) {
			super(inner.getInfo(), context);
			source = inner;
			normalizer = new NodeNormalizer(inner.getInfo(), inner, creationDoc, alwaysImport, false, context.isTracing());
		}

		@Override
		public StoredNode nextItem() {
			return normalizer.getNode();
		}
		
		@Override
		public long getCount() {
			return source.getCount();
		}

		public boolean isNodeSequence() {
			return true;
		}
	}
	
	private class ElementResult extends SingleItemSequence {
		public ElementResult(XQueryContext context) {
			super(ElementConstructor.getInfo(ElementConstructor.this), context);
		}

		@Override
		public Item computeItem() {
			QNameValue qname = evaluateQName(context, true);
			StoredDocument document = context.getCollationResolver();
			ElementNode element = document.createElementNS(qname.getURI(), qname.getQName());
			// The namespace declaration attributes of the constructor are kept on the element.
			for (java.util.Map.Entry<String, String> decl : scope.getDeclarations().entrySet()) {
				// An empty prefix maps to xmlns and any other prefix to xmlns:prefix; for example
				// declarations {"" to u1, p to u2} give xmlns="u1" and xmlns:p="u2".
				element.setAttributeNS("http://www.w3.org/2000/xmlns/",
						decl.getKey().isEmpty() ? "xmlns" : "xmlns:" + decl.getKey(), decl.getValue());
			}
			ElementContentResult contentRes =  new ElementContentResult(context, getContentExpr(ElementConstructor.this).evaluate(context, true), document, false);

			// The normalizer signals the end of content with null. Attribute nodes go to
			// addAttribute, text nodes to appendChild with true, and every other node to
			// appendChild with false.
			for (StoredNode newNode; (newNode = contentRes.nextItem()) != null;) {
				switch (newNode.getNodeType()) {
					case Node.ATTRIBUTE_NODE: {
						// A second attribute with the same namespace URI and local name raises
						// XQDY0025 instead of replacing the first.
						if (element.hasAttributeNS(newNode.getNamespaceURI(), newNode.getLocalName())) {
							throw new MinetraXQueryErrorException(getErrorInfo(ElementConstructor.this), "XQDY0025", "duplicate attribute in element constructor: {" + newNode.getNamespaceURI() + "}" + newNode.getNodeName());
						}
						element.addAttribute((StoredAttribute) newNode);
						break;
					}

					case Node.TEXT_NODE: {
						element.appendChild(newNode, true);
						break;
					}

					default: {
						element.appendChild(newNode, false);
						break;
					}
				}
			}
			return element;
		}

		public boolean isNodeSequence() {
			return true;
		}
	}
}
