package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * xdb:get-nodes-by-key($index-name, $key) and xdb:get-nodes-by-key($node, $index-name, $key):
 * the nodes that the named index holds under the key, read as a key of the index's type (an int
 * index takes 7 and '7' alike). The index is searched from the given node
 * (from the query's library without one) upwards: on each ancestor, and from a document on its
 * library and the libraries above, the first index of that name is used. Without such an index
 * the result is an error (FODC0002).
 */
public class GetNodesByKeyFunction extends TypedFunction {
    private static final SequenceType STRING_ONE = SequenceType.ofSchemaType((short) 318);
    private static final SequenceType ANY_ATOMIC_ONE = SequenceType.ofSchemaType((short) 348);

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        int first = args.length - 2;
        Node start = (first == 1) ? args[0].nextItem().getNode() : (Node) context.getLibrary();
        String indexName = args[first].nextItem().asString();
        Item key = args[first + 1].nextItem();
        MinetraIndexIf index = findIndex(start, indexName);
        if (index == null) {
            throw new MinetraXQueryErrorException(info, "FODC0002", "No index named \"" + indexName + "\" found");
        }
        List<Item> nodes = new ArrayList<Item>();
        for (MinetraNodeIteratorIf it = index.getNodesByKey(keyOf(index, key)); it.hasNext();) {
            nodes.add((Item) it.next());
        }
        return new ItemListSequence(info, context, nodes);
    }

    /** The key as the index holds its keys: a number for an index of numbers, else the string. */
    private static Object keyOf(MinetraIndexIf index, Item key) {
        switch (((AbstractIndex) index).getKeyType()) {
        case 1:
            return key.asInt();
        case 2:
            return key.asLong();
        case 3:
            return key.asFloat();
        case 4:
            return key.asDouble();
        default:
            return key.asString();
        }
    }

    private static MinetraIndexIf findIndex(Node node, String indexName) {
        for (; node != null; node = (node instanceof Document) ? ((StoredDocument) node).getOwnerLibrary() : node.getParentNode()) {
            if (node instanceof AbstractNode) {
                IndexList indexList = ((AbstractNode) node).getIndexListIfAny();
                if (indexList != null) {
                    MinetraIndexIf index = indexList.getIndex(indexName);
                    if (index != null) {
                        return index;
                    }
                }
            }
        }
        return null;
    }

    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        SequenceType[] types = new SequenceType[argc];
        for (int i = 0; i < argc; i++) {
            types[i] = (argc == 3 && i == 0) ? SequenceType.NODE_ONE : (i == argc - 1) ? ANY_ATOMIC_ONE : STRING_ONE;
        }
        return types;
    }
}
