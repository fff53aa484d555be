/*
 * Declares a match result that also reports whether it is empty, its current position and its last
 * position.
 */
package xDB_9_0_1;

public abstract interface PositionalSequence extends MatchResult
{
	public abstract boolean isEmpty();
	
	public abstract int getPosition();

	public abstract int getLastPosition();
}
