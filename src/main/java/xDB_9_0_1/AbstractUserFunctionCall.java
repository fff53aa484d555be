package xDB_9_0_1;

/**
 * A call of a function declared in a query or library module. The arguments are bound to the
 * function's first variable slots as lazy sequences, checked against the declared parameter
 * types, and the body is evaluated in a context holding these bindings (for a function of an
 * imported module, in that module's context).
 *
 * Calls in tail position return a tail call marker (see UserFunctionCall) instead of running
 * the body; {@link #invoke} runs a body and keeps running the bodies such markers name, so
 * that tail recursion does not deepen the Java stack.
 */
public abstract class AbstractUserFunctionCall extends AbstractFunction {
    protected final XQueryStackTraceElementImpl stackTraceElement;
    protected final UserFunctionDefinition function;
    protected final boolean isImported;
    private final AbstractFunction[] args;

    public AbstractUserFunctionCall(XQueryStackTraceElementImpl info, UserFunctionDefinition function, AbstractFunction[] args,
            boolean isImported) {
        super(info);
        this.stackTraceElement = info;
        this.function = function;
        this.args = args;
        this.isImported = isImported;
    }

    /**
     * Evaluates the call for the given function.
     */
    public abstract ResultSequence evaluateCall(XQueryContext context, boolean ordered, UserFunctionDefinition uf);

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return evaluateCall(context, ordered, function);
    }

    @Override
    public SequenceType getSignature() {
        SequenceType type = function.getReturnType();
        return type != null ? type : SequenceType.ITEM_ZERO_OR_MORE;
    }

    public UserFunctionDefinition getFunction() {
        return function;
    }

    public AbstractFunction[] getArguments() {
        return args;
    }

    /**
     * Binds the arguments to the function's parameters: one lazy sequence per argument, checked
     * against the parameter type with type promotion. With force the arguments are evaluated
     * completely now, so that the bindings no longer depend on the caller's evaluation.
     */
    public static LazySequence[] bindArguments(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
            UserFunctionDefinition uf, AbstractFunction[] args, boolean force) {
        SequenceType[] types = uf.getArgumentTypes();
        LazySequence[] bindings = new LazySequence[Math.max(uf.getSlotCount(), args.length)];
        for (int i = 0; i < args.length; i++) {
            SequenceType type = (types != null && i < types.length) ? types[i] : null;
            // an atomic parameter type takes the atomized argument (function conversion rules)
            AbstractFunction arg = (type != null && type.isAtomicType()) ? new XQueryTreeWalker.Atomize(args[i].getInfo(), args[i])
                    : args[i];
            bindings[i] = new LazySequence(arg, context, ordered, type, info, "Illegal type in parameter {0} to {1}",
                    new Object[] { i + 1, uf.getName() }, true, force);
        }
        return bindings;
    }

    /**
     * Runs the body of the function with the given bindings and returns its result. While the
     * result is a tail call marker, the body of the function it names runs next, with the
     * marker's bindings.
     */
    public static ResultSequence invoke(XQueryContext context, boolean ordered, UserFunctionDefinition uf, LazySequence[] bindings,
            boolean isImported) {
        UserFunctionDefinition current = uf;
        LazySequence[] currentBindings = bindings;
        while (true) {
            XQueryContext bodyContext = isImported ? context.withNamespace(current.getName().getNamespaceURI()) : context;
            ResultSequence result = current.getBody().evaluate(bodyContext.withBindings(currentBindings), ordered);
            Item first = result.nextItem();
            if (first instanceof UserFunctionCall.TailCall) {
                UserFunctionCall.TailCall tailCall = (UserFunctionCall.TailCall) first;
                current = tailCall.getUserFunction();
                currentBindings = tailCall.getBindings();
                continue;
            }
            return new PrependedResult(result.getInfo(), context, first, result);
        }
    }

    /**
     * The item read to look for a tail call marker, followed by the rest of the result.
     */
    private static final class PrependedResult extends ResultSequence {
        private Item first;
        private final ResultSequence rest;
        private boolean started;

        PrependedResult(XQueryStackTraceElementImpl info, XQueryContext context, Item first, ResultSequence rest) {
            super(info, context);
            this.first = first;
            this.rest = rest;
        }

        @Override
        public Item nextItem() {
            if (!started) {
                started = true;
                Item item = first;
                first = null;
                return item;
            }
            return rest.nextItem();
        }

        @Override
        public int getProperties() {
            return rest.getProperties();
        }
    }
}
