package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Turns the content sequence of a node constructor into the nodes of the new node, in the
 * target document: adjacent atomic values become one text node with their values separated by
 * spaces, adjacent text is merged, empty text is dropped, a document node is replaced by its
 * children, and nodes of other documents (or all nodes, when always importing) are copied into
 * the target document.
 */
public class NodeNormalizer {

	private final XQueryStackTraceElementImpl info;

	private final ResultSequence content;

	private final StoredDocument document;

	private final boolean alwaysImport;

	/** Whether the nodes are the children of the target document itself. */
	private final boolean documentContent;

	private final boolean preserveTypes;

	/** Nodes taken from the content and not returned yet, such as the children of a document. */
	private final Deque<Node> pendingNodes = new ArrayDeque<Node>();

	/** An atomic item read ahead of the current text run. */
	private Item pendingAtomic;

	public NodeNormalizer(XQueryStackTraceElementImpl info, ResultSequence content, StoredDocument document, boolean alwaysImport,
			boolean documentContent, boolean preserveTypes) {
		this.info = info;
		this.content = content;
		this.document = document;
		this.alwaysImport = alwaysImport;
		this.documentContent = documentContent;
		this.preserveTypes = preserveTypes;
	}

	/**
	 * Whether the imported nodes keep their type annotations.
	 */
	public boolean isPreserveTypes() {
		return preserveTypes;
	}

	/**
	 * The next node of the content, or null at its end.
	 */
	public StoredNode getNode() {
		StringBuilder text = null;
		boolean lastAtomic = false;
		for (;;) {
			Node next = peekNode();
			if (next == null && pendingAtomic == null) {
				break;
			}
			if (pendingAtomic != null) {
				if (text == null) {
					text = new StringBuilder();
				}
				if (lastAtomic) {
					text.append(' ');
				}
				text.append(pendingAtomic.asString());
				pendingAtomic = null;
				lastAtomic = true;
				continue;
			}
			if (next.getNodeType() == Node.TEXT_NODE) {
				pendingNodes.removeFirst();
				if (text == null) {
					text = new StringBuilder();
				}
				text.append(next.getNodeValue());
				lastAtomic = false;
				continue;
			}
			if (text != null && text.length() > 0) {
				// the node is returned by the next call
				break;
			}
			text = null;
			pendingNodes.removeFirst();
			return importNode(next);
		}
		if (text != null && text.length() > 0) {
			return (StoredNode) ((Document) document).createTextNode(text.toString());
		}
		return null;
	}

	/**
	 * Fills the target document with the content and returns the document.
	 */
	public Item normalize() {
		StoredNode node;
		while ((node = getNode()) != null) {
			if (((Node) node).getNodeType() == Node.ATTRIBUTE_NODE) {
				throw new MinetraXQueryTypeException(info, "XPTY0004", "An attribute node cannot be the content of a document");
			}
			((Document) document).appendChild((Node) node);
		}
		return (Item) document;
	}

	/**
	 * The next content node, reading the content as needed; an atomic value read instead is kept
	 * in pendingAtomic and null returned.
	 */
	private Node peekNode() {
		while (pendingNodes.isEmpty()) {
			Item item = content.nextItem();
			if (item == null) {
				return null;
			}
			if (!item.isNode()) {
				pendingAtomic = item;
				return null;
			}
			Node node = (Node) item.getNode();
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					pendingNodes.addLast(child);
				}
			} else {
				pendingNodes.addLast(node);
			}
		}
		return pendingNodes.peekFirst();
	}

	private StoredNode importNode(Node node) {
		if (documentContent && node.getNodeType() == Node.ATTRIBUTE_NODE) {
			throw new MinetraXQueryTypeException(info, "XPTY0004", "An attribute node cannot be the content of a document");
		}
		if (alwaysImport || node.getOwnerDocument() != document) {
			return (StoredNode) ((Document) document).importNode(node, true);
		}
		return (StoredNode) node;
	}
}
