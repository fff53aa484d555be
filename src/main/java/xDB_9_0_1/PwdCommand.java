package xDB_9_0_1;

/**
 * Prints the current library path of the command line session, the path that cd sets and that
 * relative paths of the other commands start from.
 */
public class PwdCommand extends CommandLine
{
	public PwdCommand()
	{
		super("print the current library path");
	}

	@Override
	public void execute(CommandContext context) throws Exception
	{
		context.log(context.getSessionContext().currentPath);
	}

	@Override
	public String getCommandName()
	{
		return "pwd";
	}
}
