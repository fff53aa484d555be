/*
 * Holds one DOM location: either a URI with line and column numbers, or a related node that
 * setNode can later replace. Fields the chosen constructor does not set stay at -1 or null.
 */
package xDB_9_0_1;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * Implementation of a DOMLocator.
 *
 * Represents the location of a point is a DOM document.
 */


public class DOMLocatorImpl implements DOMLocator {
  private int lineNumber = -1;
  private int columnNumber = -1;
  private int offset = -1;
  private Node relatedNode;
  private String uri;

  public DOMLocatorImpl(String uri, int lineNumber, int columnNumber) {
    this.lineNumber = lineNumber;
    this.columnNumber = columnNumber;
    this.uri = uri;
  }

  public DOMLocatorImpl(Node node) {
    this.relatedNode = node;
  }

  public void setNode(Node node) {
    this.relatedNode = node;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public int getColumnNumber() {
    return columnNumber;
  }
  /**
   * No byte offset is tracked, so -1 is returned whichever constructor built the locator.
   */
  public int getByteOffset() {
    return -1;
  }

  public int getUtf16Offset() {
    return offset;
  }

  public Node getRelatedNode() {
    return relatedNode;
  }

  public String getUri() {
    return uri;
  }
}
