package xDB_9_0_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

/**
 * Internal implementation of LSInput.
 */
public class DomLsInput implements LSInput {
    /**
     * The three setters for byteStream, characterStream and stringData each clear the other two,
     * so at most one data source is held.
     */
    private boolean certifiedText;
    private InputStream byteStream;
    private Reader characterStream;
    private String stringData;
    private String encoding;
    private String publicId;
    private String systemId;
    private String baseURI;

    /**
     * Leaves encoding, ids and base URI untouched.
     */
    private void clearData() {
        byteStream = null;
        characterStream = null;
        stringData = null;
    }

    public boolean getCertifiedText() {
        return this.certifiedText;
    }

    public void setCertifiedText(boolean flag) {
        this.certifiedText = flag;
    }

    public InputStream getByteStream() {
        return this.byteStream;
    }

    public void setByteStream(InputStream byteStream1) {
        clearData();
        this.byteStream = byteStream1;
    }

    public Reader getCharacterStream() {
        return this.characterStream;
    }

    public void setCharacterStream(Reader reader) {
        clearData();
        this.characterStream = reader;
    }

    public String getStringData() {
        return this.stringData;
    }

    public void setStringData(String stringData1) {
        clearData();
        this.stringData = stringData1;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding1) {
        this.encoding = encoding1;
    }

    public String getPublicId() {
        return this.publicId;
    }

    public void setPublicId(String publicId1) {
        this.publicId = publicId1;
    }

    public String getSystemId() {
        return this.systemId;
    }

    public void setSystemId(String systemid) {
        this.systemId = systemid;
    }

    public String getBaseURI() {
        return this.baseURI;
    }

    public void setBaseURI(String baseURI1) {
        this.baseURI = baseURI1;
    }

    /**
     * This function reads all of the input source, and returns it as a String
     * @param is LSInput
     * @throws IOException on error
     * @return String
     */
    public static String readAll(LSInput is) throws IOException {
        // Sources are used in this order: string data, character stream, byte stream, then
        // systemId resolved against baseURI. encoding applies only to byte and URL streams.
        Reader reader = null;
        InputStream urlStream = null;
        if (is.getStringData() != null) {
            return is.getStringData();
        } else if (is.getCharacterStream() != null) {
            reader = is.getCharacterStream();
        } else if (is.getByteStream() != null) {
            reader = openReader(is.getByteStream(), is.getEncoding());
        } else {
            // withDummy is false, so a missing systemId gives null and a SYNTAX_ERR DOMException.
            String systemid = resolveSystemId(is.getBaseURI(), is.getSystemId(), false);
            if (systemid == null) {
                throw new DOMException(DOMException.SYNTAX_ERR, "This inputsource contains no data-source");
            }
            URL url = new URL(systemid);
            urlStream = url.openStream();
            try {
                reader = openReader(urlStream, is.getEncoding());
            } catch (IOException e) {
                urlStream.close();
                throw e;
            }
        }

        StringBuilder result = new StringBuilder();

        try {
            char[] buffer = new char[1024];
            int charsRead = reader.read(buffer);
            while (charsRead != -1) {
                result.append(buffer, 0, charsRead);
                charsRead = reader.read(buffer);
            }
        } finally {
            if (urlStream != null) {
                reader.close();
            }
        }
        
        return result.toString();
    }

    /**
     * Returns a reader on the input stream, using the encoding if available.
     * Or, if encoding is not given, use UTF-8.
     * @param inputStream InputStream
     * @param encoding String
     * @throws IOException on error
     * @return Reader
     */
    private static Reader openReader(InputStream inputStream, String encoding) throws IOException {
        // Null means UTF-8. An unknown encoding name fails with UnsupportedEncodingException, an
        // IOException.
        if (encoding == null) {
            // default must always be UTF-8:
            return new InputStreamReader(inputStream, "UTF-8");
        } else {
            // re-use encoding from source:
            return new InputStreamReader(inputStream, encoding);
        }
    }

    /**
     * Convert the public interface to the internal interface
     * @param lsInput LSInput
     * @return XMLInputSource
     */
    public static XMLInputSource toXMLInputSource(LSInput lsInput) {
        if (lsInput == null) {
            return null;
        }
        // Later checks override earlier ones: string data beats a character stream, and either
        // replaces the encoding with UTF-16.
        XMLInputSource is = new XMLInputSource(lsInput.getPublicId(), lsInput.getSystemId(), lsInput.getBaseURI());
        if (lsInput.getByteStream() != null) {
            is.setByteStream(lsInput.getByteStream());
            is.setEncoding(lsInput.getEncoding());
        }
        if (lsInput.getCharacterStream() != null) {
            is.setCharacterStream(lsInput.getCharacterStream());
            is.setEncoding("UTF-16");
        }
        if (lsInput.getStringData() != null) {
            is.setCharacterStream(new StringReader(lsInput.getStringData()));
            is.setEncoding("UTF-16");
        }
        return is;
    }

    /**
     * Turn baseURI into a URL, and resolve the given systemid relative to that.
     * @param baseURI String
     * @param systemid String
     * @param withDummy if true, systemid is not supplied but baseURI is, then modify baseURI to look like a file.
     * @return String
     */
    public static String resolveSystemId(String baseURI, String systemid, boolean withDummy) {
        // Example: base "file:/tmp" with "a.xml" or "/a.xml" gives "file:/tmp/a.xml". An absolute
        // systemId is returned unchanged. A null baseURI returns systemId as is, even null.
        String dummyname = "dummy.xml";
        if (baseURI == null) {
            return systemid;
        } else {
            String base = baseURI;
            if (!base.endsWith("/")) {
                base = base + "/";
            }
            if (systemid != null) {
                if (isAbsoluteUri(systemid)) {
                    return systemid;
                }
                if (systemid.startsWith("/")) {
                    systemid = systemid.substring(1);
                }
                return base + systemid;
            } else if (withDummy) {
                // systemid == null:
                return base + dummyname;
            }
        }
        return null; // Document has no baseURI nor systemid
    }

    /**
     * Given a string such as "file://c:\/temp", try to determine if
     * this is an absolute URI.
     * @param x String
     * @return boolean
     */
    private static boolean isAbsoluteUri(String x) {
        // Backslashes count as slashes. The URI is absolute when the first ":/" precedes the first
        // "/", so "c:/temp" is absolute (index 1 before 2) and "d/a:/b" is not.
        x = x.replace('\\', '/');
        if (x.indexOf(":/") != -1) {
            return x.indexOf(":/") < x.indexOf("/");
        }
        return false;
    }

}
