package xDB_9_0_1;

/**
 * Raised when the options or arguments of a command line command are missing or invalid. The
 * command line reports it with the usage of the command.
 */
public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message)
	{
		super(message);
	}

	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
