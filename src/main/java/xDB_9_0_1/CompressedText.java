package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Node whose text is kept deflated, partly in the node's own data and partly in a blob reached
 * through the node's raw reference.
 */
public class CompressedText extends PagedNode implements CompressedNode
{

    /** Constructs a node backed by the slot at the specified address
     *  @param p Page to which address belongs
     *  @param slot Which slot in the page is this node backed by
     */
    public CompressedText(Page p, int slot)
    {
        super(p, slot);
    }

    /** Creates either a compressed text node, if compressing is worth it,
     * when compressed value is less than original value. Or a regular text
     * node, if compressing is not worth it.
     * 
     * @param document - the document in which to create the text node
     * @param content - the textual content of the text node to be created
     * @return a text node
     */
    public static AbstractTextNode createText(StoredDocument document, String content)
    {
        // Passing true makes deflate return null unless the deflated bytes are strictly fewer than
        // the UTF-8 bytes. Very short strings usually grow under deflate, so they become plain
        // text nodes.
        ByteBuffer comprData = deflate(content, true);
        if (comprData == null)
        {
            return TextNode.createText(document, content);
        }
        else
        {
            CompressedText comprText = createNode(document, 2, 13, true);
            writeBlob(comprData, comprText);

            return comprText;
        }
    }

    /**
     * Create a new compressed text node from a character array.
     * 
     * @param document
     *            the document in which to create the text node
     * @param content
     *            the initial textual content of the text node
     * @param len
     *            the number of characters of the character array to be used
     *            within this text node
     * @return a text node
     */
    public static AbstractTextNode createTextFromChars(StoredDocument document, char[] content, int len)
    {
        return createText(document, new String(content, 0, len));
    }

    @Override
    public AbstractTextNode createTextNode(StoredDocument document, String value)
    {
        return document.createCompressedTextNode(value);
    }

    @Override
    public String getContent()
    {
        return decompress(this);
    }

    @Override
    public void setContent(String value)
    {
        compress(value, this);
    }

    @Override
    public void serialize(Serializer out) throws IOException
    {
        serialize(out, this);
    }

    @Override
    public void deserialize(Deserializer in) throws IOException
    {
        deserialize(in, this);
    }

    /**
     * Static helper member for decompressing a compressed node.
     * 
     * @param node
     *            the node to decompress
     * @return the decompressed node content
     */
    public static String decompress(final CompressedNode node)
    {
        return inflate(readCompressedBytes(node));
    }

    /**
     * Static helper member for compressing a compressed node.
     * 
     * @param content
     *            the value to store in the text node
     * @param node
     *            the node to write the value to
     */
    public static void compress(String content, final CompressedNode node)
    {
        // Unlike createText, this always stores the deflated form, even when it is larger than the
        // UTF-8 bytes, so the node stays compressed.
        ByteBuffer data = deflate(content, false);
        writeBlob(data, node);
    }

    /**
     * Read the array of bytes corresponding to the compressed data using raw
     * value of compressed node.
     */
    public static ByteBuffer readCompressedBytes(final CompressedNode node)
    {
        // The node's own data holds the inline part. readBlob is given it together with the raw
        // reference to rebuild the full deflated stream.
        int blobLen = node.getDataLength();
        byte[] blobData = new byte[blobLen];
        node.copyData(0, blobData, 0, blobLen);

        long id = node.getRawRef();

        return readBytes(node.getPageSession(), id, blobData, blobLen);
    }

    /* write blob at node data directly and use ref */
    public static void writeBlob(final ByteBuffer data, final CompressedNode node)
    {
        (data).position(0);

        // Inline space is the node's used space plus its current data length, minus 64, clamped at
        // 0. For example, 100 used and 20 data allow 56 bytes.
        int blobMaxSize = Math.max(0, node.getUsedSpace() + node.getDataLength() - 64);

        Pair<Integer, Long> p = storeBytes(node.getPageSession(), node.getOwnerId(), node.getRawRef(), data, blobMaxSize);
        int blobLen = p.first;
        // The reference from storeBlob must be recorded before the inline bytes are written, so
        // that readCompressedBytes can find both parts.
        node.setRawRef(p.second);

        // The last blobLen bytes of the deflated stream go into the node's data. An empty buffer
        // writes zero bytes.
        byte[] blob = new byte[blobLen];
        (data).position(data.limit() - blobLen);
        (data).get(blob);
        node.writeData(blob, 0, blobLen);
    }

    public static byte[] toBytes(final CompressedNode node)
    {
        ByteBuffer buf = readCompressedBytes(node);
        // Copies the whole buffer from 0 to its limit, whatever position readBlob left it at.
        byte[] byteArray = new byte[buf.limit()];
        buf.position(0);
        buf.get(byteArray);
        return byteArray;
    }

    public static ByteBuffer deflate(String data, boolean checkMinimal)
    {
        byte[] input;
        try
        {
            input = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MinetraException(2, e, new Object[] { "UTF-8 is not supported" });
        }
        // Deflates the UTF-8 bytes of the text. Inflate decodes with the same charset, so both
        // sides must stay UTF-8.
        Deflater compresser = new Deflater();
        compresser.setInput(input);
        compresser.finish();

        // Compress the data
        byte[] output = new byte[1024];
        byte[] compressedData = new byte[1024];
        int compressedDataLen = 0;
        while (!compresser.finished())
        {
            int outputLen = compresser.deflate(output);
            // One doubling is always enough. Each chunk is at most 1024 bytes, and after doubling
            // the free space is at least the old capacity, which is never below 1024.
            if (outputLen > compressedData.length - compressedDataLen)
            {
                byte[] newCompressedData = new byte[compressedData.length * 2];
                System.arraycopy(compressedData, 0, newCompressedData, 0, compressedDataLen);
                compressedData = newCompressedData;
            }
            System.arraycopy(output, 0, compressedData, compressedDataLen, outputLen);
            compressedDataLen += outputLen;
        }
        // end() frees the deflater's native memory; the instance cannot be used afterwards.
        compresser.end();
        if (checkMinimal)
        {
            return compressedDataLen < input.length ? ByteBuffer.wrap(compressedData, 0, compressedDataLen) : null;
        }
        else
        {
            return ByteBuffer.wrap(compressedData, 0, compressedDataLen);
        }
    }

    public static String inflate(ByteBuffer data)
    {
        // Decompress the bytes
        Inflater decompresser = new Inflater();
        // Reads the buffer from 0 to its limit and ignores the current position.
        byte[] input = new byte[data.limit()];
        (data).position(0);
        (data).get(input);
        decompresser.setInput(input);
        byte[] output = new byte[1024];
        byte[] uncompressedData = new byte[1024];
        int uncompressedDataLen = 0;
        while (!decompresser.finished())
        {
            int outputLen = 0;
            try
            {
                outputLen = decompresser.inflate(output);
                if (outputLen == 0 && !decompresser.finished()
                        && (decompresser.needsInput() || decompresser.needsDictionary()))
                {
                    throw new DataFormatException("Incomplete compressed data");
                }
            }
            catch (DataFormatException e)
            {
                decompresser.end();
                // Corrupt or non-deflate data surfaces as MinetraException code 2 instead of
                // DataFormatException.
                throw new MinetraException(2, e, new Object[] { "Incorrect compressed data" });
            }
            if (outputLen > uncompressedData.length - uncompressedDataLen)
            {
                byte[] newUncompressedData = new byte[uncompressedData.length * 2];
                System.arraycopy(uncompressedData, 0, newUncompressedData, 0, uncompressedDataLen);
                uncompressedData = newUncompressedData;
            }
            System.arraycopy(output, 0, uncompressedData, uncompressedDataLen, outputLen);
            uncompressedDataLen += outputLen;
        }
        decompresser.end();
        // Decode the bytes into a String
        try
        {
            return new String(uncompressedData, 0, uncompressedDataLen, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MinetraException(2, e, new Object[] { "UTF-8 is not supported" });
        }
    }

    // Static helper member for serializing blob of CompressedNode with
    // special handling for blobs
    public static void serialize(Serializer out, CompressedNode node) throws IOException
    {
        byte[] compressedText = toBytes(node);
        // Wire format is an int length followed by that many deflated bytes; deserialize reads
        // exactly this layout.
        out.writeInt(compressedText.length);
        out.writeBytes(compressedText, 0, compressedText.length);
    }

    // Static helper member for deserializing blob of CompressedNode with special
    // handling for blobs
    public static void deserialize(Deserializer in, CompressedNode node) throws IOException
    {
        int comprDataLen = in.readInt();
        InputStream comprDataStream = in.readStream(comprDataLen);
        byte[] comprData = new byte[comprDataLen];
        // readFully fails with EOFException if the stream holds fewer than comprDataLen bytes, so
        // a short read never reaches writeBlob.
        new DataInputStream(comprDataStream).readFully(comprData);
        // The received bytes are stored as they are, without being inflated or compressed again.
        writeBlob(ByteBuffer.wrap(comprData), node);
    }
}
