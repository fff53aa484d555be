/*
 * Materializes another node set into an in-memory list so that it can be walked repeatedly and
 * exposed as a location iterator. load copies ordered sources node by node and passes unordered
 * ones to SortedListMerger. getNodeForBoolean restarts a shared list iterator, and getLastNode
 * advances it one node per call.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final public class ListNodeSet extends AbstractNodeSet {
  private ArrayList<XmlNode> nodes = new ArrayList<>();
  /**
   * This cursor is shared by getNodeForBoolean and getLastNode and is replaced on each
   * getNodeForBoolean call.
   */
  private Iterator<XmlNode> nodeIterator;

  public static ListNodeSet of(AbstractNodeSet nodeSet) {
    ListNodeSet result = new ListNodeSet();
    result.load(nodeSet);
    return result;
  }

  private List<XmlNode> getList() {
    return nodes;
  }

  private void addNode(XmlNode location) {
    nodes.add(location);
  }

  @Override
  public XmlNode getFirstNode() {
    if (getSize() > 0) {
      return getNodeForBoolean();
    } else {
      return null;
    }
  }

  @Override
  public XmlNode getNodeForBoolean() {
    cachedIndex = 0;
    nodeIterator = getList().iterator();
    // Takes the first element through getLastNode, so cachedIndex is 1 afterwards when the list is
    // non-empty.
    return getLastNode();
  }

  @Override
  public XmlNode getLastNode() {
    // Requires getNodeForBoolean to have created the iterator first.
    if (nodeIterator.hasNext()) {
      cachedIndex++;
      return nodeIterator.next();
    } else {
      return null;
    }
  }

  @Override
  public int getSize() {
    return getList().size();
  }

  @Override
  public AbstractNodeSet copyNodeSet() {
    // Returns the same instance, so a copy shares the list and the iteration cursor with the
    // original.
    return this;
  }

  public MinetraLocationIteratorIf toLocationIterator() {
    return new SortedUniqueDoubleListIterator(listIterator());
  }

  private void load(AbstractNodeSet nodeSet) {
    if (!nodeSet.isOrdered()) {
      // Unordered sources are passed to the merger together with a list iterator over this set's
      // list.
      SortedListMerger.mergeSorted(nodeSet, listIterator());
    } else {
      // Walks the source by its own protocol: getNodeForBoolean yields the first node and
      // getLastNode each following one, until null.
      for (XmlNode node = nodeSet.getNodeForBoolean(); node != null; node = nodeSet.getLastNode()) {
        addNode(node);
      }
    }

  }

  public ListIterator<XmlNode> listIterator() {
    return nodes.listIterator();
  }

  /**
   * Adapts the list iterator to MinetraLocationIteratorIf. size returns the whole list, not the
   * nodes remaining.
   */
  private class SortedUniqueDoubleListIterator extends IterableIteratorBase<MinetraLocationIf>
      implements MinetraLocationIteratorIf {

    private ListIterator<XmlNode> delegate;

    public SortedUniqueDoubleListIterator(ListIterator<XmlNode> iterator) {
      super();
      this.delegate = iterator;
    }

    public boolean hasNext() {
      return delegate.hasNext();
    }

    public boolean hasPrevious() {
      return delegate.hasPrevious();
    }

    public int size() {
      return ListNodeSet.this.getSize();
    }

    public MinetraLocationIf next() {
      return delegate.next();
    }

    public MinetraLocationIf previous() {
      return delegate.previous();
    }
  }

  @Override
  public boolean isOrdered() {
    return true;
  }

}
