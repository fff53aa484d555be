package xDB_9_0_1;

/**
 * An object that carries a list of labels (see LabelList). The list elements are allocated beside
 * the container's head library child; the container keeps the first element.
 */
public interface LabelledContainer {

    /**
     * The library child beside which the label elements are stored.
     */
    LibraryNode getHeadLibraryChild();

    /**
     * The first element of the label list, or null when there are no labels.
     */
    TreeElement<SlotNode> getLabelHead();

    void setLabelHead(Reference head);
}
