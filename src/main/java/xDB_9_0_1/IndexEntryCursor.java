package xDB_9_0_1;

import java.util.NoSuchElementException;

/**
 * Reads the values stored under one index key as a posting list. Each value is the node id
 * (8 bytes), followed by the position of the occurrence (2 bytes) when the index stores
 * positions, and by the encoded text length (1 byte) when it stores text lengths; consecutive
 * values of one node id give the positions of that node one after the other.
 * <p>
 * Subclasses move from value to value in advance, handing each value to set.
 */
public abstract class IndexEntryCursor implements SizedText
{
    private byte[] data;
    private int offset;
    private int length;

    /**
     * A value has been set that nextId has not returned yet.
     */
    private boolean pending;

    /**
     * The value set last belongs to the node id returned last, and its position is unread.
     */
    private boolean positionPending;

    private long currentId = -1;

    /**
     * Moves to the next value and hands it to set; false when no value is left.
     */
    public abstract boolean advance();

    /**
     * An independent cursor over the same values, from the current value on.
     */
    public abstract SizedText copy();

    /**
     * Makes the given bytes the current value.
     */
    public final void set(final byte[] data, final int offset, final int length)
    {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    private long valueId()
    {
        return Page.readLong(data, offset);
    }

    private boolean valueHasPosition()
    {
        return length == 10 || length == 11;
    }

    @Override
    public boolean hasNext()
    {
        while (!pending)
        {
            if (!advance())
            {
                return false;
            }
            // further positions of the node returned last are not a new id
            if (valueId() != currentId)
            {
                pending = true;
            }
        }
        return true;
    }

    @Override
    public long nextId()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        pending = false;
        currentId = valueId();
        positionPending = valueHasPosition();
        return currentId;
    }

    @Override
    public boolean hasNextPosition()
    {
        return positionPending;
    }

    /**
     * The position of the current value; the following value becomes current when it belongs to
     * the same node id.
     */
    @Override
    public int nextPosition()
    {
        if (!positionPending)
        {
            throw new NoSuchElementException();
        }
        final int position = Page.readShort(data, offset + 8);
        positionPending = false;
        if (advance())
        {
            if (valueId() == currentId)
            {
                positionPending = valueHasPosition();
            }
            else
            {
                pending = true;
            }
        }
        return position;
    }

    /**
     * The text length stored with the current value; 0 when the index stores none.
     */
    @Override
    public int getTextLength()
    {
        switch (length)
        {
            case 9:
                return KeyCodec.decodeTextLength(Page.readByte(data, offset + 8));
            case 11:
                return KeyCodec.decodeTextLength(Page.readByte(data, offset + 10));
            default:
                return 0;
        }
    }

    /**
     * The number of node ids from the current one on, counted on a copy.
     */
    @Override
    public int getSize()
    {
        final SizedText counter = copy();
        int size = 0;
        while (counter.hasNext())
        {
            counter.nextId();
            ++size;
        }
        return size;
    }
}
