/*
 * Builds an index in bulk with an external merge sort. insertEntry turns each entry into a byte
 * key, appends it to an in-memory array and charges its size to the cache budget. onCacheFlush
 * sorts that array and writes it, without adjacent duplicates, as one chunk of linked temporary
 * pages. onCacheClear merges chunks through a min-heap of page cursors, writing new chunks until
 * at most chunkSize remain, then hands the final heap to writeKeysToTree. While merging,
 * advanceHeap frees each consumed page and moves chunkPages on to the next page of its chunk.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Collects index keys in memory, writes them sorted into chunks of temporary pages when the cache is flushed and
 * merges these chunks into the tree when the cache is cleared.
 */

public abstract class KeyIndexBuilder extends CacheClient implements IndexIf {
    private final KeyCodec index;

    /**
     * max number of sorted chunks to merge in one pass.
     */
    private final int chunkSize;

    // page number used when allocating chunk pages
    private final long firstChunkPage;

    // in memory key list
    private int keyCount;
    /**
     * Grows by doubling in insertEntry and only the first keyCount cells are in use; onCacheClear
     * sets it to null, so insertEntry must not be called after a clear.
     */
    private byte[][] keys = new byte[1][];

    // sequence of sorted temporary data to merge
    // pages are linked by their forward pointers
    // ordered by sequence number within pass,
    // not necessarily in order of first element
    private int chunkCount;
    /**
     * Each cell holds the page currently being read for the chunk with that sequence number;
     * advanceHeap moves it along the forward pointers while merging, and onCacheClear swaps in
     * newChunkPages after each pass.
     */
    private long[] chunkPages = new long[1];

    // for collecting sequence numbers of new chunks in a merge pass
    private int newChunkCount;
    /**
     * Only set during a merge pass, sized to that pass's output chunk count and indexed by the
     * sequence numbers writeKeysToChunk stamps into its pages.
     */
    private long[] newChunkPages;

    /**
     * Counts the update calls whose tree walk reported an added entry.
     */
    public long entryCount;

    public KeyIndexBuilder(final IndexBuildBudget cache, final KeyCodec index) {
        super(cache);
        this.index = index;
        final int cachesize = index.getSession().getCacheMaximumPages();
        // Half the session's maximum cache pages, but 2 when that maximum is 5 or less; e.g. 20
        // pages allow 10 chunks per merge, 4 pages allow 2.
        if (cachesize > 5) {
            chunkSize = cachesize / 2;
        } else {
            chunkSize = 2;
        }
        firstChunkPage = allocateFirstChunkPage();
    }

    public final KeyCodec getIndex() {
        return index;
    }

    @Override
    public final AbstractSession getSession() {
        return index.getSession();
    }

    public abstract long allocateFirstChunkPage();

    /**
     * Each call allocates one fresh temporary page; a chunk's pages are tied together only by the
     * forward pointers written into them.
     */
    private Page allocateChunk() {
        return index.getSession().newPage(firstChunkPage, 1);
    }

    // sort the keys in memory and write them out to a new chunk
    @Override
    public final void onCacheFlush() {
        // With no keys no chunk is created, so every chunk holds at least one key.
        if (keyCount == 0) {
            return;
        }
        // sort in memory
        Arrays.sort(this.keys, 0, this.keyCount, new Comparator<byte[]>() {

            @Override
            public int compare(final byte[] l, final byte[] r) {
                return KeyCodec.compareKeys(l, r);
            }

        });

        // output the index data in one chunk
        Page page = allocateChunk();
        // The chunk's first page id is stored under its sequence number, growing the array by
        // doubling when full.
        if (chunkCount == chunkPages.length) {
            final long[] newchunks = new long[chunkCount * 2];
            System.arraycopy(chunkPages, 0, newchunks, 0, chunkCount);
            this.chunkPages = newchunks;
        }
        final int chunk = chunkCount++;
        this.chunkPages[chunk] = page.getPageId();
        byte[] data = page.getWritableData();
        // write forward pointer
        Page.writeLong7(data, 27, 0L);
        // sequence number of chunk
        Page.writeInt(data, 34, chunk);
        // Page layout: forward pointer (a 7-byte page id) at 27, sequence number at 34, then keys
        // from 38, each as a 2-byte length and its bytes, ended by length 0.
        int offset = 38;
        // skip duplicates
        for (int i = 0; i < this.keyCount; ++i) {
            final byte[] key = this.keys[i];
            // Sorting has made equal keys adjacent, so comparing with the predecessor is enough
            // here; duplicates spread over different chunks are dropped later in compareHeapEntry.
            if (i > 0 && KeyCodec.compareBytesAt(this.keys[i - 1], key, 0, key.length) == 0) {
                continue;
            }
            // Reserves two bytes past the key for the terminator so a full page can still be
            // closed with length 0; e.g. offset 4000 and a 90-byte key in a 4096-byte page give
            // 4094, which fits.
            if (offset + 2 + key.length + 2 > data.length) {
                // write null terminator
                Page.writeShort(data, offset, 0);
                // allocate new page and copy state
                final Page newpage = allocateChunk();
                data = page.getWritableData();
                // The finished page is linked to the new one before switching, so following
                // forward pointers reads the keys in sorted order; the new page repeats the
                // chunk's sequence number.
                Page.writeLong7(data, 27, newpage.getPageId());
                page = newpage;
                data = page.getWritableData();
                Page.writeLong7(data, 27, 0L);
                Page.writeInt(data, 34, chunk);
                offset = 38;
            }
            Page.writeShort(data, offset, key.length);
            offset += 2;
            System.arraycopy(key, 0, data, offset, key.length);
            offset += key.length;
        }
        // write null terminator
        Page.writeShort(data, offset, 0);
        // clear memory
        Arrays.fill(this.keys, 0, keyCount, null);
        keyCount = 0;
    }

    @Override
    public final void update(final PostingNode tree, final long value, final int textLength) {
        final PostingTreeTraverser walker = new PostingTreeTraverser();
        if (walker.addToIndex(this, tree, value, false, textLength, true)) {
            ++entryCount;
        }
    }

    public void insertEntry(final Object key, final long nodeID, final int textLength, final int position, final boolean unique) {
        final byte[] searchKey = makeKey(key, nodeID, position, textLength);
        if (keyCount == keys.length) {
            final byte[][] newkeys = new byte[keyCount * 2][];
            System.arraycopy(keys, 0, newkeys, 0, keyCount);
            this.keys = newkeys;
        }
        // Keys stay unsorted until onCacheFlush, and the cache is charged only for the key bytes.
        keys[keyCount++] = searchKey;
        getCache().addUsedBytes(searchKey.length);
    }

    public void removeEntry(final Object key, final long nodeID, final int textLength, final int position) {
        // A builder only adds keys, so removal always throws.
        throw new MinetraException(2, "this is an Index CREATOR. Remove should never be called");
    }

    public abstract byte[] makeKey(Object key, long nodeID, int position, int textLength);

    public final void advanceHeap(final byte[][] dataheap, final int[] offsetheap, final int i) {
        // advance through current key
        int keylen = Page.readShort(dataheap[i], offsetheap[i]);
        offsetheap[i] += 2 + keylen;
        keylen = Page.readShort(dataheap[i], offsetheap[i]);
        if (keylen == 0) {
            final long nextpagenumber = Page.readLong7(dataheap[i], 27);
            final int chunk = Page.readInt(dataheap[i], 34);
            // The page's sequence number indexes chunkPages, so the chunk's current page is
            // updated before the old one is freed.
            final long oldpagenumber = chunkPages[chunk];
            chunkPages[chunk] = nextpagenumber;
            index.getSession().releasePageById(oldpagenumber);
            if (nextpagenumber == 0L) {
                dataheap[i] = null;
            } else {
                final Page nextpage = index.getSession().getPage(nextpagenumber);
                dataheap[i] = nextpage.getData();
                offsetheap[i] = 38;
            }
        }
        siftDown(dataheap, offsetheap, i);
    }

    private int compareHeapEntry(final byte[][] dataheap, final int[] offsetheap, final int j, final byte[] data, final int offset) {
        // Orders entry j against the key at data and offset, with null, an exhausted chunk,
        // sorting after every key and equal to another null. On equal keys entry j is advanced and
        // the comparison repeats, so a key found in several chunks is kept once.
        for (;;) {
            final byte[] dataj = dataheap[j];
            if (dataj == null) {
                return data == null ? 0 : 1;
            }
            if (data == null) {
                return -1;
            }
            final int offsetj = offsetheap[j];
            final int keylenj = Page.readShort(dataj, offsetj);
            final int keylen = Page.readShort(data, offset);
            final int cmp = KeyCodec.compareBytes(dataj, offsetj + 2, keylenj, data, offset + 2, keylen);
            if (cmp != 0) {
                return cmp;
            }
            advanceHeap(dataheap, offsetheap, j);
        }
    }

    private void siftDown(final byte[][] dataheap, final int[] offsetheap, int i) {
        final byte[] data = dataheap[i];
        final int offset = offsetheap[i];
        int j;
        // Min-heap sift: the entry at i is held aside, the smaller child moves up while it is
        // below that entry, and the entry lands in the last vacated slot; children of i are 2i+1
        // and 2i+2, e.g. 3 and 4 for i = 1.
        while ((j = i + i + 1) < dataheap.length) {
            if (j + 1 < dataheap.length && compareHeapEntry(dataheap, offsetheap, j, dataheap[j + 1], offsetheap[j + 1]) > 0) {
                ++j;
            }
            if (compareHeapEntry(dataheap, offsetheap, j, data, offset) >= 0) {
                break;
            }
            dataheap[i] = dataheap[j];
            offsetheap[i] = offsetheap[j];
            i = j;
        }
        dataheap[i] = data;
        offsetheap[i] = offset;
    }

    public abstract void writeKeysToTree(final byte[][] dataheap, final int[] offsetheap);

    private void writeKeysToChunk(final byte[][] dataheap, final int[] offsetheap) {
        Page outpage = allocateChunk();
        final int outchunk = newChunkCount++;
        newChunkPages[outchunk] = outpage.getPageId();
        byte[] outa = outpage.getWritableData();
        Page.writeLong7(outa, 27, 0L);
        Page.writeInt(outa, 34, outchunk);
        int outoffset = 38;
        // Copies the root key on each turn; the loop ends when the root is null, which by heap
        // order means every input chunk is exhausted, so the root must be non-null on entry.
        do {
            final int keylen = Page.readShort(dataheap[0], offsetheap[0]);
            outa = outpage.getWritableData();
            // Same rule as in onCacheFlush: room for the key, its length and a closing terminator.
            if (outoffset + 2 + keylen + 2 > outa.length) {
                // write null terminator
                Page.writeShort(outa, outoffset, 0);
                // allocate new page and copy state
                final Page newpage = allocateChunk();
                outa = outpage.getWritableData();
                Page.writeLong7(outa, 27, newpage.getPageId());
                outpage = newpage;
                outa = outpage.getWritableData();
                Page.writeLong7(outa, 27, 0L);
                Page.writeInt(outa, 34, outchunk);
                outoffset = 38;
            }
            // The two-byte length prefix is copied along with the key bytes.
            System.arraycopy(dataheap[0], offsetheap[0], outa, outoffset, 2 + keylen);
            outoffset += 2 + keylen;
            advanceHeap(dataheap, offsetheap, 0);
        } while (dataheap[0] != null);
        // write null terminator
        outa = outpage.getWritableData();
        Page.writeShort(outa, outoffset, 0);
    }

    private void mergeRange(final int from, final int to, final boolean intoTree) {
        final int len = to - from;
        final byte[][] dataheap = new byte[len][];
        for (int i = 0; i < len; ++i) {
            // Each cursor starts at the first page still recorded for its chunk.
            final Page inpage = index.getSession().getPage(chunkPages[from + i]);
            dataheap[i] = inpage.getData();
        }
        final int[] offsetheap = new int[len];
        Arrays.fill(offsetheap, 38);
        // Builds the heap bottom-up from the last parent, len/2-1; e.g. 5 chunks sift positions 1
        // and then 0.
        for (int i = len / 2 - 1; i >= 0; --i) {
            siftDown(dataheap, offsetheap, i);
        }
        if (intoTree) {
            writeKeysToTree(dataheap, offsetheap);
        } else {
            writeKeysToChunk(dataheap, offsetheap);
        }
    }

    // merge chunks until the last pass can write them into the tree
    @Override
    public final void onCacheClear() {
        // The key array is not used once merging starts.
        this.keys = (byte[][]) null;
        if (chunkCount == 0) {
            return;
        }
        while (chunkCount > chunkSize) {
            // end is the ceiling of chunkCount / chunkSize, the output chunk count; e.g. 25 chunks
            // with chunkSize 10 merge as groups of 10, 10 and 5 into 3 chunks, and since 3 ≤ 10
            // the loop stops.
            final int end = (chunkCount - 1) / chunkSize + 1;
            newChunkPages = new long[end];
            newChunkCount = 0;
            for (int from = 0; from < chunkCount; from += chunkSize) {
                final int to = Math.min(from + chunkSize, chunkCount);
                mergeRange(from, to, false);
            }
            chunkPages = newChunkPages;
            chunkCount = newChunkCount;
        }
        newChunkPages = null;
        newChunkCount = 0;
        // The last merge reads at most chunkSize chunks at once and writes straight into the tree.
        mergeRange(0, chunkCount, true);
    }
}
