package xDB_9_0_1;

import java.util.Enumeration;

/**
 * Enumeration over the operands of an {@link ObjectList}. Unlike a plain iterator it can be
 * rewound with {@link #reset()}, so an expression that keeps one can be evaluated repeatedly.
 */
public class OperandEnumeration implements Enumeration<Object> {

    private final ObjectList list;
    private int position;

    public OperandEnumeration(ObjectList list) {
        this.list = list;
        this.position = 0;
    }

    public boolean hasMoreElements() {
        return position < list.size();
    }

    public Object nextElement() {
        if (position >= list.size()) {
            throw new java.util.NoSuchElementException();
        }
        return list.get(position++);
    }

    /** Rewinds the enumeration to the first operand. */
    public void reset() {
        position = 0;
    }
}
