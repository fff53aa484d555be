package xDB_9_0_1;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;

/**
 * A processing instruction of a stored document. It is kept as the character data of a text
 * node whose type is that of a processing instruction: the target, one space, then the data.
 */
public class StoredProcessingInstruction extends TextNode implements ProcessingInstruction {

    public StoredProcessingInstruction(Page page, int slot) {
        super(page, slot);
    }

    /** Creates a processing instruction of the given document, in no tree yet. */
    public static StoredProcessingInstruction create(StoredDocument document, String target, String data) {
        AbstractNode.checkQualifiedName(target, false);
        long ps = TextContentNode.createRecord(document, 1, PROCESSING_INSTRUCTION_NODE, true,
            target + " " + (data == null ? "" : data));
        Page page = pageOf(document.getPageSession(), ps);
        int slot = toSlot(ps);
        return new StoredProcessingInstruction(page, slot);
    }

    private int split(String content) {
        int i = content.indexOf(' ');
        return (i < 0) ? content.length() : i;
    }

    public String getTarget() {
        String content = getContent();
        return content.substring(0, split(content));
    }

    @Override
    public String getData() {
        String content = getContent();
        int i = split(content);
        return (i >= content.length()) ? "" : content.substring(i + 1);
    }

    @Override
    public void setData(String data) throws DOMException {
        checkWritable();
        setContent(getTarget() + " " + (data == null ? "" : data));
    }

    @Override
    public String getNodeName() {
        return getTarget();
    }

    @Override
    public short getNodeType() {
        return PROCESSING_INSTRUCTION_NODE;
    }

    @Override
    public String getNodeValue() {
        return getData();
    }

    @Override
    public String getTextContent() {
        return getData();
    }

    @Override
    public String getStringValue() {
        return getData();
    }
}
