package xDB_9_0_1;

import org.w3c.dom.Comment;

/**
 * A comment of a stored document. Its text is held as the character data of any text node; only
 * its name and type differ.
 */
public class CommentNode extends TextContentNode
    implements Comment {
    public CommentNode(Page page, int slot) {
        super(page, slot);
    }

    public String getNodeName() {
        return "#comment";
    }

    public short getNodeType() {
        return COMMENT_NODE;
    }

    @Override
    public AbstractTextNode createTextNode(StoredDocument document, String value) {
        return document.createComment(value);
    }
}
