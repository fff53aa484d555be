/*
 * Selects the processing-instruction children of the context node whose target equals the
 * normalized step text, and works as a cursor. getNodeForBoolean restarts at the first child and
 * stops on the first match, getLastNode resumes from the cached node and stops on the next match,
 * and getSize counts all matches once and caches the count in size.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Test for a processing instruction node (..)/processing-instruction()
 * 
 */
public class ChildProcessingInstructionStep extends NameReference {

    public ChildProcessingInstructionStep(String text) throws QueryException {
        super(text);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    /**
     * Only direct children of contextNode are tested. A match is a processing instruction whose
     * target equals NodeUtils.normalizeName(text). cachedIndex ends at 1 on a hit and 0 otherwise.
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        cachedIndex = 0;
        cachedNode = (XmlNode) contextNode.getFirstChild();
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cachedNode).getTarget())) {
                cachedIndex++;
                break;
            }
            cachedNode = (XmlNode) cachedNode.getNextSibling();
        }
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Resumes from the previous match, so getNodeForBoolean must have run first and returned a
        // non-null node; cachedIndex grows by one for each further match.
        cachedNode = (XmlNode) cachedNode.getNextSibling();
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cachedNode).getTarget())) {
                cachedIndex++;
                break;
            }
            cachedNode = (XmlNode) cachedNode.getNextSibling();
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        // A size of -1 means not yet counted; the count walks its own local node, so cachedNode
        // and cachedIndex stay as they are.
        if (size != -1) {
            return size;
        }
        size = 0;
        XmlNode cNode = (XmlNode) contextNode.getFirstChild();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cNode).getTarget())) {
                size++;
            }
            cNode = (XmlNode) cNode.getNextSibling();
        }
        return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // The copy keeps only the text; it has no context or cursor until setContext and
        // getNodeForBoolean are called on it.
        return new ChildProcessingInstructionStep(text);
    }
}
