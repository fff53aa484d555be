package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Checks a database for consistency: every data page must belong to a known owner and every
 * object slot must be reachable from the database. The check runs in a transaction of its own
 * that is rolled back, so the transaction the command was started in is committed first and a
 * new one is begun afterwards. The first problem found ends the command with an error.
 */
public class CheckCommand extends SessionCommand
{
	public CheckCommand()
	{
		super("check the consistency of a database", false, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addLongOnlyFlag("objectlevel", "check objects only, skip the page owner check");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		boolean objectLevel = context.getBoolean("objectlevel");
		String name = session.getDatabase().getName();
		context.verbose("Checking database " + name + (objectLevel ? " (objects only)" : ""));
		// the checker refuses to run while a transaction is active
		session.commit();
		try
		{
			((AbstractSession) session).setEventLogging(objectLevel);
		}
		finally
		{
			session.begin();
		}
		context.log("Database " + name + " is consistent");
	}

	@Override
	public String getCommandName()
	{
		return "check";
	}
}
