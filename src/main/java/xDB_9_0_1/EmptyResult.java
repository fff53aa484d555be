/*
 * Function that always evaluates to an EmptyNodeIterator and reports a count of zero without
 * evaluating anything, under a signature of type code 350 with cardinality code 4.
 */
package xDB_9_0_1;

/**
 * A dummy function that returns the empty sequence.
 */
public class EmptyResult extends AbstractFunction {

	public EmptyResult( XQueryStackTraceElementImpl info ) {
		super( info );
	}

	@Override
	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality( (short) 350, (short) 4 );
	}

	@Override
	public ResultSequence evaluate( XQueryContext context, boolean ordered ) {
		return new EmptyNodeIterator( info );
	}

	@Override
	public long evaluateCount( XQueryContext context ) {
		return 0L;
	}

}
