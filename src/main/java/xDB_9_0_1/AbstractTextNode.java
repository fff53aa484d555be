package xDB_9_0_1;

import org.w3c.dom.DOMException;
import org.w3c.dom.Text;

/**
 * A persistent text node. The storage classes keep the content (getContent, setContent) and the
 * flag that marks text that is not ignorable whitespace in element content (isWhitespace).
 */
public abstract class AbstractTextNode extends StoredNode implements Text {

    public AbstractTextNode(Page page, int slot) {
        super(page, slot);
    }

    /** The text of the node. */
    public abstract String getContent();

    public abstract void setContent(String value);

    /** A new text node of the same kind in the given document. */
    public abstract AbstractTextNode createTextNode(StoredDocument document, String value);

    /** True when the text is not whitespace in element content (the stored flag). */
    public abstract boolean isWhitespace();

    public abstract void setWhitespace(boolean v);

    /** Marks the text as whitespace in element content, or not. */
    public void setElementContentWhitespace(boolean v) {
        setWhitespace(!v);
    }

    public boolean isElementContentWhitespace() {
        return !isWhitespace();
    }

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return TEXT_NODE;
    }

    public String getNodeValue() {
        return getContent();
    }

    public void setNodeValue(String value) {
        setData(value);
    }

    public String getData() {
        return getContent();
    }

    public void setData(String data) {
        checkWritable();
        // the value of the element that holds the text changes with it
        StoredNode parent = getParentNode();
        getDocument().updateIndex(parent, false);
        setContent(data == null ? "" : data);
        getDocument().updateIndex(parent, true);
    }

    public int getLength() {
        return getContent().length();
    }

    private void checkRange(int offset, int count, int length) {
        if (offset < 0 || offset > length || count < 0) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset " + offset + " or count " + count + " out of range");
        }
    }

    public String substringData(int offset, int count) {
        String s = getContent();
        checkRange(offset, count, s.length());
        return s.substring(offset, Math.min(s.length(), offset + count));
    }

    public void appendData(String arg) {
        setData(getContent() + arg);
    }

    public void insertData(int offset, String arg) {
        String s = getContent();
        checkRange(offset, 0, s.length());
        setData(s.substring(0, offset) + arg + s.substring(offset));
    }

    public void deleteData(int offset, int count) {
        replaceData(offset, count, "");
    }

    public void replaceData(int offset, int count, String arg) {
        String s = getContent();
        checkRange(offset, count, s.length());
        setData(s.substring(0, offset) + arg + s.substring(Math.min(s.length(), offset + count)));
    }

    /** Keeps the text up to offset and puts the rest in a new node of the same kind after it. */
    public Text splitText(int offset) {
        String s = getContent();
        checkRange(offset, 0, s.length());
        AbstractTextNode tail = createTextNode(getDocument(), s.substring(offset));
        setData(s.substring(0, offset));
        StoredNode parent = getParentNode();
        if (parent != null) {
            parent.insertBefore(tail, getNextSibling());
        }
        return tail;
    }

    /** The text of this node and of the text nodes next to it. */
    public String getWholeText() {
        StoredNode first = this;
        while (first.getPreviousSibling() instanceof Text) {
            first = first.getPreviousSibling();
        }
        StringBuilder sb = new StringBuilder();
        for (StoredNode n = first; n instanceof Text; n = n.getNextSibling()) {
            sb.append(n.getNodeValue());
        }
        return sb.toString();
    }

    /** Replaces the text of this node and of the text nodes next to it with the content. */
    public Text replaceWholeText(String content) {
        StoredNode parent = getParentNode();
        if (parent != null) {
            for (StoredNode n = getPreviousSibling(); n instanceof Text; ) {
                StoredNode prev = n.getPreviousSibling();
                parent.removeChild(n);
                n = prev;
            }
            for (StoredNode n = getNextSibling(); n instanceof Text; ) {
                StoredNode next = n.getNextSibling();
                parent.removeChild(n);
                n = next;
            }
        }
        if (content == null || content.length() == 0) {
            if (parent != null) {
                parent.removeChild(this);
            }
            return null;
        }
        setData(content);
        return this;
    }

    public String getTextContent() {
        return getContent();
    }

    public String getStringValue() {
        return getContent();
    }
}
