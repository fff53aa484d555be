package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDOMImplementationIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.io.Serializable;

import javax.security.auth.callback.CallbackHandler;

/**
 * MinetraSessionIf represents a connection to a database.
 *
 * A session only can be connected in only one thread at a time. This
 * way it is safe to use this class in a multi-threaded environment
 * provided the above constraint is satisfied.
 *
 */

public interface MinetraSessionIf {

    /**
     * wait option for <code>getWaitOption()</code>.
     */
    public static final int WAIT                      = -1;
    /**
     * no wait option for <code>getWaitOption()</code>.
     */
    public static final int NO_WAIT                   = 0;
    /**
     * This corresponds to an in-memory transaction. Changes aren't persisted to disk.
     */
    public static final int COMMIT_NOWRITE_NOSYNC     = 0;
    /**
     * This corresponds to a normal transaction that gets commited. Changes are persisted to disk when the logfile buffer overflows or when checkpoint is called.
     */
    public static final int COMMIT_WRITE_NOSYNC       = 1;
    /**
     * This corresponds to an extra durable commit. The session will only return control to the caller after the changes are persisted.
     */
    public static final int COMMIT_WRITE_SYNC         = 2;

    /**
     * starts a fresh transaction
     */
    public void begin();

    /**
     * checkpoints the current xDB with default settings.
     */
    public void checkpoint();

    /**
     * checkpoints the current xDB with an argument indicating whether or not to flush the in-memory cache.
     */
    public void checkpoint(boolean doFlushMemoryCache);

    /**
     * checkpoints the current xDB with an argument indicating whether or not to flush the in-memory cache.
     * @param doFlushMemoryCache
     * @param partialCheckpointPriority priority of a partial checkpoint
     */
    public void checkpoint(boolean doFlushMemoryCache, int partialCheckpointPriority);

    /**
     * commit with default commit options - always commit write nosync.
     */
    public void commit();

    /**
     * commits the current transaction. There are different options - COMMIT_NOWRITE_NOSYNC - COMMIT_WRITE_NOSYNC - COMMIT_WRITE_SYNC
     *
     * @param commitOption the options as described above.
     */
    public void commit(int commitOption);

    /**
     * connects to the database.
     *
     * @param minetraUser User name
     * @param minetraPass Password
     * @param dbName Database name to which you want to connect in the Federation.
     */
    public void connect(final String minetraUser, final String minetraPass, final String dbName);

    /**
     * connects to the database using the given callback handler.
     */
    public void connect(String name, CallbackHandler handler);

    /**
     * returns compiler object.
     *
     * @return returns the compiler object
     */
    public MinetraXQueryCompilerIf getXQueryCompiler();

    /**
     * disconnect from database.
     */
    public void disconnect();

    /**
     * get current database.
     *
     * @return this current database
     */
    public MinetraDatabaseIf getDatabase();

    /**
     * returns the maximum number of memory pages used perfomance cache.
     *
     * @return the maximum number of memory pages used perfomance cache.
     */
    public int getCacheMaximumPages();

    /**
     * returns the current federation.
     *
     * @return this current federation
     */
    public MinetraFederationIf getFederation();

    /**
     * returns user of this session.
     *
     * @return the user associated with this session.
     */
    public MinetraUserIf getUser();

    /**
     * get wait options.
     *
     * @return the wait option
     */
    public int getWaitOption();

    /**
     * returns whether session is connected.
     *
     * @return true if connected, otherwise false.
     */
    public boolean isConnected();

    /**
     * returns true if this session is open.
     *
     * @return true if session open, otherwise false.
     */
    public boolean isOpen();

    /**
     * Determines whether session is already joined in current thread.
     *
     * @return true if joined.
     */
    public boolean isJoined();

    /**
     * Returns the thread this session was joined in, or null it it was not joined.
     * The session must be protected against concurrent access by multiple threads.
     * You can only call <code>join()</code>, <code>leave()</code>
     * <code>isOpen()</code>, <code>isJoined()</code>,
     * <code>isTerminated</code> and <code>isInterrupted()</code>. Obviously,
     * the caller needs to be aware that the answers from <code>isOpen()</code> and
     * <code>isJoined()</code> may be obsolete the moment they are returned.
     * @return the thread this session was joined in, or
     *  <code>null</code> if it wasn't in no thread.
     */
    public Thread getJoinedThread();

    /**
     * join session by calling current thread.
     */
    public void join();

    /**
     * join and wait for this session to be joinable.
     */
    public void waitedJoin();

    /**
     * leave session from a thread.
     */
    public void leave();

    /**
     * rollback current transaction in this session, internal latches are removed.
     */
    public void rollback();

    /**
     * sets the wait option. Choose NO_WAIT for not waiting, or WAIT for waiting on locks.
     *
     * @param option the new option
     */
    public void setWaitOption(int option);

    /**
     * get whether this connection has the readonly option.
     *
     * @return true if this session has the read-only option.
     */
    public boolean getReadOnlyMode();

    /**
     * sets the readonly mode for this session.
     *
     * @param readonly set true for readonly session
     */
    public void setReadOnlyMode(boolean readonly);

    /**
     * Test whether this session is terminated.
     *
     * @return true if this session is terminated, otherwise false.
     */
    public boolean isTerminated();

    /**
     * terminate session.
     */
    public void terminate();

    /**
     * sets the UserClassLoader for this session.
     *
     * @param ucl the new UserClassLoader
     */
    public void setUserClassLoader(ClassLoader ucl);

    /**
     * create a Temporary Document.
     * @return the created tempdoc.
     * @see MinetraDocumentIf
     */
    public MinetraDocumentIf createTemporaryDocument();

    /**
     * create a Temporary BlobNode.
     * @return the created blobnode.
     */
    public MinetraBlobNodeIf createTemporaryBlob();

    /**
     * create the DOMImplementation of the temporary document.
     * @return the DOMImplementation of the tempdoc.
     */
    public MinetraDOMImplementationIf getTemporaryDOMImplementation();

    /**
     * Returns true if the session is only allowed to rollback.
     *
     * @return <code>true</code> if the session is only allowed to rollback.
     */
    public boolean isRollbackOnly();

    /**
     * Sets the session to be only allowed to rollback.
     */
    public void setRollbackOnly();

    /**
     * Interrupt the session. This will cause the next acquiring of the session lock to fail with an Interrupted_Exception
     * or if the thread was blocking waiting for an internal lock, the Interrupted_Exception will be thrown right away.
     *
     * Special cases are the now() function in the databinder, and remote objects.
     *
     * @see #interrupted()
     */
    public void interrupt();

    /**
     * Returns whether the current thread was interrupted. This works like
     * Thread.interrupted(): if the thread was interrupted, the interrupted state will
     * be cleared, ie if this sessions thread is isInterrupted, the next call to interrupted will be false
     *
     * @return whether the current thread was interrupted.
     */
    public boolean interrupted();

    /**
     * returns whether this session was interrupted. Unlike Thread.interrupted() the session will remain interrupted even after calling it.
     * @return whether the session is interrupted.
     */
    public boolean isInterrupted();

    /**
     * The driver to which this session belongs.
     * @return the driver
     */
    public MinetraDriverIf getDriver();


    /**
     * A time stamp of an update to the database.
     * @see #getUpdateTimeStamp()
     * @see #waitForTimeStamp(TimeStamp)
     * @see #waitForTimeStamp(TimeStamp, long)
     */
    interface TimeStamp extends Serializable {}

    /**
     * Returns a time stamp for the most recent update performed in this session.
     * This time stamp can be used to synchronize with another session.
     * On the other session wait for the time stamp by calling
     * {@link #waitForTimeStamp(TimeStamp)} or {@link #waitForTimeStamp(TimeStamp, long)}.
     * A session can also decide to (re)wait for its own time stamp after it has
     * finished all writing.
     * @see #waitForTimeStamp(TimeStamp)
     * @see #waitForTimeStamp(TimeStamp, long)
     */
    TimeStamp getUpdateTimeStamp();

    /**
     * Waits until the update represented by the time stamp has been performed.
     * @see #getUpdateTimeStamp()
     * @see #waitForTimeStamp(TimeStamp, long)
     * @param waitFor the update to wait for
     */
    void waitForTimeStamp(TimeStamp waitFor);

    /**
     * Waits for or reports whether the update represented by the time stamp has been performed.
     * If <code>timeout</code> parameter is <code>0</code> then don't wait but report whether the update has already been performed. In that case
     * this method will return quickly.
     * @see #getUpdateTimeStamp()
     * @see #waitForTimeStamp(com.minetra.core.interfaces.MinetraSessionIf.TimeStamp)
     * @param waitFor the update to wait for
     * @return <code>true</code> if the requested timestamp has been (or was already) waited for.
     */
    boolean waitForTimeStamp(TimeStamp waitFor, long timeout);

  /**
   * Set the name of the current session. You can get it using
   * <code>getFederation().getSessionsInformation()</code> or by using a
   * database statistics watch or producing a statistics report.
   * <p>
   * Use this name as an aid to see when and where a certain session
   * was used.
   * <p>
   * Note: the special name "JDBC" is used to recognize sessions that are working
   * for a JDBC connection. Best do not re-use this name.
   * @param name
   *            the new name of this session's current client
   */
  void setSessionName(String name);

  /**
   * Get the name of the current session.
   *
   * @return the name of the client currently working in this session
   * @see #setSessionName(java.lang.String)
   */
  public String getSessionName();

}
