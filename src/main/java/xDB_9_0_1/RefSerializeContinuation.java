package xDB_9_0_1;

import java.io.IOException;

/**
 * Writes a referenced object: its type byte, its oid (so that references to it by oid can be
 * resolved when it is read back), then its value. The object's own continuations go
 * on the stack above the given one, so they finish before the referring object goes on. A null
 * object is written as the type byte -128 alone.
 */
public class RefSerializeContinuation extends ChainedStage {

    private final PersistentNode node;

    public RefSerializeContinuation(PersistentNode node, ChainedStage next) {
        super(next);
        this.node = node;
    }

    public PersistentNode getNode() {
        return this.node;
    }

    @Override
    public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException {
        if (node == null) {
            serializer.writeByte((byte) -128);
            return stack;
        }
        serializer.writeByte((byte) node.getSlotType());
        serializer.writeLong(node.getOid());
        return node.serializeValue(serializer, stack);
    }
}
