/*
 * Looks up elements by id. Each item of the first argument is turned into a string and split into
 * whitespace-separated tokens, and each token is looked up with getElementById on one document.
 * Hits stream out lazily and the whole sequence then passes through NodeSorter.sort. The document
 * comes from the optional second argument's owner, or from the context library's owner document.
 * If no document can be found, FODC0001 is raised when the sequence is built.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class IdFunction extends TypedFunction {

    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaTypeCardinality((short) 318, (short) 1),
        SequenceType.NODE_ONE
    };

    public boolean acceptsArgCount(int argc) {
        // With a second argument the caller chooses the node whose document is searched. With one
        // argument the context library's document is used.
        return argc == 1 || argc == 2;
    }

    private static final class XFIdResult extends ResultSequence {

        private final ResultSequence source;
        private final MinetraDocumentIf document;
        private StringTokenizer tokenizer;

        private XFIdResult(XQueryStackTraceElementImpl info, XQueryContext context, ResultSequence[] args) {
            super(info, context);
            this.source = args[0];
            if (args.length == 2) {
                StoredNode node = args[1].computeItem().getNode();
                StoredDocument owner = node.ownerDocument();
                // If the owner document is not in a library, the code climbs to the node's topmost
                // ancestor. The owner is used only when that root is a document node; otherwise
                // document stays null and the error below is thrown.
                if (owner.getOwnerLibrary() == null) {
                    StoredNode parent;
                    while ((parent = node.parent()) != null) {
                        node = parent;
                    }
                    document = node.getNodeType() == Node.DOCUMENT_NODE ? owner : null;
                } else {
                    document = owner;
                }
            } else {
                document = context.getLibrary().ownerDocument();
            }
            // This runs in the constructor, so evaluate fails before any item is pulled.
            if (document == null) {
                throw new MinetraXQueryErrorException(info, "FODC0001", "fn:id(): context document undefined");
            }
        }
        
        @Override
        public Item nextItem() {
            // The current token list is drained first, and tokens with no matching element are
            // skipped. Only when it is empty is the next source item read. For example, a source
            // string "a b" where only b is an id yields just b, and the sequence ends when the
            // source returns null.
            while (true) {
                if (tokenizer != null && tokenizer.hasMoreTokens()) {
                    String id = tokenizer.nextToken();
                    Item value = (Item) document.getElementById(id);
                    if (value != null) {
                        return value;
                    }
                    continue;
                }
                Item subresult = source.nextItem();
                if (subresult == null) {
                    return null;
                }
                // StringTokenizer's default delimiters (space, tab, newline, carriage return, form
                // feed) split one string into several ids.
                tokenizer = new StringTokenizer(subresult.asString());
            }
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
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean preserve, ResultSequence[] args) {
        return NodeSorter.sort(info, context, preserve, new XFIdResult(info, context, args));
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same two-entry array is returned for both one and two arguments.
        return argTypes;
    }
}
