/*
 * Declares, without implementing, the operations of a B-tree over byte-array keys. Subclasses
 * supply inserting and removing keys, counting entries, bounded forward or reverse iteration with
 * a matching close, key lookup and column queries. They also supply page-level calls for page ids,
 * free and storage pages, compaction, depth, leaf count and setting the root.
 */
package xDB_9_0_1;

import java.util.List;

/**
 * B-tree keyed by byte arrays.
 */
public abstract class AbstractBTree {
   public abstract void insert(byte[] key);

   public abstract void remove(byte[] key);

   public abstract long getEntryCount();

   /**
    * Each bound is included or excluded by its own flag.
    */
   public abstract BTreeIterator iterate(byte[] startKey, byte[] endKey, boolean includeStart, boolean includeEnd, boolean keysOnly, boolean reverse, boolean lockPages);

   public abstract void close(BTreeIterator iterator);

   public abstract IdIterator lookup(byte[] key, int length);

   public abstract IndexResult query(List<Integer> columns, Query query, List<?> values, int flags, long limit);

   public abstract long getPageId(int level, long page);

   public abstract long[] getFreePages();

   public abstract long getStoragePages();

   public abstract void compact();

   public abstract long getDepth();

   public abstract long getLeafCount();

   public abstract void setRoot(long rootPage);
}
