package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * xdb:rename-to($node, $name): gives an element, attribute or processing instruction a new
 * name. A name given as a string is resolved against the node's in-scope namespaces. The
 * renaming is recorded as a pending update; the call returns the empty sequence.
 */
public class RenameFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.NODE_ONE, SequenceType.ofSchemaType((short) 348) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        StoredNode node = args[0].nextItem().getNode();
        short kind = node.getNodeType();
        if (kind != 1 && kind != 2 && kind != 7) {
            throw new MinetraXQueryErrorException(info, "XUTY0012", "Only elements, attributes and processing instructions can be renamed");
        }
        Item nameItem = args[1].nextItem();
        QNameValue name;
        if (nameItem.getTypeCode() == 332) {
            name = nameItem.toQName(context.getScope());
        } else {
            name = QNameValue.parseNodeQName(node, nameItem.asString(), kind == 1);
        }
        context.addModification(new Modifications.RenameModification(info, node, name), info);
        return new EmptyNodeIterator(info);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 350, (short) 4);
    }

    public boolean isUpdating() {
        return true;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
