/*
 * Implements fn:idref. The first argument's values are collected into a set of strings. A tree
 * walker over the document then yields elements whose values match and attributes whose
 * ID-reference type codes match. The document comes from the second argument's node, or else from
 * the context library. Results are produced lazily: each nextItem() resumes from the stored
 * walker, current node and attribute index.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.traversal.TreeWalker;

public class IdRefFunction extends TypedFunction {
    /**
     * The same two argument types are returned for both arities.
     */
    private static final SequenceType[] signatures = {
        SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1),
        SequenceType.NODE_ONE
    };

    public boolean acceptsArgCount(int argc) {
        return argc == 1 || argc == 2;
    }

    private static class XFIdRefResult
        extends ResultSequence
    {
        private TreeWalker treeWalker;
        private boolean empty;
        /**
         * Duplicate input values collapse to one entry.
         */
        private HashSet<String> matchedValues;
        private NamedNodeMap attributeList;
        private int attributeIndex;
        private StoredNode currentNode;
        /**
         * Stops a matching element from being returned again when nextItem() resumes on it to scan
         * its attributes.
         */
        private boolean currentNodeReturned;
        
        public XFIdRefResult(XQueryStackTraceElementImpl info, XQueryContext context, ResultSequence[] args) {
            super(info, context);
            StoredDocument document;
            // With two arguments, the second one's node gives the document; with one argument, the
            // library's document is used.
            if (args.length == 2) {
                document = args[1].computeItem().getNode().getDocument();
            } else {
                document = context.getLibrary().getDocument();
            }
            // Raises FODC0001 when there is no document, or when the document has no owning
            // library.
            if (document == null || document.getOwnerLibrary() == null) {
                throw new MinetraXQueryErrorException(info, "FODC0001", "fn:idref(): context document undefined");
            }
            ResultSequence result = args[0];
            Item value = result.nextItem();
            // An empty value sequence ends the result at once, without walking the document.
            if (value == null) {
                empty = true;
                return;
            }
            matchedValues = new HashSet<String>();
            for (; value != null; value = result.nextItem())
                matchedValues.add(value.asString());
            // The walk starts at the document node and does not expand entity references.
            treeWalker = document.createTreeWalker(document, 3, null, false);
            // The walker is primed with the first node so nextItem() can resume from stored state.
            currentNode = (StoredNode) treeWalker.nextNode();
            attributeList = currentNode.getAttributes();
            attributeIndex = 0;
        }

        @Override
        public Item nextItem() {
            if (empty)
                return null;
            do {
                // a matching element is returned once, its attributes are scanned afterwards
                if (!currentNodeReturned && matchesNode(currentNode)) {
                    currentNodeReturned = true;
                    return currentNode;
                }
                while (attributeList != null && attributeIndex < attributeList.getLength()) {
                    // The index moves forward before matching, so a returned attribute is not
                    // checked again on the next call.
                    StoredAttribute attr = (StoredAttribute) attributeList.item(attributeIndex++);
                    if (matchesAttribute(attr))
                        return attr;
                }

                // Moves to the next node and resets the per-node state; when the walker runs out,
                // the result is exhausted.
                currentNode = (StoredNode) treeWalker.nextNode();
                if (currentNode == null) {
                    empty = true;
                    return null;
                }
                attributeList = currentNode.getAttributes();
                attributeIndex = 0;
                currentNodeReturned = false;
            } while (true);
        }

        private boolean matchesNode(StoredNode aNode) {
            short type = aNode.getTypeCode();
            // Type code 325 compares the whole value; type code 326 splits it on whitespace, so "a
            // b c" matches a set holding "b".
            if (type == 325) {
                if (matchedValues.contains(aNode.getNodeValue()))
                    return true;
            } else if (type == 326) {
                StringTokenizer tok = new StringTokenizer(aNode.getNodeValue());
                do {
                    if (!tok.hasMoreTokens())
                        break;
                    if (matchedValues.contains(tok.nextToken()))
                        return true;
                } while (true);
            }
            return false;
        }

        private boolean matchesAttribute(StoredAttribute aNode) {
            short type = aNode.getTypeCode();
            short attype = aNode.getAttributeType();
            // An attribute matches if either its type code or its attribute type marks it as a
            // single reference (325 or 2) or as a token list (326 or 3).
            if (type == 325 || attype == 2) {
                if (matchedValues.contains(aNode.getNodeValue()))
                    return true;
            } else if (type == 326 || attype == 3) {
                StringTokenizer tok = new StringTokenizer(aNode.getNodeValue());
                do {
                    if (!tok.hasMoreTokens())
                        break;
                    if (matchedValues.contains(tok.nextToken()))
                        return true;
                } while (true);
            }
            return false;
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }

    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence args[])
    {
        return new XFIdRefResult(info, context, args);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return signatures;
    }
}
