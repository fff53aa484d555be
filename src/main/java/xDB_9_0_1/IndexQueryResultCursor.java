package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexQueryResultIf;

import java.util.Iterator;

// cursor around an MinetraIndexQueryResultIf
public final class IndexQueryResultCursor implements IndexResult {
    private Iterator<? extends MinetraIndexQueryResultIf.Item> iterator;
    private MinetraIndexQueryResultIf.Item currentItem;

    public IndexQueryResultCursor(MinetraIndexQueryResultIf res) {
        iterator = res.getItems();
    }

    public boolean hasNext() {
        // Clearing the current item limits getScore to the span between nextId and the next
        // hasNext.
        currentItem = null;
        return iterator.hasNext();
    }

    public long nextId() {
        // Callers must check hasNext first. Iterator.next throws NoSuchElementException once
        // exhausted.
        currentItem = iterator.next();
        return currentItem.getValue();
    }

    public double getScore() {
        checkCurrentItem();
        return currentItem.getScore();
    }

    private void checkCurrentItem() {
        if (currentItem == null) {
            // Raised when there is no current item.
            throw new MinetraException(2, "Can't call getScore after a call to hasNext without calling nextId");
        }
    }
}
