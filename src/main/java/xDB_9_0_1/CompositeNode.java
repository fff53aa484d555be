package xDB_9_0_1;

import com.minetra.plugin.interfaces.CompositePostingNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A component of the compound index
 */
public class CompositeNode implements PostingNode {

    private final CompositePostingNode parent;
    private CompositeNode nextSibling;
    private List<CompositePostingNode> children;
    // values == null denotes its an intermediate node
    private final List<Object> values;
    // the index of the component this node represents, i.e. aaa/b/c where component
    // 0 is aaa and component 1 is b and component 2 is c
    private final int valueIndex;
    private final int ftIndex;
    private final int componentCount;
    // position of this node among the children of its parent
    private final int childNumber;
    
    public CompositeNode(PostingNode parent, boolean isLeaf, int componentIndex, int ftIndex, int nComponents, int childNumber) {
        // ftIndex must name one of the components, so it is at most nComponents - 1.
        assert (ftIndex <= nComponents - 1);
        this.parent = parent;
        this.componentCount = nComponents;
        this.ftIndex = ftIndex;
        
        // Only leaves get a values list. isLeaf() and toString() tell leaves from intermediate
        // nodes by this alone.
        if (isLeaf) {
            this.values = new ArrayList<Object>();
        } else {
            this.values = null;
        }
        
        this.valueIndex = componentIndex;
        this.childNumber = childNumber;
    }
    
    public CompositePostingNode getParent() {
        return this.parent;
    }
    
    public CompositePostingNode getNextSibling() {
        return this.nextSibling;
    }
    
    public List<CompositePostingNode> getChildren() {
        return children;
    }
    
    public int getComponentIndex() {
        return this.valueIndex;
    }
    
    public List<Object> getValues() {
        return values;
    }

    /**
     * An existing index is replaced. Any other index appends at the end, so idx should equal the
     * current size. With two children, idx 5 lands at position 2.
     */
    public void setChild(CompositeNode n, int idx) {
        if (this.children == null) {
            this.children = new ArrayList<CompositePostingNode>();
        }
        
        if (this.children.size() >= idx + 1) {
            this.children.set(idx, n);
        } else {
            this.children.add(n);
        }
    }
    
    public void setNextSibling(CompositeNode n) {
        this.nextSibling = n;
    }
    
    @Override
    public String toString() {
        // Prints each child followed by its sibling chain, with brackets around non-leaf children.
        if (values != null)
            return "leaf:" + values.toString() + "";
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("[");
        if (children != null)
            for (CompositePostingNode c : children) {
                if (!c.isLeaf())
                    sb.append("[");
                
                sb.append(c.toString());
                sb.append(",");
                for (CompositePostingNode sibling = c.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
                    sb.append(sibling.toString());
                    sb.append(",");
                }
                
                if (!c.isLeaf())
                    sb.append("]");
            }
        sb.append("]");
        
        return sb.toString();
    }

    /**
     * Null is ignored. Only leaves may take values. With merge, v must be a Collection whose
     * elements are added one by one.
     */
    public void addValue(Object v, boolean merge) {
        if (v == null)
            return;
        if (merge) {
            values.addAll((Collection) v);
        } else {
            values.add(v);
        }
    }

    public boolean isLeaf() {
        return (values != null);
    }

    /**
     * Detaches aNode from the last child or from that child's chain of siblings.
     * @param aNode the node to detach
     * @param childNumber the position of the last child
     * @return the node that preceded aNode in the sibling chain, or null if aNode was the child itself
     */
    public CompositeNode detachChild(CompositeNode aNode, int childNumber) {
        // Only the last child, or a node in its sibling chain, may be detached.
        assert (childNumber == children.size() - 1);
        CompositeNode childNode = (CompositeNode) children.get(childNumber);
        if (childNode == aNode) {
            children.remove(children.indexOf(aNode));
            return null;
        }

        // Walks the sibling chain until the node before aNode. aNode must be in the chain.
        while (childNode.nextSibling != null && childNode.nextSibling != aNode) {
            childNode = childNode.nextSibling;
        }
        assert (childNode.nextSibling == aNode);

        childNode.nextSibling = null;
        return childNode;
    }
    
    public int getFtIndex() {
        return ftIndex;
    }
    public int getComponentCount() {
        return componentCount;
    }
    public int getChildNumber() {
        return childNumber;
    }
}
