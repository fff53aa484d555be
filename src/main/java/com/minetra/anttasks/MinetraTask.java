package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Federation;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.messages.HandleException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

/**
 * Base for tasks that run once per nested database element, each run in its own session,
 * connection and transaction opened and closed by execute.
 */
public abstract class MinetraTask extends MinetraBaseTask {

	/** exception verwerking voor Ant. */
	private HandleException exceptionHandler;
	/**
	 * Shared helper; execute hands it this task and its fail mode before any database is
	 * processed.
	 */
	public MinetraCommonUserActions userAction = new MinetraCommonUserActions(1);

	public MinetraTask(){
		exceptionHandler = new HandleException();
	}

	/**
	 * handle exception with exceptionHandler
	 */
	public void handleException(Exception e){
		exceptionHandler.ant(e,null);
	}

	public void handleException(Exception e, String message){
		exceptionHandler.ant(e,message);
	}

	
	/**
	 * handle Minetra specific error
	 *
	 * @param e the exception that caused the MinetraTask to fail
	 */
	public void handleMinetraException(MinetraException e){
	    // Always throws here because isFailonError returns true; only a subclass that overrides
	    // isFailonError gets the log-only branch.
	    if(isFailonError()){
		throw new BuildException(e.getMessage(), e);
	    }
	    else {
		    log(e.getSimpleMessage());
	    }
	}

	/**
	 * Returns whether or not to fail if an exception occurs.
	 */
	public boolean isFailonError(){
		// Defaults to failing; subclasses such as CreateDatabase override this to make it
		// configurable.
		return true;
	}

    /**
     * Throws a formatted exception based on the given parameters and the resource bundle.
     *
     * @param errorResourceNumber the number in the resource bundle
     * @param parameters the parameters to be filled in
     */
    public void handleError(int errorResourceNumber, Object[] parameters){
        handleError(getResource(errorResourceNumber, parameters));
    }

	public void handleError(String message,Throwable t){
		if(isFailonError()){
			throw new BuildException(message,t);
		}else{
			log (message);
		}
	}

    /**
     * Fails with the given message and a null Throwable if the isFailonError() method return true.
     *
     * @param message the description of the failure/exception/whatever.
     *
     * @throws BuildException if isFailonError() returns true, with message as the exception message, and the exception null
     * @see #isFailonError()
     */
    public void handleError(String message){
		handleError(message, null);
	}

    /**
     * Formats the string from the resource bundle with the given message, and if isFailonError() returns true throws a BuildException with the formatted message and a null exception.  
     * @param errorResourceNumber the number in the resource bundle
     * @param message the message that will be formatted into the answer
     */
    public void handleError(int errorResourceNumber, String message){
        handleError(errorResourceNumber,new String[]{message});
    }

	/** the session of the database currently being processed */
	private MinetraSessionIf session;

	private Vector<Database>databases = new Vector<Database>();

	/**
	 * subclasses of MinetraTask have to implement this instead of Task.execute().
	 * It will be called from within a session transaction.
	 */
	public abstract void minetraExecute(Database db);

    public void setMinetraSession(MinetraSessionIf session) {
		this.session = session;
	}

    public MinetraSessionIf getSession() {
		return session;
	}

	/**
	 * Nested elements declared in Database.java
	 */
	public void addDatabase(Database db){
		databases.add(db);
	}

	/**
	 * Referenced element declared in Database.java
	 */
	public void setDatabaseRef(Reference ref){
		addDatabase((Database) ref.getReferencedObject(getProject()));
	}

	/**
	 * Checks whether all databases are of the same type: either all Federation
	 * elements or none of them.
	 *
	 * fail with a sensible message if necessary.
	 *
	 */
	private void validateDatabaseTypes(){
		// Precondition: at least one element, which execute checks first. Every element, the first
		// included, is compared with the type of the first, so any mix fails with message 20150.
		boolean isFederation = (databases.get(0) instanceof Federation);
		Database db;
		Enumeration<Database>enu = databases.elements();
		while(enu.hasMoreElements()){
			db = enu.nextElement();
			//if the object we are looking at is the same type as the first object then continue if not fail.
			if(isFederation){
				if(!(db instanceof Federation)){
					throw new BuildException(getResource(20150));
				}
			}else{
				if(db instanceof Federation){
					throw new BuildException(getResource(20150));
				}
			}

		}

	}

    public void execute(){

		// Set before the loop so the helper follows an overriding isFailonError from a subclass.
		userAction.setFailOnError(this.isFailonError());
		userAction.setAntTaskInstance(this);

        /**
         * check if there is at least one database element
         */
		if (databases.size() > 0) {

			/**
			 * All databases must be of the same type.
			 */
			validateDatabaseTypes();

			Enumeration<Database> enu = databases.elements();
			while (enu.hasMoreElements()) {
				Database db = enu.nextElement();
				String bootstrap= db.getBootstrap();
				// The driver is chosen by each element's bootstrap, and init is skipped when the
				// driver reports it is already initialized.
				MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
				try {
					if (!driver.isInitialized()) {
						driver.init(0x400);
					}
					// The field is replaced for every element, so getSession, getDatabase and
					// getByPath always refer to the element currently being processed.
					session = driver.createSession();
					session.connect(db.getUser(),db.getPassword(),db.getName());
					session.begin();
					minetraExecute(db);

                    // minetraExecute may already have ended the transaction itself, as CopyDatabase
                    // does, so commit only if one is still open.
                    if (session.isOpen()) {
                        session.commit();
                    }
				} catch (MinetraException xe) {
					// Only MinetraException goes to the handler; other runtime exceptions propagate
					// after the finally block has cleaned up.
					exceptionHandler.ant(xe,null);
				} finally {
					// A transaction still open here means commit was not reached, so it is rolled
					// back. Disconnect and terminate happen on success and failure alike.
					if (session != null) {
						if (session.isOpen()) {
							session.rollback();
						}
						if (session.isConnected()) {
							session.disconnect();
						}
						session.terminate();
					}
				}
			}
		}else{
			// Having no database element is a build error whatever isFailonError returns.
			throw new BuildException(getResource(20151));
		}
	}

	/**
	 * Retrieves the Database we are currently in from the Minetra Session
	 */
	public MinetraDatabaseIf getDatabase(){
		// Valid only while execute holds a connected session for the current element.
		return session.getDatabase();
	}

	/**
	 * Convenience method to get a <code>MinetraLibraryChildIf</code> by full <code>path</code>.
	 * @return the <code>MinetraLibraryChildIf</code> found at path
	 */
	public MinetraLibraryChildIf getByPath(String path){
		return session.getDatabase().getRoot().getByPath(path);
	}

	/**
	 * Getlibrary from path calls getByPath and fails unless the node found is a library.
	 */
	public MinetraLibraryIf getLibraryFromPath(String destinationPath){
	    MinetraLibraryChildIf destination = getByPath(destinationPath);
	    // 201 is the node type of a library
	    if (destination == null || destination.getNodeType() != 201){
	        throw new BuildException(getResource(20255,new String[]{destinationPath}));
	    }
	    return (MinetraLibraryIf) destination;
	}
	
	
}
