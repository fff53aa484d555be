package xDB_9_0_1;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Iterates the keys of a B-tree range in order, a batch at a time.
 * <p>
 * A scan of a remote tree keeps the end of the range and the direction on the client: the server
 * sends batches of keys from the start of the range on (see writeTo), and the client asks for the
 * next batch with the last key it received (see writeState and readFrom), stopping at the end
 * bound itself. A scan of a local tree is made by the tree, which hands its keys to the iterator
 * in fetchBatch.
 */
public class BTreeIterator
{
    /**
     * Number of keys the server sends in one batch.
     */
    protected static final int BATCH_SIZE = 64;

    /**
     * The session of a remote scan; null for a local one.
     */
    private final RemoteSession session;

    /**
     * The tree of a local scan; null for a remote one.
     */
    private final AbstractBTree tree;

    private final long rootPage;
    private final byte[] endKey;
    private final boolean endPrefix;
    private final boolean endExclusive;
    private final boolean descending;

    private final ArrayDeque<byte[]> keys = new ArrayDeque<byte[]>();

    /**
     * No batch follows the keys buffered.
     */
    private boolean exhausted;

    /**
     * The end bound has been passed.
     */
    private boolean ended;

    /**
     * The key returned last, from which the next batch continues.
     */
    private byte[] lastKey;

    /**
     * A scan of the remote tree with the given root; the keys come in by readBatch.
     */
    public BTreeIterator(final RemoteSession session, final long rootPage, final byte[] endKey,
                         final boolean endPrefix, final boolean endExclusive, final boolean descending)
    {
        this.session = session;
        this.tree = null;
        this.rootPage = rootPage;
        this.endKey = endKey;
        this.endPrefix = endPrefix;
        this.endExclusive = endExclusive;
        this.descending = descending;
    }

    /**
     * A scan of a local tree; the tree applies the end bound and supplies the keys through
     * fetchBatch.
     */
    protected BTreeIterator(final AbstractBTree tree, final long rootPage, final boolean descending)
    {
        this.session = null;
        this.tree = tree;
        this.rootPage = rootPage;
        this.endKey = null;
        this.endPrefix = false;
        this.endExclusive = false;
        this.descending = descending;
    }

    public final long getRootPage()
    {
        return rootPage;
    }

    public final boolean isDescending()
    {
        return descending;
    }

    /**
     * Buffers the next keys of the scan, or marks the scan exhausted. A remote scan asks the
     * server; a local scan's tree overrides this to read its pages.
     */
    protected void fetchBatch()
    {
        if (session == null)
        {
            exhausted = true;
            return;
        }
        session.nextIteratorBatch(this);
    }

    /**
     * For local scans: adds a key to the batch being filled.
     */
    protected final void addKey(final byte[] key)
    {
        keys.addLast(key);
    }

    /**
     * For local scans: no key follows those added.
     */
    protected final void setExhausted()
    {
        exhausted = true;
    }

    /**
     * Whether key lies beyond the end bound of the range.
     */
    private boolean beyondEnd(final byte[] key)
    {
        if (endKey == null)
        {
            return false;
        }
        int c;
        if (endPrefix && key.length >= endKey.length
                && KeyCodec.compareBytes(key, 0, endKey.length, endKey, 0, endKey.length) == 0)
        {
            c = 0;
        }
        else
        {
            c = KeyCodec.compareKeys(key, endKey);
        }
        if (descending)
        {
            c = -c;
        }
        return c > 0 || (c == 0 && endExclusive);
    }

    public boolean hasNext()
    {
        if (ended)
        {
            return false;
        }
        while (keys.isEmpty())
        {
            if (exhausted)
            {
                return false;
            }
            final int before = keys.size();
            fetchBatch();
            if (keys.size() == before && !exhausted)
            {
                // a source that delivers nothing and does not end would loop forever
                exhausted = true;
            }
        }
        if (beyondEnd(keys.peekFirst()))
        {
            ended = true;
            keys.clear();
            return false;
        }
        return true;
    }

    public byte[] nextKey()
    {
        if (!hasNext())
        {
            throw new java.util.NoSuchElementException();
        }
        lastKey = keys.pollFirst();
        return lastKey;
    }

    /**
     * The values stored under the key returned last.
     */
    public IdIterator getCursor()
    {
        if (lastKey == null)
        {
            throw new IllegalStateException();
        }
        if (session != null)
        {
            return session.lookupKey(rootPage, lastKey, 0);
        }
        return tree.lookup(lastKey, 0);
    }

    /**
     * The values stored under the key returned last, with their positions and text lengths.
     */
    public SizedText cursor()
    {
        return (SizedText) getCursor();
    }

    /**
     * Drops the buffered keys, so that the next batch is read from the scan position.
     */
    public void reset()
    {
        keys.clear();
        exhausted = false;
        ended = false;
    }

    // ---------------------------------------------------------------------------------------
    // Remote protocol
    // ---------------------------------------------------------------------------------------

    private static void writeKey(final DataOutput out, final byte[] key) throws IOException
    {
        if (key == null)
        {
            out.writeInt(-1);
        }
        else
        {
            out.writeInt(key.length);
            out.write(key);
        }
    }

    private static byte[] readKey(final DataInput in) throws IOException
    {
        final int length = in.readInt();
        if (length < 0)
        {
            return null;
        }
        final byte[] key = new byte[length];
        in.readFully(key);
        return key;
    }

    /**
     * Writes the next batch of keys of this (server side) scan: their number, the keys, and
     * whether the scan ends with them.
     */
    public void writeTo(final DataOutputStream out) throws IOException
    {
        final byte[][] batch = new byte[BATCH_SIZE][];
        int count = 0;
        while (count < BATCH_SIZE && hasNext())
        {
            batch[count++] = nextKey();
        }
        out.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            writeKey(out, batch[i]);
        }
        out.writeBoolean(!hasNext());
    }

    /**
     * Reads a batch that writeTo wrote.
     */
    public void readBatch(final DataInput in) throws IOException
    {
        final int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            keys.addLast(readKey(in));
        }
        exhausted = in.readBoolean();
    }

    /**
     * Writes what the server needs to continue this scan after the last key received: the root
     * page, that key and the direction.
     */
    public void writeState(final ServerConnection out) throws IOException
    {
        out.writeLong(rootPage);
        writeKey(out, lastKey);
        out.writeBoolean(descending);
    }

    /**
     * Continues on the server the scan whose state writeState wrote, from the key after the last
     * one the client received.
     */
    public static BTreeIterator readFrom(final AbstractSession session, final DataInputStream in) throws IOException
    {
        final long rootPage = in.readLong();
        final byte[] lastKey = readKey(in);
        final boolean descending = in.readBoolean();
        return session.openBTree(rootPage).iterate(lastKey, null, false, false, lastKey != null, false, descending);
    }
}
