package com.minetra.core.j2ee;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.transaction.xa.XAResource;

/**
 * An XAResource that also exposes its session and local transactions, so one resource serves both
 * JTA and local transaction use. The only wait values are WAIT (-1) and NO_WAIT (0). The default
 * prepared-state timeout of 60000 ms is one minute, and zero disables it. All resources that share
 * a transaction must use the same timeout, so set it the same way on each one before prepare. The
 * local transaction methods act on the session returned by getSession. destroy closes that
 * session, which belongs to the pool.
 */
public interface TransactionalResourceIf extends XAResource
{
	/**
	 * Wait option for get/putResource.
	 * @see #setWaitOption
	 */
	public static final int WAIT = -1;
	/**
	 * NoWait option for get/putResource.
	 * @see #setWaitOption
	 */
	public static final int NO_WAIT = 0;
	/**
	 * Timeout used in prepare.
	 * @see #getPreparedStateTimeout
	 * @see #setPreparedStateTimeout
	 */
	public static final long DEFAULT_PREPARED_STATE_TIMEOUT = 60000;

	/**
	 * Closes the underlying session.
	 * 
	 * <p>
	 * The session is closed when the resource is put back into the pool, so the user can (and should) not call this method
	 * directly, or weird things will happen.
	 * </p>
	 */
	public void destroy();

	/**
	 * @return the underlying session.
	 */
	public MinetraSessionIf getSession();

	/**
	 * Sets the getResource wait option of the connection pool.
	 * Defaults to Wait.
	 * @param waitOption one of WAIT or NO_WAIT.
	 */
	public void setWaitOption(int waitOption);

	/**
	 * Sets the transaction to read-only mode.
	 * <p> In read-only mode, the session connected to this Resource only
	 * permits operations that do not modify the contents of the
	 * database.</p>
	 * <p> This setting can not be changed once the resource participates in
	 * a JTA transaction, or if a local transaction is running.  Otherwise,
	 * an exception will be thrown.</p>
	 * <p> By default, transactions are not read-only.
	 */
	public void setReadOnlyMode(boolean readOnly);

	/**
	 * Returns the prepared state timeout value for this Resource.
	 * @return the timeout in milliseconds.
	 * @see #setPreparedStateTimeout
	 */
	public long getPreparedStateTimeout();

	/**
	 * Sets the prepared state value for this Resource.
	 * <p>The default timeout value is 60000 miliseconds (1 minute).</p>
	 * <p> This timeout is used internally by the Resource in the prepare
	 * method.  It tells the time after which the lock on the Resource will
	 * be given up.  This is important because after a succesfull prepare,
	 * the Resource will keep a lock on the database, so that a transaction
	 * manager may commit it later.  If the transaction manager crashes, the
	 * prepared Resource would remain locked indefinitly.  To prevent this, the prepared
	 * state times out.</p>
	 * <p> The integer argument can be any number of zero or more, but it has
	 * to be the same value for all Resources that share a transaction.
	 * A value of zero means no timeout.
	 * @param timeoutMillis the new timeout in milliseconds.
	 * @see #getPreparedStateTimeout
	 */
	public void setPreparedStateTimeout(long timeoutMillis);

	/** 
	 * Begins a local transaction on the underlying session.
	 */
	public void beginLocalTx();

	/**
	 * Commits a local transaction on the underlying session.
	 */
	public void commitLocalTx();

	/**
	 * Rolls back a local transaction on the underlying session.
	 */
	public void rollbackLocalTx();
}
