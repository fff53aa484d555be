/*
 * Text node stored in a page slot; the factories build one through newNode from a string,
 * createTextFromChars first copying the first len chars of the array, while createTextNode
 * delegates to the target document.
 */
package xDB_9_0_1;

public class TextNode extends TextContentNode {
    public TextNode(final Page page, final int slot) {
        super(page, slot);
    }

    public static TextNode createText(final StoredDocument document, final String content) {
        return newNode(document, 1, true, content);
    }

    public static TextNode createTextFromChars(final StoredDocument document, final char[] content, final int len) {
        return createText(document, new String(content, 0, len));
    }

    @Override
    public AbstractTextNode createTextNode(final StoredDocument document, final String value) {
        return document.createTextNode(value);
    }
}
