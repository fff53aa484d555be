package com.minetra.adminclient.dialogs;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * SwingWorker provides a convenient way to start threads that execute off the event
 * thread without having to worry (too much) about multi-threading.
 */
public abstract class SwingWorker {
	/**
	 * Null until start is called. Each start replaces it, so interrupt and get act on the most
	 * recent run only.
	 */
	private FutureTask<?> future;

	private Callable<Object> doConstruct = new Callable<Object>() {
		public Object call() {
			Object result = construct();
			// finished is queued only after construct returns normally. If construct throws,
			// finished never runs.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finished();
				}
			});
			return result;
		}
	};

	/**
	 * One cached pool is shared by all workers. It creates threads on demand and reuses idle ones.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Computes the value to be returned by the get method. Subclasses should override this.
	 * At the end of construct, the finished method is called.
	 *
	 * @return the computed value
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread when the calculation in construct is finished.
	 * Subclasses should override this. It should typically update the user interface.
	 */
	public void finished() {
	}

	/**
	 * Schedules a new task that runs the construct method on a pooled thread.
	 * This should be called from the event dispatch thread.
	 */
	public void start() {
		future = new FutureTask<Object>(doConstruct);
		EXECUTOR.execute(future);
	}

	/** 
	 * Interrupt the worker thread. Subclasses may override and call this parent method
	 * if such functionality is needed.
	 */
	public void interrupt() {
		if (future != null) {
			// Passing true interrupts the pooled thread if construct is running. A later get then
			// returns null.
			future.cancel(true);
		}
	}

	/**
	 * Waits for and gets the value returned by construct. Returns the cause when construct
	 * threw, and null when the worker was not started, was cancelled or was interrupted.
	 *
	 * @return the value returned by construct, the failure cause, or null
	 */
	public Object get() {
		if (future != null) {
			try {
				return future.get();
			}
			catch (CancellationException e) {
				return null;
			}
			catch (ExecutionException e) {
				return e.getCause();
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}
}
