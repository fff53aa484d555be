/*
 * Command that walks each target and, for every library found, clears the non-searchable flag, or
 * inverts it when the flip option is given. The recursion stops at any node that is not a library,
 * so only libraries reached through an unbroken chain of libraries are changed.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

public class RepairSearchableCommand extends AbstractCommand
{
	public RepairSearchableCommand()
	{
		super("repairs library non-searchable flag from 9.0.0.", true, true);
	}
	
	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addFlag('l', "flip", "Flip flag (instead of clearing flag)");
	}
	
	@Override
	public String getCommandName()
	{
		return "repair-searchable";
	}

	@Override
	public void execute(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception
	{
		final boolean flip = context.getBoolean("flip");
		for (final MinetraLibraryChildIf lc : targets)
			repairLibraryTree(context, lc, flip);
	}

	private void repairLibraryTree(CommandContext context, MinetraLibraryChildIf lc, boolean flip)
	{
		// 201 is the node type of a library
		if (lc.getNodeType() != 201)
			return;
		final MinetraLibraryIf lib = (MinetraLibraryIf)lc;
		final boolean oldNonSearchable = lib.getNonSearchable();
		// Without flip the flag is always cleared. A library that is already searchable is neither
		// logged nor written, because the values compare equal below.
		final boolean nonSearchable = flip ? !oldNonSearchable : false;
		if (nonSearchable != oldNonSearchable)
		{
			context.verbose("Setting non-searchable flag to " + nonSearchable + " on library " + lib.getFullPath());
			lib.setNonSearchable(nonSearchable);
		}
		for (MinetraLibraryChildIf child : lib.getChildren())
			repairLibraryTree(context, child, flip);
	}
}
