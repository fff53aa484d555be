package xDB_9_0_1;

import java.io.IOException;

/**
 * Reads a referenced object that was created empty from its type byte: its oid in the source, then
 * its value. The object is
 * placed in the storage of the deserializer's owner; its own continuations go on the stack above
 * the given one.
 */
public class RefDeserializeContinuation extends DeserializeStack {

    private final PersistentNode node;

    public RefDeserializeContinuation(PersistentNode node, DeserializeStack next) {
        super(next);
        this.node = node;
    }

    public PersistentNode getNode() {
        return this.node;
    }

    @Override
    public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
        long sourceOid = deserializer.readLong();
        DeserializeStack result = node.deserializeValue(deserializer, stack);
        deserializer.objectRead(sourceOid, node);
        return result;
    }
}
