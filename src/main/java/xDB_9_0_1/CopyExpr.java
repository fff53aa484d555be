package xDB_9_0_1;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Copy-modify-return: each source is copied into its own temporary document and bound to a
 * variable. The modify expression updates only those copies, and the return expression sees the
 * result.
 */
public class CopyExpr extends AbstractFunction
{
	// The list of items from which new nodes are created
	private final List<CopySource> copySources;
	private AbstractFunction returnExpr;
	private AbstractFunction modifyExpr;

	public CopyExpr( XQueryStackTraceElementImpl info )
	{
		super( info );
		copySources = new ArrayList<CopySource>( 1 );
	}

	/**
	 * Adds the given expression as a source of nodes.
	 * @param source the expression to add
	 * @param varAddress The location where a new node, constructed from the
	 * given expression, must be stored.
	 */
	public void addCopySource( AbstractFunction source, int varAddress )
	{
		copySources.add( new CopySource( source, varAddress, null ) );
	}

	/**
	 * Sets the Expression that performs the updates.
	 * @param modifyExpr the Expression
	 */
	public void setModifyExpr( AbstractFunction modifyExpr )
	{
		this.modifyExpr = modifyExpr;
	}

	/**
	 * Sets the Expression that gives the result of this CopyExpr.
	 * @param returnClause the Expression
	 */
	public void setReturnExpr( AbstractFunction returnClause )
	{
		returnExpr = returnClause;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultSequence evaluate( XQueryContext context, boolean ordered )
	{
		XQueryContext newContext = context.copyBindings();

		HashSet<StoredDocument> targetDocs = new HashSet( 2 );
		for ( CopySource source: copySources ) {
			// Sources with a negative address are neither copied nor bound.
			if ( CopySource.getVarAddress( source ) >= 0 ) {
				StoredDocument targetDocument = context.getSession().getTemporaryDOMImplementation().createDocument();
				// The source must yield exactly one node; otherwise XUTY0013 is raised.
				ResultSequence sourceResult = CopySource.getSource( source ).evaluate( context,
				                                                                   ordered ).checkType( CopySource
				                                                                                    .getSource( source )
				                                                                                    .getInfo(),
				                                                                                "input to copy expression",
				                                                                                new Object[0],
				                                                                                SequenceType.NODE_ONE,
				                                                                                false,
				                                                                                "XUTY0013" );
				StoredNode node = copyNode( targetDocument, sourceResult );

				SessionBoundValue binding = new SessionBoundValue( node );
				newContext.setBinding( CopySource.getVarAddress( source ), binding );
				// Collected so that pending updates are applied only to these temporary documents.
				targetDocs.add( targetDocument );
			}
		}
		java.util.List<Modification> list = new ArrayList( );
		try {
			// The second call in finally always runs, even if the modify expression throws. Its
			// return value is the list applied below.
			list = context.applyModifications( list );
			// Execute the modifying part of the CopyExpr
			ResultSequence result = modifyExpr.evaluate( newContext, ordered );

			// Fully drained so every update of the modify expression gets recorded.
			while ( ( result.nextItem() ) != null ) {
			}
		} finally {
			list = context.applyModifications( list );
		}
		// Runs before the return expression, so that expression sees the modified copies.
		// Revalidation is skipped.
		PendingUpdates.validate( info, list, MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP, targetDocs );

		// Now return the result
		return returnExpr.evaluate( newContext, ordered );
	}

	private StoredNode copyNode( StoredDocument targetDocument, ResultSequence sourceRes )
	{
		StoredNode node = sourceRes.nextItem().getNode();
		// 9 is the document node type
		if ( node.getNodeType() == 9 ) {
			for ( StoredNode childNode: node.getChildren() ) {
				StoredNode importedNode = targetDocument.importNode( childNode, true );
				targetDocument.addChild( importedNode );
			}
			return targetDocument;
		} else {
			return targetDocument.importNodeCopy( node, true, true );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SequenceType getSignature()
	{
		return returnExpr.getSignature();
	}

	private static final class CopySource
	{
		private final AbstractFunction source;
		private final int varAddress;

		private CopySource( AbstractFunction source, int varAddress )
		{
			this.source = source;
			this.varAddress = varAddress;
		}

		/**
		 * The third argument is ignored; addCopySource passes null.
		 */
		public CopySource( AbstractFunction source, int varAddress, CopySourceHelper unused )
		{
			this( source, varAddress );
		}

		public static int getVarAddress( CopySource copySource )
		{
			return copySource.varAddress;
		}

		public static AbstractFunction getSource( CopySource copySource )
		{
			return copySource.source;
		}
	}
}
