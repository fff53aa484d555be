/*
 * Returns the item at a 1-based position in a sequence, reading the sequence lazily and stopping
 * at that item.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ItemAtFunction extends TypedFunction {
    private static final SequenceType[] argTypes;

    public boolean acceptsArgCount(final int argc) {
        return argc == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 350);
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final ResultSequence[] args) {
        ResultSequence arg0 = args[0];
        // index counts the items read so far, starting at 1 for the first item; zero or negative
        // positions are rejected before any item is read.
        int index = 1;
        int pos = args[1].computeItem().asInt();
        if (pos <= 0) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
        }
        
        Item value = arg0.nextItem();
        
        // Example: pos 3 reads three items and stops; a sequence of only two items runs out first,
        // value becomes null and the same XPTY0004 error is thrown.
        while (value != null && pos != index) {
            index++;
            value = arg0.nextItem();
        }
        
        if (value != null) {
            return ResultFactory.singleton(info, value);
        } else  {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Invalid position in second argument to function item-at");
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(final int argc) {
        return ItemAtFunction.argTypes;
    }

    static {
        argTypes = new SequenceType[] { SequenceType.ITEM_ZERO_OR_MORE, SequenceType.ofSchemaType((short) 305) };
    }
}
