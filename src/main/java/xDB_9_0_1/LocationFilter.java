/*
 * Collects the locations linked to location-root elements. test selects element nodes marked as
 * location roots that have at least one linked resource, and keeps their iterator in a field.
 * process then drains that iterator, adding each location through addElement.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Node;

/**
 * The filter used to find location rooted elements
 */
public class LocationFilter extends LinkCollector<MinetraLocationIf>
{
    private IterableIterator<? extends MinetraLocationIf> locations;

    @Override
    public boolean test(Node node)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            ElementNode element = (ElementNode) node;
            if (element.isLocationRoot()) {
                locations = getLinkedResources(element);
                return locations.hasNext();
            }
        }
        return false;
    }

    public void process(Node node)
    {
        // Uses the iterator stored by the last test call, so test must have just returned true for
        // this node.
        while (locations.hasNext()) {
            addElement(locations.next());
        }
    }
}
