package xDB_9_0_1;

/**
 * The plain tree node that TreeNode.create makes: a record with sibling and first-child links,
 * an ordinal and content bytes, all handled by TreeNode. Its DOM node type is the low six bits of
 * the first flag byte.
 */
public class NodeHandle extends TreeNode {

    public NodeHandle(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public short getNodeType() {
        return (short) (getSlotType() & 0x3f);
    }

    @Override
    public String getNodeName() {
        return ChildNodeImpl.nodeNameOf(getNodeType());
    }

    /** Nodes of this kind hold no value (DOM: null for document and fragment nodes). */
    @Override
    public String getNodeValue() {
        return null;
    }

    @Override
    public void setNodeValue(String value) {
        // no effect where the value is null (DOM)
    }
}
