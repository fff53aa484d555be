/*
 * Base for a chain of stages, each linked to a fixed successor; process returns the stage that the
 * caller continues with.
 */
package xDB_9_0_1;

import java.io.IOException;

public abstract class ChainedStage
{
	private final ChainedStage next;

	public ChainedStage(ChainedStage next)
	{
		this.next = next;
	}

	public ChainedStage getNext()
	{
		return this.next;
	}

	public abstract ChainedStage process(Serializer serializer,
			ChainedStage stage) throws IOException;
}
