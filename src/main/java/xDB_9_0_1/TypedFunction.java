package xDB_9_0_1;

/** Base class for functions whose arguments are evaluated and converted
 * to the expected argument types before the function is evaluated.
*/
public abstract class TypedFunction implements FunctionDefinition {
  
  public final ResultSequence createResult( XQueryStackTraceElementImpl sti, XQueryContext context, boolean ordered,
    AbstractFunction[] args ) {
    ResultSequence[] evaluatedArgs= new ResultSequence[args.length];
    // The expected types are indexed per argument and must cover args.length entries.
    SequenceType[] exptypes= getArgumentTypes( args.length );
    for( int i= 0; i < args.length; i++ ) {
      // A matching signature is evaluated with no runtime check.
      if( args[i].getSignature().matchesType( exptypes[i] ) ) {
        evaluatedArgs[i]= args[i].evaluate( context, ordered );
      } else {
        String msg= "Illegal type in parameter {0} to {1}";
        // When an atomic type is expected from a non-atomic argument, the value is atomized before
        // the check. {0} is the 1-based argument position and {1} the function name.
        if( exptypes[i].isAtomicType() && !args[i].getSignature().isAtomicType() )
          evaluatedArgs[i]= args[i].evaluate( context, ordered ).atomize().checkType( args[i].getInfo(), msg, new Object[] { i + 1,
            sti.getFunctionQName() }, exptypes[i], true );
        else
          evaluatedArgs[i]= args[i].evaluate( context, ordered ).checkType( args[i].getInfo(), msg, new Object[] { i + 1,
            sti.getFunctionQName() }, exptypes[i], true );
      }
    }
    return evaluate( sti, context, ordered, evaluatedArgs );
  }

  public abstract ResultSequence evaluate( XQueryStackTraceElementImpl sti, XQueryContext context, boolean ordered, ResultSequence[] args );
  
  /** Returns the sequence types of the arguments of this function. */
  public abstract SequenceType[] getArgumentTypes( int argc );

  public boolean isUpdating() {
    return false;
  }
}
