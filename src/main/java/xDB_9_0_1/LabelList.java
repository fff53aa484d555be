package xDB_9_0_1;

/**
 * The labels attached to a container.
 * 
 */
public final class LabelList extends LinkedObjectList<SlotNode> {
    private final LabelledContainer container;

    /**
     * Constructs a new LabelList attached to the container.
     */
    public LabelList(LabelledContainer container) {
        this.container = container;
    }

    /**
     * Adds a Label to the container.
     */
    public void addLabel(SlotNode label) {
        // The element is allocated under the container's head library child. Adding at the front
        // puts the newest label first.
        Reference vlnode = ReferenceNode.allocate(container.getHeadLibraryChild());
        vlnode.setValue(label);
        addFirst(vlnode);
    }

    @Override
    public TreeElement<SlotNode> head() {
        return container.getLabelHead();
    }

    @Override
    public void setHead(TreeElement<SlotNode> node) {
        container.setLabelHead((Reference) node);
    }

    @Override
    public void delete(SlotNode o) {
        // The label itself is deallocated only if it was found. removeElement frees just the list
        // element.
        if (removeElement(o)) {
            o.deallocate();
        }
    }
}
