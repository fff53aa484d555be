/*
 * Label node whose withDocument creates a label with the same label value for the given document.
 */
package xDB_9_0_1;

public class SlotNode extends LabelNode {

    public SlotNode(Page page, int relPos) {
        super(page, relPos);
    }

    public SlotNode withDocument (LibraryNode doc) {
        return createLabel(doc, getLabel());
    }
}
