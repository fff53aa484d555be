package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;

/**
 * A data file as accessed within a session.
 */
public final class DataFileHandle extends FileBase
{
	/** The actual data file object wrapped by this instance. */
	private final DataFile		file;
	/** The session in which the file is accessed. */
	private final ServerSession	session;


	// Construction

	/**
	 * @param file The actual data file object wrapped by this instance.
	 * @param session The session in which the file is accessed.
	 */
	public DataFileHandle( final DataFile file, final ServerSession session )
	{
		this.file = file;
		this.session = session;
	}


	// Private

	private AbstractFederation getSessionBuffer()
	{
		return session.getStorage();
	}


	public MinetraSessionIf getSession()
	{
		return session;
	}

	@Override
	public long getLength()
	{
		return file.getLength();
	}

	@Override
	public int hashCode()
	{
		// Hashes on the file alone, which agrees with equals because equal handles share the file
		// object. Handles of one file in different sessions share a hash but are unequal.
		return file.hashCode();
	}

	@Override
	public boolean equals( final Object that )
	{
		if (that instanceof DataFileHandle) {
			final DataFileHandle handle = (DataFileHandle) that;
			return handle.file == file && handle.session == session;
		}

		return false;
	}


	public String getFileName()
	{
		return file.getFileName();
	}

	public String getPathName()
	{
		final String filePath = file.getPath();
		final File path = new File( filePath );
		final File parentFile = path.getParentFile();
		// A bare file name has no parent directory and gives null; "/db/a.dbf" gives "/db".
		if (parentFile == null) return null;
		return parentFile.getPath();
	}

	public MinetraSegmentIf getSegment()
	{
		// A new wrapper on each call, bound to this handle's session.
		return new DetachableSegment( file.getSegment(), session );
	}


	// Additional public methods

	/**
	 * @return The actual data file object wrapped by this instance.
	 */
	public DataFile getFile()
	{
		return file;
	}

	public long getMaxFileSize() {
		return file.getMaxFileSize();
	}

	public void setMaxFileSize(long maxFileSize) {
		file.setMaxSize(session, maxFileSize);
	}

	public long getCurrentFileSize() {
		// Page count times the session storage's page size: 100 pages of 4096 bytes give 409600.
		return file.getPageCount() * getSessionBuffer().getPageSize();
	}
}
