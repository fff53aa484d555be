/*
 * Implements fn:lang. It walks up from the node in the second argument through its ancestors; for
 * an attribute, the walk goes through its owner element. The walk stops at a document node or
 * null. The nearest element that carries xml:lang decides the result. A null first argument is
 * compared as the empty string.
 */
package xDB_9_0_1;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * fn:lang
 */
public class FnLang extends FunctionCallExpr {
	/** the static argument types */
	private static final SequenceType[] argumentTypes = new SequenceType[] {
		SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
		SequenceType.ITEM_ONE
	};

	/**
	 * @return <code>true</code> if <code>nargs == 2</code>
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		String lang = args[0] != null ? args[0].asString() : "";
		
		// get the context node
		for (Node node = args[1].getNode(); node != null && node.getNodeType() != Node.DOCUMENT_NODE;
				node = node instanceof StoredAttribute ? ((StoredAttribute) node).getOwnerNode() : node.getParentNode()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Attr attr = ((Element) node).getAttributeNode("xml:lang");
				// Once an xml:lang attribute is found, every branch returns, so attributes on
				// outer ancestors are never consulted.
				if (attr != null) {
					String attrValue = attr.getValue();
					if (attrValue.equalsIgnoreCase(lang)) {
						return BooleanValue.of(true);
					} else {
						// A leading run of whole subtags is compared, case-insensitively: xml:lang
						// "en-US" matches "en".
						int hyphen = lang.length();
						// This is a prefix check only when the next character is a hyphen. With
						// lang "en", hyphen is 2: "english" fails because charAt(2) is 'g', and
						// "e" fails the length test.
						if (attrValue.length() > hyphen && attrValue.charAt(hyphen) == '-') {
							attrValue = attrValue.substring(0, hyphen);
							if (attrValue.equalsIgnoreCase(lang)) {
								return BooleanValue.of(true);
							}
						}
						return BooleanValue.of(false);
					}
				}
			}
		}
		
		// Reached when no element up to the document node, or to a null parent, has xml:lang.
		return BooleanValue.of(false);
	}

	@Override
	public boolean acceptsNullArgs() {
		return false;
	}
	
	public SequenceType getSignature() {
    return SequenceType.ofSchemaType((short) 301);
  }

  @Override
  public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}
}
