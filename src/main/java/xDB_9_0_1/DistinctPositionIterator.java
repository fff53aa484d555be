/*
 * Wraps a SizedText source and skips any id equal to the one last returned, so a run of repeated
 * ids comes out once while the positions of every copy are still read. hasNext looks ahead by
 * pulling one id from the source and holding it as pending, and nextId commits that id. When the
 * source runs out of positions, hasNextPosition reads the next id. A repeated id lets positions
 * continue, and a new id becomes pending.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.NoSuchElementException;

public final class DistinctPositionIterator implements SizedText {

    private final SizedText source;
    private Integer cachedTextLength;
    private long lastPosition;
    private boolean hasPending;
    private long pendingPosition;
    
    public DistinctPositionIterator(SizedText iterator) {
        this.source = iterator;
    }

    public boolean hasNext() {
        if (hasPending) {
            return true;
        }
        while (source.hasNext()) {
            pendingPosition = source.nextId();
            if (pendingPosition != lastPosition) {
                hasPending = true;
                return true;
            }
        }
        return false;
    }

    public long nextId() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        lastPosition = pendingPosition;
        hasPending = false;
        cachedTextLength = null;
        return pendingPosition;
    }

    public int getTextLength() {
        // Once an id is pending without a cached length, the source already points at the next
        // entry, so its length would belong to the wrong id.
        if (hasPending && cachedTextLength == null) {
            throw new MinetraException(2, "reference ID has changed to the next one, most likely due to call to hasNext()");
        }
        if (cachedTextLength != null) {
            return cachedTextLength;    
        }
        return source.getTextLength();
    }

    public boolean hasNextPosition() {
        if (hasPending) {
            return false;
        }
        if (source.hasNextPosition()) {
            return true;
        }
        // Cached before source.nextId moves on, so getTextLength still reports the entry whose
        // positions just ended.
        cachedTextLength = source.getTextLength();
        if (!source.hasNext()) {
            return false;
        }
        long value = source.nextId();
        // Example ids 5, 5, 7: when the first 5 runs out of positions, the second 5 is read here
        // and its positions continue under the same id.
        if (value == lastPosition) {
            return source.hasNextPosition();
        }
        hasPending = true;
        pendingPosition = value;
        return false;
        
    }

    public int nextPosition() {
        return source.nextPosition();
    }

    public int getSize() {
        return source.getSize();
    }

}
