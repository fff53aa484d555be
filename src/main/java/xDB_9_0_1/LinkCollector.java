/*
 * Filters DOM nodes down to elements whose link type is simple or extended. It also holds a list
 * of links that is filled through addElement and read back through iterator. getLinkedResources
 * gives an element's referenced resources.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Abstract class for collecting link elements (extended/simple links).
 * 
 */
public abstract class LinkCollector<T> extends AbstractNodeFilter {
  private final List<T>  links = new ArrayList<T>();

  public IterableIterator<? extends MinetraLocationIf> getLinkedResources(ElementNode element) {
    // Any exception raised while fetching the referenced resources is swallowed and replaced by an
    // empty iterator, so callers never see a failure from this method.
    try {
      return element.getReferencedResources();
    }
    catch (Exception ex) {
      return IterableIterators.empty();
    }
  }

  public IterableIterator<T> iterator() {
    return IterableIterators.wrap(links.iterator());
  }

  public void addElement(T elem) {
    links.add(elem);
  }

  @Override
  public boolean test(Node node) {
    // Node type 1 is the DOM element type; only elements are cast to ElementNode and have their
    // link type checked.
    if (node.getNodeType() == 1) {
      ElementNode enode = (ElementNode) node;
      String linkType = enode.getLinkType();
      if (linkType.equals("simple") || linkType.equals("extended")) {
        return true;
      }
    }
    return false;
  }

}
