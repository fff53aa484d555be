package xDB_9_0_1;

/**
 * A call of a function in a query: a built-in or module function, which makes its result from
 * the argument expressions in the namespace scope of the call, or a user-defined function,
 * whose body runs at once with the arguments bound to its parameters (the tail-call form is
 * {@link UserFunctionCall}).
 */
public class FunctionCall extends AbstractFunction
{
    private final FunctionDefinition function;
    private final UserFunctionDefinition userFunction;
    private final NamespaceBindings.Scope scope;
    private final AbstractFunction[] args;
    private final boolean isImported;

    /** A call of a built-in function. */
    public FunctionCall(XQueryStackTraceElementImpl info, FunctionDefinition function, NamespaceBindings.Scope scope,
            AbstractFunction[] args)
    {
        super(info);
        this.function = function;
        this.userFunction = null;
        this.scope = scope;
        this.args = args;
        this.isImported = false;
    }

    /** A call of a function of a Java module. */
    public FunctionCall(XQueryStackTraceElementImpl info, ModuleFunction function, NamespaceBindings.Scope scope,
            AbstractFunction[] args)
    {
        this(info, (FunctionDefinition) function, scope, args);
    }

    /** A call of a user-defined function; isImported tells that it lives in another module. */
    public FunctionCall(XQueryStackTraceElementImpl info, UserFunctionDefinition function, AbstractFunction[] args,
            boolean isImported)
    {
        super(info);
        this.function = null;
        this.userFunction = function;
        this.scope = null;
        this.args = args;
        this.isImported = isImported;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered)
    {
        if (userFunction != null)
        {
            LazySequence[] bindings = AbstractUserFunctionCall.bindArguments(info, context, ordered, userFunction, args,
                    false);
            return AbstractUserFunctionCall.invoke(context, ordered, userFunction, bindings, isImported);
        }
        if (scope == null)
        {
            return function.createResult(info, context, ordered, args);
        }
        // the function resolves prefixes in the scope of the call
        NamespaceBindings.Scope outer = context.getScope();
        context.setScope(scope);
        try
        {
            return function.createResult(info, context, ordered, args);
        }
        finally
        {
            context.setScope(outer);
        }
    }

    @Override
    public SequenceType getSignature()
    {
        if (userFunction != null)
        {
            SequenceType type = userFunction.getReturnType();
            return type != null ? type : SequenceType.ITEM_ZERO_OR_MORE;
        }
        return function.getSignature();
    }

    /** The built-in or module function called, or null for a user-defined function. */
    public FunctionDefinition getFunction()
    {
        return function;
    }

    /** The user-defined function called, or null for a built-in or module function. */
    public UserFunctionDefinition getUserFunction()
    {
        return userFunction;
    }

    public AbstractFunction[] getArguments()
    {
        return args;
    }

    public NamespaceBindings.Scope getScope()
    {
        return scope;
    }
}
