package xDB_9_0_1;

import java.io.IOException;

/**
 * A text node whose content is stored deflated: the tail of the deflated bytes in the node's
 * own data, the rest in pages reached through a raw reference (see CompressedText).
 */
public interface CompressedNode {

    String getContent();

    void setContent(String value);

    AbstractTextNode createTextNode(StoredDocument document, String value);

    void serialize(Serializer out) throws IOException;

    void deserialize(Deserializer in) throws IOException;

    /** The reference of the pages that hold the head of the deflated bytes, 0 for none. */
    long getRawRef();

    void setRawRef(long value);

    /** The number of deflated bytes kept in the node's own data. */
    int getDataLength();

    int copyData(int srcPos, byte[] dest, int destPos, int length);

    void writeData(byte[] src, int srcPos, int len);

    int getUsedSpace();

    long getOwnerId();

    AbstractSession getPageSession();
}
