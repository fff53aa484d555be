/*
 * Creates a named federation set, or adds or removes an entry in that set's name-to-value
 * federation map. addStandardOptions declares the command and federation set arguments plus the
 * name and value options. execute dispatches on the command, ignoring case: create needs only the
 * set name, addfd needs name and value, and removefd needs name.
 */
package xDB_9_0_1;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.util.Map;

/**
 * Tool to administer a federation set.
 */
public final class FederationSetTool extends CommandLine
{
  // ==========================public===========================

  /**
   * Construct federation set command.
   */
  public FederationSetTool()
  {
    super("manage a federation set (create, add federations, remove federations)");
  }

  // ==========================override===========================

  @Override
  public void addStandardOptions()
  {
    super.addStandardOptions();
    addArgument("command", "Tool command (create, addfd, removefd)");
    addArgument("federationset", "Federation set");
    addTypedLongOption("name", "Name in map", String.class);
    addTypedLongOption("value", "Value in map", String.class);
  }

  @Override
  public void execute(CommandContext context) throws Exception
  {
    String command = context.getOptionalValue("command");
    String fsName = context.getOptionalValue("federationset");
    // Calling equalsIgnoreCase on the literal tolerates a null command, which falls into the else
    // branch, where name is still required before the unknown-command error.
    if ("create".equalsIgnoreCase(command))
      MinetraFederationSetFactory.createFederationSet(fsName);
    else
    {
      context.requireOption("name");
      String name = context.getRequiredValue("name");
      // The set is fetched before the command is checked, so an unknown command with a valid name
      // still loads the set first.
      MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(fsName, null);
      Map<String, String> federationMap = fs.getFederationMap();
      if ("addfd".equalsIgnoreCase(command))
      {
        context.requireOption("value");
        String value = context.getRequiredValue("value");
        // Map.put replaces any value already stored under the same name.
        federationMap.put(name, value);
      }
      else if ("removefd".equalsIgnoreCase(command))
      {
        // Removing a name that is not in the map fails instead of succeeding with no effect.
        if (federationMap.remove(name) == null)
          throw new ConfigurationException("Name " + name + " was not present in federation set");
      }
      else
        throw new ConfigurationException("Unknown command " + command);
    }
  }

  @Override
  public String getCommandName()
  {
    return "federation-set";
  }
}
