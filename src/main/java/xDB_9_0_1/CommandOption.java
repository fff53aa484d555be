/*
 * Describes one command-line option and prints its help line. Three factories cover typed options
 * with a value, boolean flags, and long-name-only values that take no dashes and may be optional
 * or lists. printUsage writes the dashed names, pads to a 25-column description, and appends the
 * current value, masked when the option is marked as a password. validate checks a text value by
 * calling the value type's static valueOf(String) through reflection.
 */
package xDB_9_0_1;

import java.io.PrintStream;
import java.lang.reflect.Method;

/**
 * Class representing an option for a command line command.
 *
 * <p>There are two types of options: flags and options with arguments.  The latter can
 * be further split into mandatory ones and optional ones.
 */

public final class CommandOption {

    /**
     * True for ofTyped and ofFlag options; false for ofLongValue entries, which print without
     * dashes or " ARG " and never show a current value.
     */
    private final boolean isOption;
    private final boolean valued;
    private final char shortName;
    private final String longName;
    public final String description;
    private final Class<?> valueType;
    private final boolean optional;
    /**
     * Not final and left false by every factory; setPassword turns it on after construction so
     * printUsage shows asterisks instead of the value.
     */
    private boolean password;
    private boolean list;

    public static CommandOption ofTyped(char shortName, String longName, String description, Class<?> clazz) {
        return new CommandOption(true, true, shortName, longName, description, clazz, false, false);
    }

    public static CommandOption ofFlag(char shortName, String longName, String description) {
        return new CommandOption(true, false, shortName, longName, description, Boolean.class, false, false);
    }

    public static CommandOption ofLongValue(String longName, String description, boolean optional, boolean list) {
        return new CommandOption(false, true, (char) 0, longName, description, String.class, optional, list);
    }

    private CommandOption(boolean option, boolean hasValue, char shortName, String longName, String description, Class<?> clazz, boolean optional, boolean list) {
        isOption = option;
        valued = hasValue;
        this.shortName = shortName;
        this.longName = longName;
        this.description = description;
        valueType = clazz;
        this.optional = optional;
        this.list = list;
    }

    public String getLongName() {
        return longName;
    }

    public char getShortName() {
        return shortName;
    }

    public boolean hasValue() {
        return valued;
    }

    public boolean isOptional() {
        return optional;
    }

    public void printUsage(PrintStream ps, Object value) {
        ps.print("    "); // 4 space tab indent
        StringBuilder sb = new StringBuilder();
        // Legacy mode prints only "-" before the long name and never the short name; the ternary
        // here is always taken with legacy mode on, so it yields "-".
        if (CommandLine.isLegacyMode()) {
            if (isOption) {
                sb.append(CommandLine.isLegacyMode() ? "-" : "--");
            }
        } else {
            if (isOption) {
                // A short name of 0 means none, which is what ofLongValue passes; with 'v' and
                // "verbose" the text becomes "-v --verbose".
                if (shortName != 0) {
                    sb.append('-').append(shortName).append(' ');
                }
                sb.append("--");
            }
        }
        sb.append(longName);
        if (valued && isOption) {
            sb.append(" ARG ");
        }
        ps.print(sb);
        // Pads the name to 25 columns after the 4-space indent; a name of 25 or more characters
        // gets no padding because the loop runs zero times.
        printPadding(ps, sb.length());
        ps.print(description);

        // Print the current value of the option if specified
        if (isOption && value != null) {
            String strValue;
            if (!password) {
                strValue = value.toString();
            } else {
                strValue = "*****";
            }
            String valueStr = "(currently [" + strValue + "])";

            // Keeps the line within 80 columns: indent 4, name column 25, the description, the
            // value text and one space. With a 40-character description and a 15-character value
            // text the total is 85, so the value moves to a new line, indented 29 spaces to sit 4
            // columns past the description start.
            if (4 + 25 + description.length() + valueStr.length() + 1 > 80) {
                ps.println();
                printPadding(ps, 0);
                ps.print("    ");
            } else {
                ps.print(' ');
            }
            ps.print(valueStr);
        }
        ps.println();
    }

    private void printPadding(PrintStream ps, int alreadyPrinted) {
        for (int i = 0; i < 25 - alreadyPrinted; i++) {
            ps.print(' ');
        }
    }

    public void validate(String value) throws ConfigurationException {
        if (valueType != String.class) {
            try {
                // String values always pass. For Integer.class and "abc", valueOf throws inside
                // invoke, the Throwable catch turns that into a ConfigurationException;
                // Boolean.valueOf never throws, so flags accept any text.
                Method valueOfMethod = valueType.getMethod("valueOf", String.class);
                try {
                    valueOfMethod.invoke(null, value);
                } catch (Throwable t) {
                    throw new ConfigurationException("Value " + value + " for " + longName + " is not valid for type " + valueType.getName());
                }
            } catch (NoSuchMethodException nsme) {
                // Raised when the declared type has no public valueOf(String), which is a setup
                // error rather than bad user input.
                throw new ConfigurationException("INTERNAL ERROR : " + valueType.getName() + " does not have a valueOf(String value) method");
            }
        }
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isList() {
        return list;
    }

    @Override
    public String toString() {
        return (isOption ? "--" : "") + longName;
    }

}
