/*
 * Defines the create-database command. addStandardOptions registers a config option plus adminpwd
 * and database inputs, whose form depends on legacy mode. runInSession reads these values from the
 * command context and passes them with the session to userAction.createDatabase, then reports the
 * result in verbose mode.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;

/** Command to run create database command*/
public class CreateDatabaseCommand extends SessionCommand {

  public CreateDatabaseCommand() {
    super("create a database",true,SUPERUSER_NAME);
  }
  @Override
public void addStandardOptions() {
    super.addStandardOptions();
    addTypedLongOption("config","clustering configuration file",String.class);
    // In legacy mode adminpwd is registered with addLongFlag, otherwise with addValueOption and no
    // short character ('\0'). runInSession requires a value for it in both cases.
    if (isLegacyMode()) {
      addLongFlag("adminpwd","administrator password for the newly created database");
      addArgument("database", "name of database to create");
    }
    else {
      addValueOption('\0',"adminpwd","administrator password for the newly created database");
      addArgument("database", "name for the new database");
    }
  }
  @Override
public void runInSession(CommandContext ctxt,MinetraSessionIf session) throws Exception {
    // database and adminpwd must be present, while config may be absent because it is read with
    // getOptionalValue.
    String database = ctxt.getRequiredValue("database");
    String adminpwd = ctxt.getRequiredValue("adminpwd");
    String config = ctxt.getOptionalValue("config");
    userAction.createDatabase(session,database,adminpwd,config,false,System.out);
    ctxt.verbose("Created database " + database);
  }
  @Override
public String getCommandName() { return "create-database"; }
}
