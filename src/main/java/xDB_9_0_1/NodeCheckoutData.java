/*
 * Builds and persists checkout records for a library node, chained as a singly linked list through
 * setNext. A record is created either with a key (type 2) or with a stored node (type 1). It is
 * stamped with the owner's slot size and the current time and placed in front of the existing
 * chain. The node is saved as a NodePosition string and turned back into a node against the
 * deserializer's owner. copyTo rebuilds the whole chain for another library node.
 */
package xDB_9_0_1;

import java.io.IOException;

public final class NodeCheckoutData
        extends AbstractCheckoutData {
    public NodeCheckoutData(Page page, int slot) {
        super(page, slot);
    }


    public static NodeCheckoutData createWithKey(LibraryNode owner, long id, String key, NodeCheckoutData firstCheckoutData) {
        NodeCheckoutData data = create(owner, 2, id, key, getSlotSize(owner), currentTime());

        data.setNext(firstCheckoutData);
        return data;
    }


    public static NodeCheckoutData createWithNode(LibraryNode owner, long id, StoredNode node, NodeCheckoutData firstCheckoutData) {
        NodeCheckoutData data = create(owner, 1, id, null, getSlotSize(owner), currentTime());

        data.setNode(node);

        data.setNext(firstCheckoutData);
        return data;
    }

    private static int getSlotSize(LibraryNode owner) {
        return owner.getSlotSize();
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }


    @Override
    public void serializeExtra(Serializer serializer) throws IOException {
        StoredNode node = getNode();


        String position = NodePosition.toPosition(node);

        serializer.writeString(position);
    }


    @Override
    public void deserializeExtra(Deserializer deserializer) throws IOException {
        String position = deserializer.readString();
        if (position.length() != 0) {
            // The deserializer's owner must be a StoredNode, since the position is resolved
            // against it.
            StoredNode owner = (StoredNode)deserializer.getOwner();

            StoredNode node = NodePosition.fromPosition(position, owner);

            setNode(node);
        }
    }


    public NodeCheckoutData copyTo(LibraryNode newLC) {
        // Type, id, key, slot size and timestamp are carried over from this record; only the owner
        // changes.
        NodeCheckoutData checkoutData = create(newLC, getType(), getId(), getKey(), getSlotSize(), getTimestamp());

        StoredNode node = getNode();

        if (node != null) {

            String position = NodePosition.toPosition(node);

            // The node is not shared with the new record; its position is resolved again inside
            // newLC.
            StoredNode newNode = NodePosition.fromPosition(position, newLC);

            checkoutData.setNode(newNode);
        }

        NodeCheckoutData next = getNext();

        if (next != null) {
            // Recursion copies the rest of the chain, so the call depth grows with the chain
            // length.
            checkoutData.setNext(next.copyTo(newLC));
        }

        return checkoutData;
    }
}
