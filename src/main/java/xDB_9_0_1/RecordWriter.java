/*
 * Builds records that write themselves to a DataOutputStream as a tag byte followed by fields: tag
 * 3 with a modified-UTF-8 id and an int file number, or tag 4 with a single long.
 */
package xDB_9_0_1;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class RecordWriter {

    public abstract void writeTo(final DataOutputStream dataOutputStream) throws IOException;

    public static RecordWriter fileRecord(final String id, final int fileno) {
        return new RecordWriter() {
            @Override
            public void writeTo(final DataOutputStream stream) throws IOException {
                stream.writeByte(3);
                // writeUTF throws UTFDataFormatException when the encoded id exceeds 65535 bytes.
                stream.writeUTF(id);
                stream.writeInt(fileno);
            }
        };
    }

    public static RecordWriter lsnRecord(final long value) {
        return new RecordWriter() {
            @Override
            public void writeTo(final DataOutputStream stream) throws IOException {
                stream.writeByte(4);
                stream.writeLong(value);
            }
        };
    }
}
