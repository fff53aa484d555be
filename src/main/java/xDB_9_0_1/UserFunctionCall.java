/*
 * Calls a user-defined function by returning a tail-call item instead of running its body.
 * evaluateCall binds the argument expressions to lazy sequences at once. It wraps them with the
 * function in a TailCall and places that in a single-item sequence. TailCall is an atomic value
 * only as a carrier, and it gives access to the function and the bindings through its getters.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Subclass of {@link AbstractUserFunctionCall} calling an implemented
 * {@link UserFunctionDefinition}
 */
public class UserFunctionCall extends AbstractUserFunctionCall {

    private final AbstractFunction[] arguments;

    public UserFunctionCall(XQueryStackTraceElementImpl info, UserFunctionDefinition name,
                            AbstractFunction[] args, boolean isImported) {
        super(info, name, args, isImported);
        this.arguments = args;
    }
    
    @Override
    public ResultSequence evaluateCall(final XQueryContext dynamicContext,
                                     boolean ordered, UserFunctionDefinition uf) {
        
        // Arguments are bound when evaluateCall runs, and the returned sequence only hands back
        // the prepared item.
        final UserFunctionCall.TailCall tailCall =
            new UserFunctionCall.TailCall(uf,
                        bindArguments(stackTraceElement, dynamicContext, ordered, 
                                uf, arguments, true));

        // Every computeItem call returns the same TailCall instance.
        return new SingleItemSequence(stackTraceElement, dynamicContext) {
            @Override
            public Item computeItem() {
                return tailCall;
            }
        };
    }

    /**
     * Wrapper class for tail calls within {@link UserFunctionCall}.
     */
    static class TailCall extends AtomicValue {

        private final UserFunctionDefinition userFunction;
        private final LazySequence[] bindings;

        public TailCall(UserFunctionDefinition userFunction, LazySequence[] bindings) {
            this.userFunction = userFunction;
            this.bindings = bindings;
        }

        public UserFunctionDefinition getUserFunction() {
            return userFunction;
        }

        public LazySequence[] getBindings() {
            return bindings;
        }
        
        @Override
        public int hashCode() {
            // hashCode and asString throw an internal error, so a tail-call item used as an
            // ordinary value, such as a hash key or a string, fails at once.
            throw new MinetraXQueryInternalException("tail call use");
        }

        @Override
        public String asString() {
            throw new MinetraXQueryInternalException("tail call use");
        }

        /**
         * Both the type code and the node type are 402, and the type name is "tailcall".
         */
        public short getTypeCode() {
            return 402;
        }

        public String getXQueryTypeName() {
            return "tailcall";
        }

        public short getNodeType() {
            return 402;
        }
    }
}
