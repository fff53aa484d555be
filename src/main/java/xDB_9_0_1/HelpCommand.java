/*
 * Prints help for the command-line tool. With no command argument, with "help", or with an unknown
 * name, it prints the banner, a usage line, the global options from the blank tool, and a table of
 * all registered commands with their descriptions. For any other registered command, it prints
 * that command's own usage.
 */
package xDB_9_0_1;

import com.minetra.tools.Cmd;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class HelpCommand extends CommandLine {
    
    public HelpCommand() {
        super("print a help message");
    }
    
    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        
        addOptionalArgument("command", "the command to get help on");
    }
    
    @Override
    public void execute(CommandContext context) throws Exception {
        
        String commandName = context.getOptionalValue("command");
        
        CommandLine command = this;
        if (commandName != null) {
            command = Cmd.commands.get(commandName);
            // An unknown name is reported on standard error, and the general help is printed
            // instead.
            if (command == null) {
                System.err.println("Unknown command: " + commandName);
                command = this;
            }
        }
        // Asking for help on help also lands here, because the lookup returns a HelpCommand.
        if (command instanceof HelpCommand) {
            printBanner(System.out);
            System.out.println("usage:  xdb [command] [options]");
            System.out.println("Global options:");
            // The blank tool's context supplies the options that apply to every command.
            Cmd.blankTool.createContext((Cmd.CommandlineSessionContext)null).printOptions(System.out);
            command.printDescription(System.out);
        }
        else {
            command.createContext((Cmd.CommandlineSessionContext)null).printUsage(System.out);
        }
    }

    @Override
    public void printDescription(PrintStream ps) {
        ps.println();
        ps.print("    ");
        ps.println(descr);
        ps.println();
        ps.println("Commands:");
        // Rows follow the iteration order of Cmd.commands.
        for (Iterator iterator = Cmd.commands.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, CommandLine> command = (Map.Entry<String, CommandLine>)iterator.next();
            ps.print("    ");
            String cmdName = command.getKey();
            ps.print(cmdName);
            // Names are padded to 25 columns. "help" gets 21 spaces, and a name of 25 or more
            // characters gets none, so its description follows it directly.
            for (int i = 0; i < 25-cmdName.length(); i++) {
                ps.print(' ');
            }
            String desc = command.getValue().getDescription();
            ps.println(desc);
        }
    }
    
    @Override
    public String getCommandName() {
        return "help";
    }

    private final static String descr = "Type xdb help <command> to get help on a specific command. " + 
                                        "Running the command line without a <command> will start an " + 
                                        "interactive shell.";
 
}
