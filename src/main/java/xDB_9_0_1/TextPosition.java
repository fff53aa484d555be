package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraPointIf;


/**
 * An XPointer point: a position inside a container node. In an element or document the index
 * counts children (0 is before the first child); in a text, comment, processing instruction,
 * attribute or namespace node it counts characters of the string value.
 * <p>
 * A point is a location of type {@link MinetraLocationIf#POINT} (301) and has no name, children
 * or attributes of its own.
 */
public class TextPosition extends PointOrRange implements MinetraPointIf {

    private final StoredNode container;
    private final int index;

    public TextPosition(StoredNode container, int index) {
        this.container = container;
        this.index = index;
    }

    /** Returns the node the point lies in. */
    public StoredNode getOwnerNode() {
        return container;
    }

    /** Returns the index of the point inside its container. */
    public int getPosition() {
        return index;
    }

    public MinetraNodeIf getContainerNode() {
        return container;
    }

    public int getIndex() {
        return index;
    }

    public short getLocationType() {
        return MinetraLocationIf.POINT;
    }

    public TextPosition getStartLocation() {
        return this;
    }

    /** A point covers no text. */
    public String getStringValue() {
        return "";
    }

    /** The collapsed range that starts and ends at this point. */
    public NodeRange getValueRange() {
        return new NodeRange(this, this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextPosition)) {
            return false;
        }
        TextPosition other = (TextPosition) o;
        return index == other.index && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return container.hashCode() * 31 + index;
    }

    @Override
    public String toString() {
        return "point(" + container.getNodeName() + ", " + index + ")";
    }
}
