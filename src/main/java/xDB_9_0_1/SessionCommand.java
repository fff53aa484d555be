package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.Cmd;

/**
 * Base class for commands that require a database. This helper class will create
 * and connect a session, then run the command, and finally disconnnect the
 * session.
 */
public abstract class SessionCommand extends CommandLine
{
	/** The name of the member with superuser privileges. */
	public final static String SUPERUSER_NAME = DbConfig.getString("com.minetra.core.superusername");
	/** The name of the member with administrator privileges. */
	public final static String ADMINISTRATOR_NAME = DbConfig.getString("com.minetra.core.administrator");
	
	/** When not null, use this username to login. */
	private final String username;
	/** flag indicating whether this command needs more than just a read-only transaction */
	private final boolean needWriteTransaction;
	
	/**
	 * Create a new session command.
	 * 
	 * @param description		description of the command
	 * @param needWriteTransaction  flag indicating whether this command needs more than just a read-only 
	 * 								transaction or not
	 * @param username		username to login with, or null to take it from the options or the user
	 */
	public SessionCommand(String description, boolean needWriteTransaction, String username)
	{
		super(description);
		this.needWriteTransaction=needWriteTransaction;
		this.username = username;
	}
	
	/**
	 * Adds -u, -p, the database and the -c and -W flags.
	 */
	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addFlag('W', "readwrite", "use a read/write transaction");
		addTypedOption('c', "cache", "cachepages for the DB session",Integer.class);
		if(isLegacyMode()) {
			addArgument("database","database name");
		}
		else {
			addTypedOption('d', "database", "database name",String.class);
		}
		addValueOption('p', "password", "password");
		addTypedOption('u', "username", "username (automatically uses superuser/Administrator where needed)", String.class);
	}
	
	/**
	 * Run the command in the given session. The session has already been
	 * connected and a transaction has been started; afterwards the transaction
	 * is committed or rolled back and the session is disconnected.
	 * 
	 * @param context  context for executing the command
	 * @param session  the connected session
	 */
	public abstract void runInSession(CommandContext context, MinetraSessionIf session) throws Exception;
	
	/**
	 * Final, so every subclass runs inside the connect, transaction and disconnect handling below.
	 */
	@Override
	public final void execute(CommandContext context) throws Exception
	{
		Cmd.CommandlineSessionContext cmdSessionContext=context.getSessionContext();   // our persistent context
		// The transaction is read-only unless the command needs writes or -W was given.
		boolean readOnly=!needWriteTransaction && !context.getBoolean("readwrite");

		MinetraSessionIf session=context.getSession(readOnly);
		context.verbose("Operating on federation: "+session.getDriver().getFederationBootFileName());
		boolean success=false;
		try
		{
			// Try to reconnect in the previous database.
			String dbName=null;
			// For the superuser, dbName stays null, so connect gets no database.
			if (!SUPERUSER_NAME.equals(username)){
				// Get database name
				dbName=context.getOptionalValue("database");
				// No database specified on the command line
				if (dbName == null) {
					// use the previously-used database from context
					dbName=cmdSessionContext.federationPath;
					// first use? then we need it as required arg.
					if (dbName==null) {
						// The database comes from the options first, then from the previous
						// command's context. It becomes required only when neither has one.
						dbName=context.getRequiredValue("database");
					}
				}
			}
			int retries=0;
			while (true){
				// Counts attempts starting at 1, so 2 means the first retry.
				retries++;
				// Get new or current username
				String effectiveUsername=username;
				String password;
				if (effectiveUsername==null) {
					effectiveUsername=context.getOptionalValue("username");
				}
				if (cmdSessionContext.userName != null) {
					// A stored password is reused only for the same username that last connected
					// successfully.
					if (cmdSessionContext.userName.equals(effectiveUsername)) {
						password = cmdSessionContext.password; // reuse existing password.
					} else {
						password = context.getOptionalValue("password");
						// Read username and password if needed.
						if (username==null && (effectiveUsername==null || retries==2)) {
							effectiveUsername=context.readUsername("Username: ");
						}
						// A password is prompted for when none was supplied, and on every retry.
						if (password==null || retries > 1) {
							if (username!=null) {
								password=context.readPassword("Password for " + effectiveUsername + ": ");
							} else {
								password=context.readPassword("Password: ");
							}
						}
					}
				} else {
					// nothing in cmdSessionContext.userName
					password=context.getOptionalValue("password");
					// Read username and password if needed.
					if (username==null && (effectiveUsername==null || retries==2)) {
						effectiveUsername=context.readUsername("Username: ");
					}
					if (password==null || retries > 1) {
						if (username!=null) {
							password=context.readPassword("Password for " + effectiveUsername + ": ");
						} else {
							password=context.readPassword("Password: ");
						}
					}
				}
				try {
					session.connect(effectiveUsername,password,dbName);
					// The credentials and database are stored only after a successful connect, so
					// rejected ones are never reused.
					cmdSessionContext.userName=effectiveUsername;
					cmdSessionContext.password=password;
					cmdSessionContext.federationPath=dbName;
				} catch (MinetraException e) {
					// Wrong password, try again.
					if (e.getErrorCode()==304){
						System.err.println("Wrong username/password.");
						// give up after the third attempt
						if (retries > 2){
							throw new MinetraException(304);
						}
						// otherwise, redo this and ask the user for a new username/password
						continue;
					} else {
						throw e;
					}
				}
				// connected, start transaction
				session.begin();
				runInSession(context,session);
				// Set only after runInSession returns, so any exception leads to a rollback in the
				// finally block.
				success=true;
				break;	
			}
		}
		finally
		{
			// Commit or rollback runs only when a transaction is open. Disconnect is checked
			// separately, because connect may have failed before begin.
			try {
				if (success && session.isOpen()) {
				    session.commit();
				}
			} finally {
				// Without success, or when a failed commit leaves the transaction open, it is
				// rolled back, since disconnect refuses an open one.
				if (session.isOpen()) {
					session.rollback();
				}
				if (session.isConnected()) {
					session.disconnect();
				}
			}
		}
	}
}
