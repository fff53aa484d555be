package xDB_9_0_1;

/**
 * A persistent element of a singly linked list: it links to the next element and holds a value.
 */
public abstract class TreeElement<T> extends PersistentNode {

    public TreeElement(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The next element of the list, or null at its end.
     */
    public abstract TreeElement<T> getNext();

    public abstract void setNext(TreeElement<T> next);

    /**
     * The object this element holds.
     */
    public abstract T getValue();
}
