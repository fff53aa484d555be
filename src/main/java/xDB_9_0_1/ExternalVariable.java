/*
 * Evaluates an external variable by reading the values the query context holds under its QName and
 * converting them to items through ConvertingResultIterator. Each evaluation builds a new result,
 * and an unknown name is reported as XPDY0002.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ExternalVariable extends AbstractFunction {

    public ExternalVariable(XQueryStackTraceElementImpl info, QName q) {
        super(info);
        name = q;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new ExternalVarResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    private class ExternalVarResult extends ConvertingResultIterator {
        public ExternalVarResult(XQueryContext context) {
            // In the error message, {1} is filled with the variable name and {0} with the class of
            // the rejected value.
            super(ExternalVariable.this.info, context, "class \"{0}\" is not a legal value for external variable {1}", name);
            sequence = context.getVariableValues(name);
            if (sequence == null) {
                throw new MinetraXQueryErrorException(ExternalVariable.this.info, "XPDY0002", "unknown external variable " + name);
            }
        }

        @Override
        public Item nextItem() {
            // Each fetch is bracketed by enterVariable and exitVariable with -1 on the context.
            context.enterVariable(-1);
            Item value = super.nextItem();
            context.exitVariable(-1);
            return value;
        }

        @Override
        public int getSizeHint() {
            // A hint of 0 is always reported, whatever the variable holds.
            return 0;
        }

        @Override
        public Iterator<?> getSequence() {
            // Returns the single iterator taken in the constructor, which meets the superclass's
            // need for a stable sequence.
            return sequence;
        }

        private Iterator<?> sequence;
    }

    private final QName name;
}
