package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

import java.util.ArrayList;
import java.util.List;

/**
 * A node set holding the nodes of a node iterator, as bound to an XPath variable. The iterator is
 * read once, when the adapter is made; its nodes need not be in document order.
 */
public class NodeIteratorAdapter extends ListNodeIterator {

    public NodeIteratorAdapter(MinetraNodeIteratorIf iterator) {
        super(drain(iterator));
        ordered = false;
    }

    private static List<Object> drain(MinetraNodeIteratorIf iterator) {
        List<Object> nodes = new ArrayList<>();
        while (iterator.hasNext()) {
            nodes.add(iterator.next());
        }
        return nodes;
    }
}
