/*
 * Runs the xDB command-line tool either as one command or as an interactive shell. A static block
 * registers each command object by its own name and adds its standard options. main removes the
 * command word from the arguments and then does one of two things. With a command word, it runs
 * that command once with a fresh session context. Without one, it parses the remaining arguments
 * as global options and starts a read loop in which every command shares one
 * CommandlineSessionContext and gets the startup options as defaults. readArguments splits console
 * input with shell-like quoting and line continuation.
 */
package com.minetra.tools;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jline.ConsoleReader;
import jline.History;

import xDB_9_0_1.CommandLine;
import xDB_9_0_1.CommandLine.CommandContext;
import xDB_9_0_1.BackupCommand;
import xDB_9_0_1.CatCommand;
import xDB_9_0_1.ChangeDirectoryCommand;
import xDB_9_0_1.CheckCommand;
import xDB_9_0_1.ConfigurationException;
import xDB_9_0_1.CreateDatabaseCommand;
import xDB_9_0_1.CreateReplicaCommand;
import xDB_9_0_1.DeleteDatabaseCommand;
import xDB_9_0_1.ExportCommand;
import xDB_9_0_1.FederationSetTool;
import xDB_9_0_1.GetCommand;
import xDB_9_0_1.HelpCommand;
import xDB_9_0_1.ImportCommand;
import xDB_9_0_1.IndexCommand;
import xDB_9_0_1.ListCommand;
import xDB_9_0_1.MkdirCommand;
import xDB_9_0_1.MoveCommand;
import xDB_9_0_1.PrintSessionInfoCommand;
import xDB_9_0_1.PutCommand;
import xDB_9_0_1.PwdCommand;
import xDB_9_0_1.RemoveCommand;
import xDB_9_0_1.RepairSearchableCommand;
import xDB_9_0_1.ReplicateCommand;
import xDB_9_0_1.RestoreFederationCommand;
import xDB_9_0_1.RestoreLibraryCommand;
import xDB_9_0_1.RunServerCommand;
import xDB_9_0_1.SessionCommand;
import xDB_9_0_1.SuspendDiskWritesCommand;

public final class Cmd
  {
  /**
   * Not put in the commands map; it only defines the global options plus an optional command
   * argument, and running it does nothing.
   */
  public static final CommandLine blankTool = new BlankCommandLineTool();

  /**
   * Assigned once by the static block and read by main and the shell to look up a typed command
   * word.
   */
  public static ImmutableMap<String,CommandLine> commands;

  /**
   * Kept as a field so both the --help flag of any command and the global help option reuse the
   * registered help command.
   */
  private static final HelpCommand helpTool = new HelpCommand();

  static
    {
    ImmutableMap.Builder<String,CommandLine> builder = ImmutableMap.builder();
    
    registerCommand(builder,new BackupCommand());
    registerCommand(builder,new CheckCommand());
    registerCommand(builder,new CreateDatabaseCommand());
    registerCommand(builder,new MinetraCreateFederation());
    registerCommand(builder,new CreateReplicaCommand());
    registerCommand(builder,new DeleteDatabaseCommand());
    registerCommand(builder,new FederationSetTool());
    registerCommand(builder,helpTool);
    registerCommand(builder,new IndexCommand());
    registerCommand(builder,new ReplicateCommand());
    registerCommand(builder,new RepairSearchableCommand());
    registerCommand(builder,new RestoreFederationCommand());
    registerCommand(builder,new RestoreLibraryCommand());
    registerCommand(builder,new PrintSessionInfoCommand());
    registerCommand(builder,new SuspendDiskWritesCommand());
    registerCommand(builder,new RunServerCommand());
    registerCommand(builder,new ExportCommand());
    registerCommand(builder,new ImportCommand());
    registerCommand(builder,new CatCommand());
    registerCommand(builder,new GetCommand());
    registerCommand(builder,new ListCommand(false));
    registerCommand(builder,new ListCommand(true));
    registerCommand(builder,new MkdirCommand());
    registerCommand(builder,new PutCommand());
    registerCommand(builder,new RemoveCommand());
    registerCommand(builder,new MoveCommand());
    registerCommand(builder,new ChangeDirectoryCommand());
    registerCommand(builder,new PwdCommand());
  
    // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key, so every
    // registered command, including both ListCommand variants, must report a distinct name.
    commands = builder.build();
  
    // Options are added once per command object after the map is built; the blank tool is not in
    // the map and needs its own call.
    for(CommandLine cmd : commands.values())
      cmd.addStandardOptions();
  
    blankTool.addStandardOptions();      
    }

  /**
   * State shared by the commands run in one context; the shell keeps one instance for the whole
   * session, so a change to currentPath or the credentials stays in effect for later commands.
   */
  public static class CommandlineSessionContext
    {
    private ConsoleReader console;
    
    public String currentPath = "/";
    
    public boolean autoCommit = true;
    
    public String userName;
    
    public String password;
    
    public String federationPath;

    /**
     * The console is created on first use, so a run that never asks for it opens no reader and no
     * history file.
     */
    public ConsoleReader getConsole() throws IOException
      {
      if(console==null)
        console = getConsoleReader();
      
      return console;
      }

    /**
     * Does nothing until getConsole has created the console; the root path gets the plain prompt,
     * and any other path is shown, e.g. "/db/lib" gives "xdb /db/lib > ".
     */
    public void updatePrompt(String fullPath)
      {
      if(console==null)
        return;
      
      if("/".equals(fullPath))
        console.setDefaultPrompt("xdb> ");
      else
        console.setDefaultPrompt("xdb " + fullPath + " > ");
      }    
    }

  private CommandlineSessionContext sessionContext = new CommandlineSessionContext();
  
  private Map<String,Object> options;

  private Cmd(String[] args) throws Exception
    {
    parseOptions(args);
    }

  /**
   * Uses the blank tool because no command word was given. A parse error is reported and ends with
   * status 1; a handled --version or --help ends with status 0, so the shell only starts when
   * neither was given.
   */
  private Map<String,Object> parseOptions(String[] args) throws Exception
    {
    CommandLine dummy = blankTool;
    CommandContext context = dummy.createContext(sessionContext);
        
    try
      {
      options = context.parseArguments(args);
      }
    catch(ConfigurationException e)
      {
      context.reportError(e);
      exitWithStatus(1,e);
      options = Collections.emptyMap();
      }

    if(handleGlobalOptions())
      exitWithStatus(0,null);
    
    return options;
    }
  
  /**
   * Each call builds a new reader with history in .xdb_history under the user's home directory; if
   * that file cannot be used, the reader still works without history.
   */
  private static ConsoleReader createConsoleReader() throws IOException
    {
    ConsoleReader console = new ConsoleReader();
    
    File historyFile = new File(new File(System.getProperty("user.home")),".xdb_history");
    try
      {
      console.setHistory(new History(historyFile));
      }
    catch(IOException e)
      {
      System.err.println("Error accessing history file, no history available: " + e.getMessage());
      }

    console.setDefaultPrompt("xdb> ");
    
    return console;
    }
  
  private static void registerCommand(ImmutableMap.Builder<String,CommandLine> builder,CommandLine tool)
    {
    builder.put(tool.getCommandName(),tool);
    }

  /**
   * When false, exitWithStatus throws a RuntimeException instead of ending the JVM.
   */
  public static boolean exitOnError = true;
  
  /**
   * Single-command mode: any failure while parsing or running is reported and ends with status 1.
   */
  private static void runCommand(String[] args, CommandLine command)
    {
    CommandlineSessionContext dbContext = new CommandlineSessionContext();
    CommandContext context = command.createContext(dbContext);
    
    try
      {
      context.parseArguments(args);
      executeCommand(command,dbContext,context);
      }
    catch(Throwable t)
      {
      context.reportError(t);
      exitWithStatus(1,t);
      }
    }

  /**
   * --help runs the help command with this command's name as its argument, so it prints help for
   * this command only. --version logs the banner. The command itself runs only when neither flag
   * is set, and help wins if both are.
   */
  private static void executeCommand(CommandLine command,CommandlineSessionContext dbContext,CommandContext context) throws ConfigurationException,
      Exception
    {
    if(context.getBoolean("help"))
      {
      context = helpTool.createContext(dbContext);
      context.parseArguments(command.getCommandName());
      helpTool.execute(context);
      }
    else
    if(context.getBoolean("version"))
      context.log(CommandLine.COMMAND_LINE_BANNER);
    else
      command.execute(context);
    }

  /**
   * Unlike runCommand, an error is only reported, so the shell keeps running with its session
   * context unchanged.
   */
  private void runShellCommand(String[] arguments,CommandLine command)
    {
    CommandContext context = command.createContext(sessionContext);
    
    // Added before the typed arguments are parsed, so every shell command starts from the options
    // given at launch.
    context.addDefaults(options);
    
    try
      {
      context.parseArguments(arguments);
      executeCommand(command,sessionContext,context);
      }
    catch(Throwable e)
      {
      context.reportError(e);
      }
    }
  
  /**
   * Either way control never returns normally: the JVM exits with code, or a RuntimeException
   * carrying t is thrown.
   */
  private static void exitWithStatus(int code, Throwable t)
    {
    if(exitOnError)
      System.exit(code);
    else
      throw new RuntimeException("terminated with error",t);
    }

  /**
   * Returns true when a global option was handled and the caller should exit. --version is checked
   * first; help runs with no session context and takes the startup options as its arguments.
   */
  private boolean handleGlobalOptions() throws Exception
    {
    if(options.containsKey("version"))
      {
      System.out.println(CommandLine.COMMAND_LINE_BANNER);
      return true;
      }
    else if(options.containsKey("help"))
      {
      CommandContext context = helpTool.createContext((CommandlineSessionContext)null);
      
      context.addDefaults(options);
      
      helpTool.execute(context);
      return true;
      }
    else
      return false;
    }

  /**
   * The first word selects the command and the rest is passed on, e.g. [cd, /db] becomes [/db].
   * Blank lines are skipped, and an unknown word only prints a message.
   */
  private void runShell() throws IOException
    {
    boolean terminated = false;
    
    System.out.println(CommandLine.COMMAND_LINE_BANNER);
    System.out.println("Type 'help' for a list of commands and options, type 'exit' to leave the shell.");
  
    do
      {
      String[] arguments = readArguments(sessionContext.getConsole(),null);
      // readArguments returns null at end of input, which ends the shell just as exit does.
      if(arguments==null)
        {
        terminated = true;
        break;
        }
      if(arguments.length==0)
        continue;
      
      String commandName = arguments[0];
      
      if("exit".equals(commandName) || "quit".equals(commandName))
        {
        terminated = true;
        }
      else
        {
        CommandLine command = commands.get(commandName);
        
        String[] actualArgs = new String[arguments.length-1];
        System.arraycopy(arguments,1,actualArgs,0,arguments.length-1);
        
        if(command!=null)
          runShellCommand(actualArgs,command);
        else
          printUnknownCommand(commandName);
        }
      }
    while(!terminated);
    }

  private static void printUnknownCommand(String commandName)
    {
    System.err.println("Unknown command " + commandName + ", type 'help' for a list of commands.");
    }

  /*
    Utility methods
  */  

  private static String readContinuationLine(ConsoleReader console) throws IOException
    {
    // Skips empty lines so a continued quote always gets a non-empty line; returns null at end of
    // input.
    String next = console.readLine();
    while(next!=null && next.length()==0)
      next = console.readLine();
    return next;
    }

  /**
   * Whitespace separates arguments. Single or double quotes keep whitespace and may span lines,
   * which are joined with no separator, so 'ab then cd' gives abcd. Outside quotes a backslash
   * escapes whitespace or a quote. For example put 'a b' c\ d gives [put, a b, c d]. Returns null
   * if input ends, even in the middle of an argument.
   */
  public static String[] readArguments(ConsoleReader console, String prompt) throws IOException
    {
    ArrayList<String> arguments = new ArrayList<String>();
    StringBuilder argument = new StringBuilder();
    // The prompt the continuation prompts replace, for example the library that cd entered.
    String shellPrompt = console.getDefaultPrompt();
    
    String line = console.readLine(prompt);
    if(line==null)
      return null;
    
    for(int i=0;i<line.length();i++)
      {
      char currentChar = line.charAt(i);
      if(Character.isWhitespace(currentChar))
        {
        if(argument.length()>0)
          {
          String arg = argument.toString();
            
          arguments.add(arg);
          argument.setLength(0);
          }
        }
      else
        switch(currentChar)
          {
          // Text before the quote stays in argument, so ab'c d' is one argument "abc d"; a closed
          // quote always adds an argument, so '' gives an empty one.
          case '\'' :
          case '"' :
            {
            // The continuation prompt shows which quote is open, e.g. "    '> ", until shellPrompt
            // is restored after the closing quote.
            console.setDefaultPrompt("    " + currentChar + "> ");

            int k = i + 1;
            
            // A quote that ends the line starts its content at index 0 of the next line.
            if(k==line.length())
              {
              line = readContinuationLine(console);
              if(line==null)
                return null;
              k = 0;
              }

            for(;k < line.length();k++)
              {
              char nextChar = line.charAt(k);
              if(nextChar==currentChar)
                {
                arguments.add(argument.toString());
                argument.setLength(0);
                break;
                }
              else
              if('\\'==nextChar)
                {
                // A backslash that ends a line inside quotes is dropped; k becomes -1 so the loop
                // increment resumes at index 0 of the next line.
                if(k+1 == line.length())
                  {
                  line = readContinuationLine(console);
                  if(line==null)
                    return null;
                  k = -1;
                  }
                else
                  {
                  char followingChar = line.charAt(k+1);
                  // Only a quote or a backslash is escaped inside quotes; any other backslash is
                  // kept, so 'a\x' gives a\x.
                  if('\''==followingChar || '"'==followingChar || '\\'==followingChar)
                    {
                    argument.append(followingChar);
                    k++;
                    }
                  else
                    argument.append(nextChar);
                  }
                }
              else
                argument.append(nextChar);
              // A quote still open at the end of a line continues on the next line. After a
              // trailing backslash k is -1 here, and a continuation line is never empty.
              if(k==line.length()-1)
                {
                line = readContinuationLine(console);
                if(line==null)
                  return null;
                k = -1;
                }
              }
            console.setDefaultPrompt(shellPrompt);
            // i now points at the closing quote, possibly in a continuation line, so the outer
            // loop resumes just after it.
            i = k;
            break;
            }
          case '\\' :
            {
            // A trailing backslash outside quotes reads the next line with a fixed prompt and
            // restarts the scan at index 0. The argument in progress is kept, so ab\ then cd gives
            // abcd. Unlike readContinuationLine, an empty next line ends the input.
            if(i+1==line.length())
              {
              line = console.readLine("     > ");
              console.setDefaultPrompt(shellPrompt);
              if(line==null)
                return null;
              i = -1;
              }
            else
              {
              char followingChar = line.charAt(i+1);
              // Before any other character, including another backslash, the backslash is kept and
              // that character is handled on the next pass.
              if(Character.isWhitespace(followingChar) || '\''==followingChar || '"'==followingChar)
                {
                argument.append(followingChar);
                i++;
                }
              else
                argument.append(currentChar);
              }
            break;
            }
          default:
            argument.append(currentChar);
          }
      }
    
    // Adds the last argument when the line has no trailing whitespace.
    if(argument.length()>0)
      arguments.add(argument.toString());
    
    return arguments.toArray(new String[arguments.size()]);
    }
    
  /**
   * The command word is wherever CommandLine.findCommandIndex finds it and is removed, so the
   * remaining arguments belong to that command or to the shell. A ConfigurationException from that
   * search is ignored, which leaves no command and starts the shell.
   */
  public static void main(String[] args)
    {
    String commandName = null;

    List<String> effectiveArguments = Lists.newArrayList(args);

    try
      {
      int commandIndex = CommandLine.findCommandIndex(args);
      if (commandIndex != -1)
        {
        commandName = effectiveArguments.get(commandIndex);
        effectiveArguments.remove(commandIndex);
        }
      }
    catch(ConfigurationException e)
      {
      }

    args = effectiveArguments.toArray(new String[effectiveArguments.size()]);
    
    // ImmutableMap.get returns null for a null key, so a missing command word reaches the shell
    // branch.
    CommandLine command = commands.get(commandName);
    if(command==null)
      {
      if(commandName!=null)
        {
        printUnknownCommand(commandName);
        exitWithStatus(1,null);
        }
      else
        {
        try
          {
          Cmd cmd = new Cmd(args);
          cmd.runShell();
          }
        catch(Exception e)
          {
          System.err.println("*** ERROR: " + e.getMessage() + " ***");
          exitWithStatus(1,e);
          }
        }
      }
    else
      runCommand(args,command);
    }
  
  private static final class BlankCommandLineTool extends SessionCommand
    {
    private BlankCommandLineTool()
      {
      super("xDB command line",false,null);
      }
  
    @Override
    public void addStandardOptions()
      {
      super.addStandardOptions();
      addOptionalArgument("command","the command to run");
      }
  
    @Override
    public String getCommandName()
      {
      return "";
      }
  
    @Override
    public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
      {
      }
    }
  
  /**
   * Returns a new reader on every call; CommandlineSessionContext.getConsole caches the one it
   * gets.
   */
  public static ConsoleReader getConsoleReader() throws IOException
    {
    return createConsoleReader();
    }
  }
