/*
 * Adapts an AbstractNodeSet to a forward-only location iterator: next() steps the set's cursor,
 * and hasNext compares the set's index with its size. A QueryException is swallowed and gives
 * false, null or zero; backward movement reports nothing.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

public class LocationNodeIterator extends IterableIteratorBase<MinetraLocationIf> implements MinetraLocationIteratorIf {
    public AbstractNodeSet nodeSet;
    public boolean first;

    public LocationNodeIterator(AbstractNodeSet nodeSet) {
        this.nodeSet = nodeSet;
        this.first = true;
    }

    public boolean hasPrevious() {
        return false;
    }

    public boolean hasNext() {
        try {
            return nodeSet.getIndex() < nodeSet.getSize();
        } catch (QueryException e) {
            return false;
        }
    }

    public MinetraLocationIf previous() {
        return null;
    }

    public MinetraLocationIf next() {
        try {
            // getNodeForBoolean restarts the set's cursor, so it is used only for the first call
            // and getLastNode advances it afterwards.
            if (first) {
                first = false;
                return nodeSet.getNodeForBoolean();
            } else {
                return nodeSet.getLastNode();
            }
        } catch (QueryException e) {
            return null;
        }
    }

    public int size() {
        try {
            return nodeSet.getSize();
        } catch (QueryException e) {
            return 0;
        }
    }
}
