package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.dom.xlink.interfaces.MinetraResourceIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** This class is used to expand links in a document. A target document as well
  * as a source document must be provided.
  */

public class LinkExpander {

	/**
	 * A pending link pairs the link element in the source with its copy in the result document,
	 * into which content gets copied.
	 */
	abstract class Link {
		private Element origin;
		private Element target;

		public Link(Element origin, Element target) {
			this.origin = origin;
			this.target = target;
		}

		public Element getOrigin() {
			return origin;
		}

		public Element getTarget() {
			return target;
		}

		// Implemented by the concrete link types.
		public abstract void expand();
		public abstract Element findCopy(Element from);

		/**
		 * The destination is recorded for unwrapping before copying. A resource end is copied as a
		 * subtree; any other end is resolved through its href, and each resolved node is copied.
		 * Null entries are reported and skipped.
		 */
		public void expandTo(Element from, Element to) {
			Element copyFrom = findCopy(from);
			addCopiedNode(copyFrom);
			if (linkTypeCode(to) == ELEMENT_RESOURCE) {
				copyTree(to, copyFrom);
			} else {
				Iterator<? extends MinetraLocationIf> i = resolveResources(to);
				while (i.hasNext()) {
					MinetraLocationIf location = i.next();
					if (location instanceof Node)
						copyTree((Node) location, copyFrom);
					else
						reportError(DOMError.SEVERITY_ERROR, "only nodes can be extended", null, to);
				}
			}
		}
	}

	/**
	 * The link element serves as both start and end, so its referenced resources are copied into
	 * the link's own copy.
	 */
	class SimpleLink extends Link {
		public SimpleLink(Element origin, Element target) {
			super(origin, target);
		}

		@Override
		public void expand() {
			Element origin = getOrigin();
			expandTo(origin, origin);
		}

		@Override
		public Element findCopy(Element from) {
			return getTarget();
		}
	}

	class ExtendedLink extends Link {
		public ExtendedLink(Element origin, Element target) {
			super(origin, target);
		}

		@Override
		public void expand() {
			// Only arcs whose show value is embed are expanded. Each resource-type starting
			// element receives copies of all of the arc's ending resources.
			MinetraExtendedLinkIf extendedLink = (MinetraExtendedLinkIf) getOrigin();
			Iterator<? extends MinetraArcIf> arcs = extendedLink.getArcs();

			while (arcs.hasNext()) {
				MinetraArcIf arc = arcs.next();
				if (isEmbed(arc)) {
					Iterator<ElementNode> froms = ((ElementNode)arc).getStartingResources();
					while (froms.hasNext()) {
						ElementNode from = froms.next();
						if (linkTypeCode(from) == ELEMENT_RESOURCE) {
							Iterator<ElementNode> tos = ((ElementNode)arc).getEndingResources();
							while (tos.hasNext()) {
								ElementNode to = tos.next();
								expandTo(from, to);
							}
						}
					}
				}
			}
		}

		@Override
		public Element findCopy(Element from) {
			MinetraResourceIf resource = (MinetraResourceIf) from;
			// Searches the copied extended link for the first element with the same namespace,
			// local name and label as from. Returns null if none matches.
			MinetraTreeWalkerIf walker = ((ElementNode) getTarget()).createElementWalker(from.getNamespaceURI(), from.getLocalName());
			Element elem = null;

			while ( (elem = (Element) walker.nextNode()) != null) {
				if (resource.getLabel().equals(((ElementNode) elem).getLabel())) {
					return elem;
				}
			}

			return null;
		}
	}

	/**
	 * linkTypeCode returns -1 for elements that are not links.
	 */
	private final static int ELEMENT_SIMPLE		= 0;
	private final static int ELEMENT_EXTENDED	= 1;
	private final static int ELEMENT_LOCATOR	= 2;
	private final static int ELEMENT_RESOURCE	= 3;
	private final static int ELEMENT_ARC		= 4;

	// The source document
	private Document sourceDocument;
	// The target document
	private Document resultDocument;
	// An array with links to be expanded.
	private Vector<Link> links;
	// A list of copied nodes, used to unwrap all these nodes.
	private Vector<Node> copiedNodes;
	// The expander strategy (replace or embed in an element).
	private boolean replace;
	// The deep of the expansions.
	private boolean deep;
	// An error handler.
	private DOMErrorHandler errorHandler;

	/** Constructor Creates a new LinkExpander.
	  *
	  * @param document 		The document to find links.
	  * @param resultDocument	The target document.
	  * @param deep			If true, the links in the copied elements will be expanded.
	  * @param replace			If true, the link elements are replaced by their copied content.
	  * @param errorHandler		An error handler.
	  */
	public LinkExpander(Document document, Document resultDocument, boolean deep, boolean replace, DOMErrorHandler errorHandler) {
		this.sourceDocument = document;
		this.resultDocument = resultDocument;
		this.replace = replace;
		this.deep = deep;
		this.errorHandler = errorHandler;
	}

	public void expand() {
		// Both documents must be StoredDocument instances. Otherwise assertion 2901 fails.
		Assert.isTrue(sourceDocument instanceof StoredDocument, 2901);
        Assert.isTrue(resultDocument instanceof StoredDocument, 2901);

		// Remove the current document element (if there is one)
		Element docElem = resultDocument.getDocumentElement();
		// Any existing root is removed so the copied source root becomes the only document
		// element.
		if (docElem != null) {
			resultDocument.removeChild(resultDocument.getDocumentElement());
		}

		// Copying also collects every link found in the source into links.
		copyTree(sourceDocument.getDocumentElement(), resultDocument);

		if (links != null) {
			// Links found in the source are always expanded. Links found inside copied content are
			// added to the end of the list and expanded only when deep is set. Example: 2 source
			// links whose expansion adds 1 more gives 3 expansions when deep, 2 otherwise.
			int firstDocLinks = links.size();
			while ( (deep && links.size() > 0) || firstDocLinks > 0) {
				Link link = links.firstElement();
				link.expand();
				links.remove(link);
				firstDocLinks--;
			}
		}

        // Unwrapping waits until all expansion is done, so links copied inside other expansions
        // are also replaced by their content.
        if (replace)
			unwrapCopiedNodes();
	}

	/** Copies the tree from the source to the result.
	  * Links found in the copied elements are collected for expansion.
	  *
	  * @param source		The start copying.
	  * @param target		The target.
	  */
	private void copyTree(Node source, Node target) {
		// A document node cannot be appended inside the result. It is reported and skipped, and
		// copying continues.
		if (source instanceof Document) {
			reportError(DOMError.SEVERITY_ERROR, "cannot expand a document node into the resulting document", null, source);
		} else {
			// Copy the source, place it in target
			Node copy = resultDocument.importNode(source, false);
			target.appendChild(copy);

			// Links are registered before their children are copied, which keeps the list in
			// document order.
			processNode(source, copy);

			// Recursion
			for (Node sourceChild = source.getFirstChild(); sourceChild != null; sourceChild = sourceChild.getNextSibling()) {
				copyTree(sourceChild, copy);
			}
		}
	}

	/**
	  * Returns true if the elements are effectively expanded somewhere higher up the tree of links.
	  * In other words, if it's recursive.
	  */
	private boolean isRoundTrip(Element source, Element target) {
		// Only needed when deep is set. A pending link with the same origin whose target is an
		// ancestor of this copy would otherwise expand without end.
		if (deep && links != null) {
			Iterator<Link> i = links.iterator();
			while (i.hasNext()) {
				Link link = i.next();
				if (link.getOrigin().equals(source)) {
					if ( ((ElementNode)target).hasAncestor(link.getTarget()) ) {
						return true;
					}
				}
			}
		}
 		return false;
	}

	/**
	  * Processes a single node, and determine it's functioning.
	  */
	private void processNode(Node source, Node target) {
		if (source instanceof Element) {
			Element elem = (Element)source;

			int linkType = linkTypeCode(elem);
			if (linkType != -1) {
				if (isRoundTrip(elem, (Element)target)) {
					String message = "round trip error link \"" + elem.getNodeName() + "\"";
					MinetraException e = new MinetraException(2902, message);
					reportError(DOMError.SEVERITY_FATAL_ERROR, message, e, elem);
					// A round trip is reported as fatal and then thrown, which aborts the whole
					// expansion.
					throw e;
				}
			}

			if (linkType == ELEMENT_SIMPLE)
				addSimpleLink(elem, target);
			else if (linkType == ELEMENT_EXTENDED)
				addExtendedLink(elem, target);
		}
	}

	/**
	  * Resolves the resources to be copied.
	  */
	private Iterator<? extends MinetraLocationIf> resolveResources(Element source) {
		// The href is read outside the try so it can appear in the error message.
		String uri = ((ElementNode)source).getHRef();
		try {
			return ((ElementNode)source).getReferencedResources();
		} catch (Exception e) {
			reportError(DOMError.SEVERITY_ERROR, "error resolving uri \"" + uri + "\"", e, source);
			// A failed resolution yields no resources, so this link copies nothing and expansion
			// goes on.
			return Collections.<MinetraLocationIf>emptySet().iterator();
		}
	}

	/**
	  * Adds a simple link.
	  */
	private void addSimpleLink(Element source, Node target) {
		getLinks().addElement(new SimpleLink(source, (Element)target));
	}

	/**
	  * Adds an extended link.
	  */
	private void addExtendedLink(Element source, Node target) {
		getLinks().addElement(new ExtendedLink(source, (Element)target));
	}

	/**
	  * Reports an error.
	  */
	private void reportError(short severity, String message, Exception e, Node node) {
		// Without a handler, errors are dropped silently. Round trips still throw.
		if (errorHandler != null) {
			DOMLocatorImpl locator = new DOMLocatorImpl(node);
			DOMError error = new DomErrorImpl(severity, message, null, e, null, locator);
			errorHandler.handleError(error);
		}
	}

	/**
	  * Add a copied node. For wrapping and/or embeddings.
	  */
	private void addCopiedNode(Node node) {
		// Copied nodes are tracked only in replace mode, since only that mode unwraps them.
		if (replace)
			getCopiedNodes().add(node);
	}

	/**
	  * Get the link collection. If this hasn't been initialized, the list is created.
	  */
	private Vector<Link> getLinks() {
		if (links == null)
			links = new Vector<Link>();
		return links;
	}

	/**
	  * Get the list of copied nodes. If this hasn't been initialized, the list is created.
	  */
	private Vector<Node> getCopiedNodes() {
		if (copiedNodes == null)
			copiedNodes = new Vector<Node>();
		return copiedNodes;
	}

	/**
	  * Get the type of the link element.
	  */
	private int linkTypeCode(Element elem) {
		String linkType = ((ElementNode)elem).getLinkType();

		if (linkType.equals("simple"))
			return ELEMENT_SIMPLE;
		if (linkType.equals("extended"))
			return ELEMENT_EXTENDED;
		if (linkType.equals("resource"))
			return ELEMENT_RESOURCE;
		if (linkType.equals("arc"))
			return ELEMENT_ARC;
		if (linkType.equals("locator"))
			return ELEMENT_LOCATOR;
		return -1;
	}

	/**
	  * Determine if the show value of the element is embed.
	  *
	  * @param elem			The element to check.
	  */
	private boolean isEmbed(Element elem) {
		return ((ElementNode)elem).getShow().equals("embed");
	}

	/**
	  * Unwrap the copied nodes.
	  */
	private void unwrapCopiedNodes() {
		Iterator<Node> i = getCopiedNodes().iterator();
		while (i.hasNext()) {
			Node copyLink = i.next();
			Node copyParent = copyLink.getParentNode();

			if (copyParent != null) {
				// The next sibling is saved before removal so the children land where the link
				// element stood. A null sibling makes insertBefore append at the end.
				Node nextNode = copyLink.getNextSibling();

				copyParent.removeChild(copyLink);

				// The first child is re-read on each pass because insertBefore moves it out of
				// copyLink.
				for (Node child = copyLink.getFirstChild(); child != null; child = copyLink.getFirstChild()) {
					copyParent.insertBefore(child, nextNode);
				}
			}
		}
	}
}
