package xDB_9_0_1;

/**
 * The attribute node that AttributeNode's factories create. The record and all of its fields are
 * handled by AttributeNode; this class adds the DOM and XPath views of the owner element, the
 * value and the attribute's type.
 */
public class AttributeNode2 extends AttributeNode {

    public AttributeNode2(Page page, int slot) {
        super(page, slot);
    }
}
