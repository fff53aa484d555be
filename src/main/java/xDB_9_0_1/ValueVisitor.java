/*
 * Base class whose single visit method receives a library node.
 */
package xDB_9_0_1;

public abstract class ValueVisitor
{
	public abstract void visit(LibraryNode ln);
}
