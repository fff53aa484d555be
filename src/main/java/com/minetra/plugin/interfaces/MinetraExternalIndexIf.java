/*
 * Declares the contract for a pluggable index. Entries are added and removed as a value id, a
 * CompositePostingNode and a document id. query takes a MinetraIndexQueryIf and returns a
 * MinetraIndexQueryResultIf, and getKeysInRange iterates keys between two bounds. Further methods
 * report size and counts, delete entries or the index under a transaction id, write a backup to a
 * channel, and accept segment state changes.
 */
package com.minetra.plugin.interfaces;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.Serializable;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Interface for custom indexes that can be plugged into X-Hive.
 */
public interface MinetraExternalIndexIf {

    String getName();

    void addEntry(long valueId, CompositePostingNode value, long docId);

    void removeEntry(long valueId, CompositePostingNode value, long docId);

    public static enum OrderedBy {
        ASCENDING_VALUE,
        DESCENDING_SCORE,
        UNORDERED
    }

    public OrderedBy getOrdering();

    boolean canRemoveByValue();

    long getStorageSize();

    MinetraIndexQueryResultIf query(MinetraIndexQueryIf query);

    public static enum GetKeysOptions {
        START_PREFIX,
        END_PREFIX,
        START_EXCLUSIVE,
        END_EXCLUSIVE,
        DESCENDING
    }

    /**
     * options is a Set, so several GetKeysOptions flags can be combined in one call.
     */
    Iterator<List<?>> getKeysInRange(List<?> start, List<?> end, Set<GetKeysOptions> options);

    long getNumberOfKeys();

    long getNumberOfValues();

    void deleteAllEntries(long transId);

    void deleteIndex(long transId);

    void backupIndex(WritableByteChannel out);

    void setSegmentState(MinetraSegmentIf.SegmentState newState);

    public static final int TYPE_FULL_TEXT = 0xf00;

    /*
    * Token: an occurrence of some token in a document, used for
    * full text indexes.
    */
    interface TextToken extends Serializable {
        public String getToken();

        public int getPosition();
    }

}
