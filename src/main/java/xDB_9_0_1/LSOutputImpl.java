package xDB_9_0_1;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.ls.LSOutput;

/**
 * Internal implementation of LSOutput. The three destinations are checked by the serializer in
 * the order character stream, byte stream, system id.
 */
public class LSOutputImpl implements LSOutput {
    private Writer characterStream;
    private OutputStream byteStream;
    private String systemId;
    private String encoding;

    public Writer getCharacterStream() {
        return characterStream;
    }

    public void setCharacterStream(Writer characterStream) {
        this.characterStream = characterStream;
    }

    public OutputStream getByteStream() {
        return byteStream;
    }

    public void setByteStream(OutputStream byteStream) {
        this.byteStream = byteStream;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
