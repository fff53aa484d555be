/*
 * Command that deletes a database. It is run as the superuser, takes the database name from its
 * single argument, and passes the name to the user action inside an open session.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 *
 * The command to be used to delete a database.
 *
 */
public class DeleteDatabaseCommand extends SessionCommand {

	public DeleteDatabaseCommand() {
		super("delete a database", true, SUPERUSER_NAME);
	}

	@Override
	public void addStandardOptions() {
		super.addStandardOptions();
		addArgument("database", "name of database to delete");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) {
		String databaseName = context.getOptionalValue("database");
		userAction.deleteDatabase(session, databaseName);
	}

	@Override
	public String getCommandName() {
		return "delete-database";
	}

}
