/*
 * Calls an extension function from a query. evaluate looks up the implementation by the declared
 * function's name. The inner result class evaluates each argument expression, type-checks it
 * against the declared parameter types, passes the wrapped values to the extension, and iterates
 * the flattened array that comes back. When a return type is declared, the result sequence is
 * wrapped in a type check.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Iterator;

public class ExternalFunctionCall extends AbstractFunction {
    private final AbstractFunction[] args;
    private final UserFunctionDefinition function;

    public ExternalFunctionCall(XQueryStackTraceElementImpl info, UserFunctionDefinition function, AbstractFunction[] args) {
        super(info);
        this.function = function;
        this.args = args;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        MinetraXQueryExtensionFunctionIf extensionFunction = context.getExtensionFunction(this.function.getName());
        // A function declared external with no implementation registered in this context fails
        // here, with its name and arity in the message, such as f/2.
        if (this.function.isExternal() && extensionFunction == null) {
            throw new MinetraXQueryErrorException(this.info, null,
                    "Access to undefined external function " + this.function.getName() + "/" + this.function.getArity());
        }
        if (this.function.getReturnType() != null) {
            return (new ExternalFunctionResult(this.info, context, extensionFunction)).checkType(this.info,
                    "return type of external function {0}", new Object[] { this.function.getName() }, this.function.getReturnType(), true);
        }
        return new ExternalFunctionResult(this.info, context, extensionFunction);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    private class ExternalFunctionResult extends ConvertingResultIterator {
        private final FlatteningIterator result;

        public ExternalFunctionResult(XQueryStackTraceElementImpl info, XQueryContext context, MinetraXQueryExtensionFunctionIf extensionFunction) {
            super(info, context, "Value returned from external function {1} of class \"{0}\" is not a legal result for external functions",
                    extensionFunction.getClass().getName());

            ResultSequence res;
            // Arguments are evaluated eagerly in the constructor, so the extension is called when
            // evaluate runs rather than when the result is first read.
            ArgumentValue[] params = new ArgumentValue[ExternalFunctionCall.this.args.length];
            SequenceType[] signature = ExternalFunctionCall.this.function.getArgumentTypes();
            Object[] result;
            try {
                for (int i = 0; i < ExternalFunctionCall.this.args.length; i++) {
                    res = ExternalFunctionCall.this.args[i].evaluate(context, true);
                    // A null entry among the declared types means that parameter is passed through
                    // without a check.
                    if (signature[i] != null) {
                        res = res.checkType(info, "parameter #{0} to external function {1}",
                                new Object[] { Integer.valueOf(i), ExternalFunctionCall.this.function.getName() }, signature[i], true);
                    }
                    params[i] = new ArgumentValue(res);
                }
                result = extensionFunction.call(params);
            } finally {
                // Each argument created so far is closed, whether the call returned or something
                // threw; entries still null after an early failure are skipped. As a result, the
                // extension cannot keep using its arguments after call returns.
                for (ArgumentValue param : params) {
                    if (param != null) {
                        param.close();
                    }
                }
            }
            this.result = new FlatteningIterator(result);
        }

        @Override
        public int getSizeHint() {
            return 0;
        }

        @Override
        public Iterator<?> getSequence() {
            return this.result;
        }
    }
}
