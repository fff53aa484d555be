package xDB_9_0_1;

import com.google.common.collect.Iterators;
import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.MinetraCommonUserActions;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.Cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jline.ConsoleReader;

/**
 * Base class of a command of the command line client. A command declares its options and arguments, which are parsed by its {@link CommandContext}.
 */
public abstract class CommandLine {
	/** banner line for the command line tool */
	public static final String COMMAND_LINE_BANNER = MinetraVersion.getMinetraVersionNumber() + " command line client (c) 1999-2008 Example Ltd";

	/**
	 * Read once at class load. The variable only has to exist; any value, even an empty one,
	 * switches legacy mode on.
	 */
	private static boolean LEGACY_COMMANDLINE = System.getenv("MINETRA_LEGACY_COMMANDLINE") != null;

	private String description;

	/**
	 * Insertion order sets the order of the help output and the argument positions used by
	 * getArgument.
	 */
	private final LinkedHashMap<String, CommandOption> options = new LinkedHashMap<String, CommandOption>();
	private final LinkedHashMap<String, CommandOption> arguments = new LinkedHashMap<String, CommandOption>();
	private boolean hasVarArgs;

	/**
	 * Shared by all commands, so findCommandIndex can check options before the command is chosen.
	 * A later registration of a name replaces the earlier one.
	 */
	private final static HashMap<String, CommandOption> optionsByName = new HashMap<String, CommandOption>();

	public MinetraCommonUserActions userAction = new MinetraCommonUserActions(2);

	public CommandLine(final String description) {
		this.description = description;
	}

	public void addStandardOptions() {
		addFlag('h', "help", "print this message");
		addFlag('V', "version", "print the version information and exit");
		addFlag('v', "verbose", "be extra verbose");
		addLongOnlyFlag("debug", "print stacktraces");
		addFlag('y', "non-interactive", "non interactive mode, don't ask for missing parameters");
		addTypedOption('f', "federation", "federation bootstrap path or URL", String.class);
	}

	/**
	 * Add a new option that will have a value.
	 * 
	 * @param arg
	 * @param longArg
	 * @param argDescription
	 */
	public void addValueOption(final char arg, final String longArg, final String argDescription) {
		CommandOption pwd = CommandOption.ofTyped(arg, longArg, argDescription, String.class);
		pwd.setPassword(true);

		registerOption(pwd);
	}

	/**
	 * Register a new supported option so the command line may contain it. If the parameter already exists, the definitions must match
	 * 
	 * @param option
	 */
	private void registerOption(CommandOption option) {
		CommandOption oldOption = options.get(option.getLongName());
		// Checked only when assertions are enabled; the new definition replaces the old one either
		// way.
		assert oldOption == null || oldOption.hasValue() == option.hasValue() : "incompatible option declaration";
		options.put(option.getLongName(), option);
		optionsByName.put(option.getLongName(), option);
	}

	/**
	 * Add a flag that only has a long name
	 * 
	 * @param longArg
	 * @param argDescription
	 */
	public void addLongFlag(String longArg, String argDescription) {
		CommandOption pwd = CommandOption.ofLongValue(longArg, argDescription, false, false);
		pwd.setPassword(true);
		registerOption(pwd);
	}

	public void addTypedLongOption(String argument, String argDescription, Class<?> commandOptionClass) {
		addTypedOption('\0', argument, argDescription, commandOptionClass);
	}

	public void addTypedOption(char arg, String longArg, String argDescription, Class<?> commandOptionClass) {
		registerOption(CommandOption.ofTyped(arg, longArg, argDescription, commandOptionClass));
	}

	public void addLongOnlyFlag(String argument, String argDescription) {
		addFlag('\0', argument, argDescription);
	}

	/**
	 * Register a new supported flag so the command line may contain it
	 * 
	 * @param arg
	 * @param longArg
	 * @param argDescription
	 */
	public void addFlag(char arg, String longArg, String argDescription) {
		registerOption(CommandOption.ofFlag(arg, longArg, argDescription));
	}

	/**
	 * Add a optional list type argument. This can be something like a path (it does not have to start with a dash).
	 * 
	 * @param argument
	 * @param argDescription
	 */
	public void addOptionalListArgument(String argument, String argDescription) {
		arguments.put(argument, CommandOption.ofLongValue(argument, argDescription, true, true));
		hasVarArgs = true;
	}

	/**
	 * Add a optional argument. This can be something like a path or a textfile or any other value that does not have to start with a dash.
	 * 
	 * @param argument
	 * @param argDescription
	 */
	public void addOptionalArgument(String argument, String argDescription) {
		arguments.put(argument, CommandOption.ofLongValue(argument, argDescription, true, false));
	}

	/**
	 * Register a new supported non-optional argument so the command line may contain it. This can be something like a path or a textfile or any other value that does not have to start with a dash.
	 * 
	 * @param argument
	 * @param argDescription
	 */
	public void addArgument(String argument, String argDescription) {
		arguments.put(argument, CommandOption.ofLongValue(argument, argDescription, false, false));
	}

	/**
	 * Add a list type argument. This can be something like a path or a textfile or any other value that does not have to start with a dash.
	 * 
	 * @param argument
	 * @param argDescription
	 */
	public void addListArgument(String argument, String argDescription) {
		arguments.put(argument, CommandOption.ofLongValue(argument, argDescription, false, true));
		hasVarArgs = true;
	}

	/**
	 * Get a registered argument
	 * 
	 * @param position the position of the argument
	 * @return the argument, or null if there is none at that position
	 */
	public CommandOption getArgument(int position) {
		// Walks the iterator on every call, so the cost grows with the position.
		if(position < arguments.size())
			return Iterators.get(arguments.values().iterator(), position);
		return null;
	}

	/**
	 * find an option given a name
	 * 
	 * @param key
	 * @return
	 */
	public CommandOption findOptionByName(String key) {
		return options.get(key);
	}

	/**
	 * find an option given a single character
	 * 
	 * @param key
	 * @return
	 */
	public CommandOption findOptionByShortName(char key) {
		// The first registered option with this short name wins.
		for(CommandOption arg : options.values())
			if(key == arg.getShortName()) {
				return arg;
			}
		return null;
	}

	/**
	 * Print the version number
	 */
	public void printBanner(PrintStream ps) {
		ps.println(COMMAND_LINE_BANNER);
	}

	/**
	 * get the name to use on the command line
	 * 
	 * @return the command name
	 */
	public abstract String getCommandName();

	/**
	 * whether this command uses the -f (federation option). default implementation is false
	 * 
	 * @return
	 */
	public boolean usesFederation() {
		return false;
	}

	/**
	 * Get the description of this command
	 * 
	 * @return the descriptions
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Print the description of this option to the specified PrintStream
	 * 
	 * @param ps the PrintStream
	 */
	public void printDescription(PrintStream ps) {
		ps.print("    ");
		ps.println(description);
		ps.println();
	}

	/**
	 * Execute this command within the specified context definition
	 * 
	 * @param context the context data for this command execution
	 * @throws Exception when anything goes wrong, any exception may be raised
	 */
	public abstract void execute(CommandContext context) throws Exception;

	public CommandContext createContext(Cmd.CommandlineSessionContext context) {
		return new CommandContext(context);
	}

	/**
	 * Find the index of the first argument which is not a switch and is not a parameter for a switch either
	 * 
	 * @param args the arguments
	 * @return the index >= 0 or -1 if it could not be found
	 * @throws ConfigurationException if an unknown option is given
	 */
	public static int findCommandIndex(String[] args) throws ConfigurationException {
		// Scans the shared option table because the command is not known yet. For example, {"-f",
		// "fed", "import", "x"} returns 2, because "fed" is taken as the value of -f.
		boolean nextIsValue = false;
		for(int commandIndex = 0; commandIndex < args.length; commandIndex++) {
			String arg = args[commandIndex];
			if(arg.startsWith("-")) {
				CommandOption argument;
				if(isLegacyMode()) {
					argument = optionsByName.get(arg.substring(1));
				} else if(!arg.startsWith("--")) {
					// Short clusters are not validated here. The last known letter decides whether
					// the next element is a value.
					for(char c : arg.substring(1).toCharArray()) {
						for(CommandOption arg2 : optionsByName.values()) {
							if(arg2.getShortName() == c) {
								nextIsValue = arg2.hasValue();
							}
						}
					}
					continue;
				} else {
					argument = optionsByName.get(arg.substring(2));
				}

				if(argument == null)
					throw new ConfigurationException("Invalid option: " + arg);
				nextIsValue = argument.hasValue();
			} else {
				if(!nextIsValue)
					return commandIndex;

				nextIsValue = false;
			}
		}
		return -1;
	}

	public static boolean isLegacyMode() {
		return LEGACY_COMMANDLINE;
	}

	public static LinkedHashMap getArguments(CommandLine command) {
		return command.arguments;
	}

	public static boolean hasVarArguments(CommandLine command) {
		return command.hasVarArgs;
	}

	public static LinkedHashMap getOptions(CommandLine command) {
		return command.options;
	}

	/**
	 * The Execution context of a command.
	 */
	public final class CommandContext {
		private final Map<String, Object> defaultValues = new HashMap<String, Object>();
		private final Map<String, Object> parsedValues = new HashMap<String, Object>();
		private MinetraDriverIf driver;
		private Cmd.CommandlineSessionContext sessionContext;
		private boolean interactive;

		/**
		 * Create a new context
		 */
		private CommandContext(Cmd.CommandlineSessionContext context) {
			this.sessionContext = context;

			// Defaults loaded later overwrite earlier ones, so the environment wins over the file.
			// Parsed options still take priority over all defaults.
			String propsFile = System.getProperty("XDB_PROPERTIES_FILE");
			if(propsFile != null) {
				loadPropertiesFile(propsFile);
			}

			// be sure to add environment AFTER the properties, so the explicit environment set properties have priority over the properties file
			loadEnvironment(System.getenv());
		}

		private void loadPropertiesFile(String propsFile) {
			// Any failure, including a missing file, only prints a message. Defaults loaded so far
			// stay in place, and the constructor still loads the environment afterwards.
			try {
				HashMap<String, String> properties = new HashMap<String, String>();
				BufferedReader propReader = new BufferedReader(new FileReader(new File(propsFile)));
				try {
					// Only keys made of uppercase letters and underscores, followed directly by '=',
					// match. One optional double quote at each end of the value is dropped, so
					// MINETRA_DATABASE="db1" yields db1. Other lines are ignored.
					Pattern linePattern = Pattern.compile("^([A-Z_]+)=\"?(.*?)\"?$");
					String line;
					while((line = propReader.readLine()) != null) {
						Matcher matcher = linePattern.matcher(line);
						if(matcher.matches()) {
							properties.put(matcher.group(1), matcher.group(2));
						}
					}
				} finally {
					propReader.close();
				}

				// The file uses the same variable names as the environment.
				loadEnvironment(properties);

			} catch (Exception e) {
				/**
				 * Throw away exceptions - only print message
				 * 
				 */
				System.err.println("Could not load properties file at " + propsFile);
			}
		}

		public void loadEnvironment(Map<String, String> env) {
			// Commands that use federation read MINETRA_FEDERATION, others read MINETRA_BOOTSTRAP.
			// Both fill the "federation" default.
			if(usesFederation()) {
				putFederationValue(env, "federation", "MINETRA_FEDERATION");
			} else {
				putFederationValue(env, "federation", "MINETRA_BOOTSTRAP");
			}
			// Unset or blank variables are skipped, so they never clear a value taken from the
			// properties file.
			putEnvValue(env, "database", "MINETRA_DATABASE");
			putEnvValue(env, "username", "MINETRA_USERNAME");

			if(CommandLine.this instanceof RunServerCommand) {
				// the server takes its cache size from its own variable
				putEnvValue(env, "cache", "MINETRA_SERVER_CACHEPAGES");
			} else {
				putEnvValue(env, "cache", "MINETRA_CACHEPAGES");
			}
			putEnvValue(env, "port", "MINETRA_SERVER_PORT");
			putEnvValue(env, "address", "MINETRA_SERVER_ADDRESS");
		}

		private void putFederationValue(Map<String, String> env, String federationOption, String keyName) {
			String bootstrap = trimToNull(env.get(keyName));
			if(bootstrap == null)
				return;

			try {
				URI uri = new URI(bootstrap);
				// A relative value that does not exist from the working directory is retried
				// against the directory holding the XHIVERC file. With XHIVERC=/opt/x/.xhiverc,
				// data/fed becomes /opt/x/data/fed if that exists. In every other case, including
				// an unparsable URI, the raw value is stored.
				if(!uri.isAbsolute() && !new File(bootstrap).exists()) {
					String rcLocation = trimToNull(env.get("XHIVERC"));
					if(rcLocation != null) {
						File rcPath = new File(rcLocation).getParentFile();
						if(rcPath != null) {
							File file = new File(rcPath, bootstrap);
							if(file.exists()) {
								// resolve a relative path against the directory of the RC file
								defaultValues.put(federationOption, file.getAbsolutePath());
								return;
							}
						}
					}
				}

			} catch (URISyntaxException e) {
			} catch (SecurityException e) {
			}
			defaultValues.put(federationOption, bootstrap);
		}

		private void putEnvValue(Map<String, String> env, String optName, String envName) {
			String envVar = trimToNull(env.get(envName));
			if(envVar != null) {
				defaultValues.put(optName, envVar);
			}
		}

		/**
		 * Whitespace-only values count as unset.
		 */
		private String trimToNull(String str) {
			if(str == null)
				return null;
			str = str.trim();
			if("".equals(str))
				return null;
			return str;
		}

		public void addDefaults(Map<String, Object> defaults) {
			// Replaces defaults with the same key; parsed values still take priority.
			this.defaultValues.putAll(defaults);
		}

		public Map<String, Object> parseArguments(String... args) throws ConfigurationException {
			// In legacy mode every dash-prefixed element is taken as a long option, so short
			// clusters are never parsed.
			String longArgPrefix = CommandLine.isLegacyMode() ? "-" : "--";

			CommandOption argument = null;
			ArrayList<String> unnamedArgs = new ArrayList<String>(2);
			boolean acceptArgs = true;
			for(int i = 0; i < args.length; i++) {
				String element = args[i];

				assert element != null : "Null element in argument sequence";
				// This test comes before the option branches, so "-D" never reaches option lookup
				// while options are accepted. The name runs up to the first '=': "-Dk=a=b" sets k
				// to "a=b", and "-Dk" sets k to the empty string. The system property is set
				// immediately.
				if(acceptArgs && element.startsWith("-D")) {
					int equals = element.indexOf('=');
					String propertyName = (equals == -1) ? element.substring(2) : element.substring(2, equals);
					String propertyValue = (equals == -1) ? "" : element.substring(equals + 1);
					System.setProperty(propertyName, propertyValue);

				} else if(acceptArgs && element.startsWith(longArgPrefix)) {
					// A bare "--" ends option parsing (non-legacy only). Later elements are
					// positional, or the value of a pending option, even if they start with a
					// dash.
					if(CommandLine.isLegacyMode() || !"--".equals(element)) {
						String argumentName = element.substring(longArgPrefix.length());
						argument = resolveArgument(argument, findOptionByName(argumentName), longArgPrefix, argumentName);
					} else {
						acceptArgs = false;
					}
				} else if(acceptArgs && element.startsWith("-")) {
					String opts = element.substring(1);
					// Only the last letter of a cluster may take a value. "-vf path" works, but
					// "-fv" throws because v arrives while f still waits for its value.
					for(char c : opts.toCharArray())
						argument = resolveArgument(argument, findOptionByShortName(c), "-", String.valueOf(c));
				} else if(argument == null) {
					unnamedArgs.add(element);
				} else {
					// The raw string is stored, whatever parseValue does with it.
					argument.validate(element);
					parsedValues.put(argument.getLongName(), element);
					argument = null;
				}
			}

			// An option still waiting for its value at the end of the input is an error.
			if(argument != null)
				throw new ConfigurationException("Expected a value for " + argument.getLongName());

			// This check runs only when fewer values than declared arguments were given. Example:
			// src is required and dest is optional, and one value is given. missingArgs is 1, the
			// optional dest brings nonOptionalMissingArgs to 0, and no error is raised.
			int missingArgs = getArguments(CommandLine.this).size() - unnamedArgs.size();
			if(missingArgs > 0) {
				int nonOptionalMissingArgs = missingArgs;
				for(int i = 0; i < getArguments(CommandLine.this).size(); i++) {
					CommandOption arg = getArgument(i);
					if(arg.isOptional()) {
						nonOptionalMissingArgs--;
					}
					if(nonOptionalMissingArgs == 0) {
						break;
					}
				}

				if(nonOptionalMissingArgs > 0) {
					int argc = unnamedArgs.size();
					// Hands the given values to required arguments in declaration order. The first
					// required argument left without a value makes checkMissingArguments throw,
					// listing it and every later required argument.
					for(int i = 0; i < getArguments(CommandLine.this).size(); i++) {
						CommandOption arg = getArgument(i);
						if(!arg.isOptional()) {
							if(--argc < 0) {
								checkMissingArguments(i);
							}
						}
					}
				}
			}
			// Extra positional values are accepted only when a list argument is declared.
			if(missingArgs < 0 && !hasVarArguments(CommandLine.this))
				throw new ConfigurationException("Unexpected argument(s): " + unnamedArgs.subList(getArguments(CommandLine.this).size(), unnamedArgs.size()));

			// Optional arguments get a value only when every declared argument has one. A list
			// argument takes the extra values plus its own share. Example: target and files (a
			// list) with values a b c gives additionalArgs 1, target=a and files=[b, c].
			int additionalArgs = unnamedArgs.size() - getArguments(CommandLine.this).size();
			int argIdx = 0;
			for(int i = 0; i < getArguments(CommandLine.this).size(); i++) {
				argument = getArgument(i);
				if(!argument.isOptional() || additionalArgs >= 0) {
					if(argument.isList() && additionalArgs > 0) {
						// Stored as a view over unnamedArgs, not a copy.
						List<String> argSubList = unnamedArgs.subList(argIdx, argIdx + additionalArgs + 1);
						parsedValues.put(argument.getLongName(), argSubList);
						argIdx += additionalArgs + 1;
					} else {
						String element = unnamedArgs.get(argIdx++);
						parsedValues.put(argument.getLongName(), element);
					}
				}
			}

			// Legacy mode never prompts, whether or not -y is given.
			interactive = !LEGACY_COMMANDLINE && !getBoolean("non-interactive");
			return parsedValues;
		}

		private void checkMissingArguments(final int startingFrom) throws ConfigurationException {
			String message = "Missing argument(s) : ";
			int missingNonOptional = 0;
			for(int i = startingFrom; i < getArguments(CommandLine.this).size(); i++) {
				CommandOption arg = getArgument(i);
				// In legacy mode optional arguments are listed as missing too.
				if(isLegacyMode() || !arg.isOptional()) {
					missingNonOptional++;
					if(missingNonOptional > 1)
						message += ", ";
					message += arg.getLongName();
				}
			}
			if(missingNonOptional > 0) {
				throw new ConfigurationException(message);
			}
		}

		private CommandOption resolveArgument(CommandOption oldArgument, CommandOption newArgument, String prefix, String argumentName) throws ConfigurationException {
			// Rejects a new option while the previous one still waits for its value.
			if(oldArgument != null) {
				throw new ConfigurationException("Expected a value for " + oldArgument.getLongName() + " instead of new option " + argumentName);
			}
			if(newArgument == null) {
				throw new ConfigurationException("Invalid option: " + prefix + argumentName);
			}
			if(newArgument.hasValue())
				return newArgument;

			// Flags are recorded as the string "true" and leave nothing pending. Value options are
			// returned so they receive the next element.
			parsedValues.put(newArgument.getLongName(), "true");
			return null;
		}

		/**
		 * Check that the given option has a value
		 * 
		 * @param optionName
		 * @throws ConfigurationException
		 */
		public void requireOption(String optionName) throws ConfigurationException {
			if(getOptionalValue(optionName) == null) {
				throw new ConfigurationException("Expected option: -" + optionName);
			}
		}

		public void reportError(Throwable t) {
			// With --debug the full stack trace is printed instead of the message.
			if(getBoolean("debug")) {
				t.printStackTrace();
			} else {
				System.err.println("** ERROR : " + t.getMessage() + " **");
			}
			// Usage goes to stdout, while the error message went to stderr.
			if(t instanceof ConfigurationException) {
				System.err.println();
				printUsage(System.out);
			}
		}

		public void printUsage(PrintStream ps) {
			printBanner(ps);
			ps.print("usage:  xdb ");
			ps.print(getCommandName());
			if(getOptions(CommandLine.this).size() > 0) {
				ps.print(" [options] ");
			}

			for(Iterator<CommandOption> i = getArguments(CommandLine.this).values().iterator(); i.hasNext();) {
				CommandOption argument = i.next();
				// Brackets mark optional arguments, except in legacy mode.
				if(!isLegacyMode() && argument.isOptional()) {
					ps.print('[');
					ps.print(argument.getLongName());
					ps.print(']');
				} else {
					ps.print(argument.getLongName());
				}
				if(i.hasNext())
					ps.print(" ");
			}
			ps.println();
			ps.println();
			printDescription(ps);
			ps.println("Options:");
			printArgumentList(ps, false, getArguments(CommandLine.this).values().iterator());
			printOptions(ps);
		}

		public void printOptions(PrintStream ps) {
			printArgumentList(ps, true, getOptions(CommandLine.this).values().iterator());
		}

		/**
		 * Recursive, one level per entry. Options (reversed) print after the recursion, so they
		 * appear in reverse declaration order and show the default when nothing was parsed.
		 * Arguments print before the fallback and show only parsed values.
		 */
		private void printArgumentList(PrintStream ps, boolean reversed, Iterator<CommandOption> args) {
			if(!args.hasNext())
				return;
			CommandOption argument = args.next();
			Object value = parsedValues.get(argument.getLongName());
			if(!reversed) {
				argument.printUsage(ps, value);
			}
			if(args.hasNext()) {
				printArgumentList(ps, reversed, args);
			}
			if(value == null) {
				value = defaultValues.get(argument.getLongName());
			}
			if(reversed) {
				argument.printUsage(ps, value);
			}
		}

		public void log(String message) {
			System.out.println(message);
		}

		public void verbose(final String string) {
			if(getBoolean("verbose")) {
				log(string);
			}
		}

		private String readConsoleLine(String prompt, boolean password) throws IOException {
			ConsoleReader consoleReader = sessionContext.getConsole();
			String promptBackup = consoleReader.getDefaultPrompt();
			try {
				// History is off while prompting, so typed usernames and passwords are not kept.
				// The finally block restores history and the previous prompt.
				consoleReader.setUseHistory(false);
				consoleReader.setDefaultPrompt(prompt);
				return (password) ? consoleReader.readLine(null, Character.valueOf('*')) : consoleReader.readLine();
			} finally {
				consoleReader.setUseHistory(true);
				consoleReader.setDefaultPrompt(promptBackup);
			}
		}

		public String readUsername(String prompt) throws ConfigurationException {
			// Non-interactive runs fail with a missing-argument error instead of prompting.
			if(!interactive)
				throw missingArgumentError("username");
			try {
				return readConsoleLine(prompt, false);
			} catch (IOException e) {
				System.err.println("Failed to read from console");
				throw missingArgumentError("username");
			}
		}

		public String readPassword(String prompt) throws ConfigurationException {
			if(!interactive)
				throw missingArgumentError("password");

			try {
				return readConsoleLine(prompt, true);
			} catch (IOException e) {
				System.err.println("Failed to read from console");
				throw missingArgumentError("password");
			}
		}

		public String getOptionalValue(String argumentName) {
			return lookupValue(argumentName);
		}

		public String getRequiredValue(String argumentName) throws ConfigurationException {
			String arg = lookupValue(argumentName);
			if(arg == null) {
				throw missingArgumentError(argumentName);
			}
			return arg;
		}

		private String lookupValue(String argumentName) {
			// Parsed values win over defaults. List arguments store a List, which this cast
			// rejects; read those with getList.
			String arg = (String) parsedValues.get(argumentName);
			if(arg == null)
				arg = (String) defaultValues.get(argumentName);

			return arg;

		}

		public boolean getBoolean(String argumentName) {
			String arg = lookupValue(argumentName);
			// Only "true", in any letter case, gives true; an absent value gives false.
			return Boolean.parseBoolean(arg);
		}

		public int getIntOrZero(String argumentName) {
			String arg = lookupValue(argumentName);
			// An absent or empty value gives 0; non-numeric text throws NumberFormatException.
			if(arg == null || "".equals(arg)) {
				return 0;
			}
			return Integer.parseInt(arg);
		}

		public int getRequiredInt(String argumentName) throws ConfigurationException {
			String arg = lookupValue(argumentName);
			if(arg == null) {
				throw missingArgumentError(argumentName);
			}
			return Integer.parseInt(arg);
		}

		private ConfigurationException missingArgumentError(String argumentName) {
			return new ConfigurationException("Missing argument(s) : " + argumentName);
		}

		public List<String> getList(String argumentName) {
			// Only parsed values are consulted, not defaults. A single string is wrapped in an
			// immutable one-element list, and an absent value gives null.
			Object object = parsedValues.get(argumentName);
			List<String> result = null;
			if(object instanceof List)
				result = (List<String>) object;
			else if(object instanceof String)
				result = Collections.singletonList((String) object);
			return result;
		}

		public List<String> getRequiredList(String argumentName) throws ConfigurationException {
			List<String> result = getList(argumentName);
			if(result == null) {
				throw missingArgumentError(argumentName);
			}
			return result;
		}

		public MinetraSessionIf getSession(boolean readonly) {
			// The driver is created once per context and reused, but each call returns a new
			// session for the caller. An unset cache gives 0 pages, and init runs only on a driver
			// that is not initialized yet.
			if(driver == null) {
				// the federation accessor may still be an URL
				driver = MinetraDriverFactory.getDriver(getOptionalValue("federation"));
				int cachePages = getIntOrZero("cache");
				if(!driver.isInitialized()) {
					driver.init(cachePages);
				}
			}
			MinetraSessionIf session = driver.createSession("command_line_tool");
			session.setReadOnlyMode(readonly);
			return session;
		}

		public Cmd.CommandlineSessionContext getSessionContext() {
			return sessionContext;
		}

		public MinetraLibraryIf getCurrentLibrary(MinetraSessionIf session) throws Exception {
			String currentPath = sessionContext.currentPath;
			// The current path is resolved from the database root. A missing node raises an
			// MinetraException, and a node that is not a library raises a plain Exception.
			MinetraLibraryChildIf library = session.getDatabase().getRoot().getByPath(currentPath);
			if(library == null) {
				throw new MinetraException(902, currentPath);
			}

			if(library.getNodeType() != 201) {
				throw new Exception("Context node " + currentPath + "is not a library");
			}
			return (MinetraLibraryIf) library;
		}
	}
}
