/*
 * Links a backup writer and a restore reader on two threads through an in-memory channel.
 * replicate starts a thread whose run feeds this channel to BackupWriter.restoreBackup, while the
 * calling thread writes the backup into it; bytes move straight from the writer's buffer into the
 * reader's under the object monitor, with wait and notify handing control back and forth.
 * signalEof ends reading once the backup returns, and finish records any failure of the reading
 * side so pending writes fail, which replicate rethrows after joining the thread.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

/**
 * Provides a pipe from a backup to a BackupWriter, which reads it on a separate thread.
 */
public final class Replicator implements Runnable, ByteChannel {

	private final String bootstrapFile;
	private final MinetraFederationFactoryIf.PathMapper pathMapper;

	private ByteBuffer writeBuffer;
	private ByteBuffer readBuffer;
	private boolean closed;
	private boolean eof;
	private Throwable throwable;

	private Replicator( String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper ) {
		bootstrapFile = bootstrapFilename;
		pathMapper = mapper;
	}

	public void run() {
		Throwable t = null;
		try {
			BackupWriter.restoreBackup( this, bootstrapFile, pathMapper );
		} catch ( Throwable caught ) {
			t = caught;
		} finally {
			finish( t );
		}
	}

	/**
	 * Copies only what dst can hold; for 100 bytes into room for 40, src's limit is lowered, 40
	 * bytes move and the limit is restored, leaving 60 for the next read. Callers hold the
	 * monitor, which notify needs.
	 */
	private void transfer( ByteBuffer src, ByteBuffer dst ) {
		int dstbytes = dst.remaining();
		if ( src.remaining() <= dstbytes ) {
			dst.put( src );
		} else {
			int limit = src.limit();
			src.limit( src.position() + dstbytes );
			dst.put( src );
			src.limit( limit );
		}
		notify();
	}

	/**
	 * Drains a waiting writer if there is one, returns -1 after end of stream, else parks dst for
	 * the writer and waits; a wakeup from signalEof or finish without data returns 0.
	 */
	public synchronized int read( ByteBuffer dst ) throws IOException {
		int oldposition = dst.position();
		if ( writeBuffer != null ) {
			transfer( writeBuffer, dst );
		} else if ( eof ) {
			return -1;
		} else {
			readBuffer = dst;
			try {
				wait();
			} catch ( InterruptedException ie ) {
				InterruptedIOException iioe = new InterruptedIOException();
				iioe.initCause( ie );
				throw iioe;
			} finally {
				readBuffer = null;
			}
		}
		return dst.position() - oldposition;
	}

	/**
	 * Fills a waiting reader first, then waits until readers have drained all of src, failing with
	 * ClosedChannelException, caused by the recorded failure, if the reading side has finished.
	 */
	public synchronized int write( ByteBuffer src ) throws IOException {
		int bytes = src.remaining();
		if ( readBuffer != null ) {
			transfer( src, readBuffer );
		}
		while ( src.hasRemaining() ) {
			if ( closed ) {
				ClosedChannelException cce = new ClosedChannelException();
				if ( throwable != null ) {
					cce.initCause( throwable );
				}
				throw cce;
			}
			writeBuffer = src;
			try {
				wait();
			} catch ( InterruptedException ie ) {
				InterruptedIOException iioe = new InterruptedIOException();
				iioe.initCause( ie );
				throw iioe;
			} finally {
				writeBuffer = null;
			}
		}
		return bytes;
	}

	private synchronized void finish( Throwable t ) {
		throwable = t;
		closed = true;
		notify();
	}

	private synchronized void signalEof() {
		eof = true;
		notify();
	}

	public void close() {
		throw new MinetraException( 2, "Do not expect Replicator.close() to be called" );
	}

	public boolean isOpen() {
		throw new MinetraException( 2, "Do not expect Replicator.isOpen() to be called" );
	}

	public static void replicate( AbstractSession session, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper ) {
		Replicator replicator = new Replicator( bootstrapFilename, mapper );
		Thread thread = session.getStorage().newThread( replicator, "replicator thread" );
		thread.start();
		try {
			// signalEof runs in finally so the reader thread is not left waiting even when the
			// backup throws.
			session.getFederation().backup( replicator, 4 );
		} finally {
			replicator.signalEof();
		}
		try {
			thread.join();
		} catch ( InterruptedException ie ) {
			throw new MinetraInterruptedException( ie );
		}
		// Read only after join, so the reader thread has finished setting it.
		Throwable throwable = replicator.throwable;
		if ( throwable != null ) {
			throw new MinetraException( 2006, throwable );
		}
	}
}
