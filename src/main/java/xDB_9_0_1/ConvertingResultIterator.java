/*
 * Turns an arbitrary iterator of Java objects, supplied by a subclass through getSequence, into
 * XQuery items. Null objects are skipped. Each object is converted through
 * AtomicValue.fromJavaObject, then the convert hook, and a type error is raised if both return
 * null. Every converted item is kept in a buffer, so getLibraryIterator can replay them. When an
 * item is a LibraryNode, nextItem yields that node's descendants through a DescendantIterator
 * rather than the node itself.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class ConvertingResultIterator extends ResultSequence {

    public ConvertingResultIterator(XQueryStackTraceElementImpl info, XQueryContext context, String messageFormat, Object... formatArgs) {
        super(info, context);
        this.messageFormat = messageFormat;
        this.formatArgs = formatArgs;
    }
    private final String messageFormat;
    private final Object[] formatArgs;

    public abstract Iterator<?> getSequence();

    @Override
    public Item nextItem() {
        Item value = null;

        if (current != null) {
            value = nextFromCurrent();
            if (value != null) {
                return value;
            }
        }

        // A library node whose descendant walk is empty makes the loop move on to the next source
        // item instead of returning null.
        do {
            value = nextBuffered();
            if (value == null) {
                value = fetchNext();
                // position advances on each fetch, even when the source is empty, which keeps it
                // in step with the buffer index that nextBuffered reads.
                position++;
            }
            if (!(value instanceof LibraryNode)) {
                return value;
            }
            current = new DescendantIterator(getInfo(), context, (LibraryNode)value);
            value = nextFromCurrent();
        }
        while (value == null);

        return value;
    }

    private Item nextBuffered() {
        if (position < buffer.size()) {
            return buffer.get(position++);
        }
        return null;
    }

    private Item fetchNext() {
        Object o = nextNonNullItem();
        if (o == null) {
            return null;
        }

        Item value = AtomicValue.fromJavaObject(o, context);
        if (value == null) {
            value = convert(o);
        }

        if (value == null) {
            // {0} is the class name of the rejected object, followed by the format arguments
            Object[] args = new Object[formatArgs.length + 1];
            args[0] = o.getClass().getName();
            System.arraycopy(formatArgs, 0, args, 1, formatArgs.length);
            throw new MinetraXQueryTypeException(getInfo(), null, MessageFormat.format(messageFormat, args));
        }

        // Buffered items are the converted values themselves; library nodes are stored unexpanded.
        buffer.add(value);
        return value;
    }

    private Item nextFromCurrent() {
        Item value = current.nextItem();
        if (value == null) {
            current = null;
        }
        return value;
    }

    private Object nextNonNullItem() {
        // getSequence is called on every step, so subclasses must return the same live iterator
        // each time rather than a fresh one.
        while (getSequence().hasNext()) {
            Object o = getSequence().next();
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * Subclasses may override this to accept extra object types; returning null makes fetchNext
     * throw.
     */
    public Item convert(Object o) {
        return null;
    }

    @Override
    public Iterator<Item> getLibraryIterator() {
        // Drains the rest of the source into the buffer and returns all of it, including items
        // that nextItem has already produced.
        while (getSequence().hasNext()) {
            fetchNext();
        }
        return buffer.iterator();
    }

    private final ArrayList<Item> buffer = new ArrayList<Item>();

    private DescendantIterator current;
    private int position;
}
