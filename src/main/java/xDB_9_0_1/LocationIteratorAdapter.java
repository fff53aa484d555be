package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.util.ArrayList;
import java.util.List;

/**
 * A node set holding the locations (nodes, points and ranges) of a location iterator, as bound to
 * an XPath variable. The iterator is read once, when the adapter is made.
 */
public class LocationIteratorAdapter extends ListNodeIterator {

    public LocationIteratorAdapter(MinetraLocationIteratorIf iterator) {
        super(drain(iterator));
        ordered = false;
    }

    private static List<Object> drain(MinetraLocationIteratorIf iterator) {
        List<Object> locations = new ArrayList<>();
        while (iterator.hasNext()) {
            locations.add(iterator.next());
        }
        return locations;
    }
}
