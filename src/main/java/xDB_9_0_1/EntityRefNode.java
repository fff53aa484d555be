package xDB_9_0_1;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.EntityReference;

/**
 * A reference to a parsed entity in a stored document: a tree node whose content holds the
 * entity name (UTF-8) and whose children are the entity's replacement text as it was read. Once
 * the parser has read the whole entity the reference is complete, and it is read-only from then
 * on, as the DOM wants for entity references.
 */
public class EntityRefNode extends TreeNode
    implements EntityReference {

    public EntityRefNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates an entity reference with the given name in the document's storage; it is not yet
     * linked into the tree.
     */
    public static EntityRefNode create(StoredDocument owner, String name) {
        NodeHandle handle = TreeNode.create(owner, 0, ENTITY_REFERENCE_NODE);
        EntityRefNode ref = new EntityRefNode(handle.getPage(), handle.getSlot());
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        ref.writeContent(bytes, 0, bytes.length);
        return ref;
    }

    /**
     * The name of the referenced entity.
     */
    public String getNodeName() {
        byte[] bytes = new byte[getContentLength()];
        readContent(0, bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public short getNodeType() {
        return ENTITY_REFERENCE_NODE;
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String value) {
        // an entity reference has no value (DOM): setting it has no effect
    }

    /**
     * Marks the entity as fully read: the reference becomes read-only.
     */
    public void setComplete(boolean complete) {
        setReadOnly(complete);
    }
}
