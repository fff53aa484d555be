package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ServerType;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A database and its segments.
 */
public final class ServerDatabase {
	private final DatabaseServer server;
	private String databaseName;
	/**
	 * Never modified in place. Each change installs a new array, so a failed save can restore the
	 * old reference. Index 0 is the root segment.
	 */
	private AbstractSegment[] segments;
	private final AtomicInteger useCount;

	/**
	 * Creates a database object without segments.
	 */
	public ServerDatabase(DatabaseServer srv, String name) {
		segments = new AbstractSegment[0];
		useCount = new AtomicInteger();
		server = srv;
		databaseName = name;
	}

	/**
	 * Appends a segment to the list of segments.
	 */
	public void addSegment(AbstractSegment segment) {
		AbstractSegment[] newSegments = new AbstractSegment[segments.length + 1];
		System.arraycopy(segments, 0, newSegments, 0, segments.length);
		newSegments[segments.length] = segment;
		segments = newSegments;
	}

	/**
	 * Removes a segment from the list of segments without removing its data.
	 */
	public void removeSegmentFromList(AbstractSegment segment) {
		// The segment must be present exactly once. Otherwise the copy overruns the shorter array,
		// and an empty list gives a negative size. With assertions enabled, the root segment at
		// index 0 may not be removed.
		AbstractSegment[] newSegments = new AbstractSegment[segments.length - 1];
		int k = 0;
		for (int n = 0; n < segments.length; n++) {
			if (segments[n] != segment) {
				newSegments[k++] = segments[n];
			} else
				assert n != 0;
		}
		segments = newSegments;
	}

	/**
	 * Returns the DatabaseServer that controls this database.
	 */
	public DatabaseServer getServer() {
		return server;
	}

	/**
	 * Returns the database name.
	 */
	public String getName() {
		return databaseName;
	}

	/**
	 * Returns all segments.
	 */
	public Collection<AbstractSegment> getSegments() {
		// Caller must hold the database monitor. The returned list is backed by the current array.
		assert Thread.holdsLock(getServer().getDatabaseMonitor());
		return Arrays.asList(segments);
	}

	/**
	 * Returns the root segment.
	 */
	public AbstractSegment getFirstSegment() {
		return segments[0];
	}

	/**
	 * Returns the segment with the given id, or null if no segment with that id
	 * exists
	 */
	public AbstractSegment getSegmentById(String id) {
		for (int i = 0; i < segments.length; i++) {
			AbstractSegment segment = segments[i];
			if (id.equals(segment.getId()))
				return segment;
		}
		return null;
	}

	/**
	 * Adds a database element with all segments to the provided server
	 * description.
	 */
	public void describeIn(ServerType serverDesc) {
		DatabaseType databaseDesc = serverDesc.addNewDatabase();
		databaseDesc.setName(databaseName);
		for (AbstractSegment segment : segments)
			segment.writeTo(databaseDesc);
	}

	/**
	 * Changes the name of the database.
	 */
	public void rename(String newDatabaseName, boolean redo) {
		server.checkWritable();
		// On redo no log record is written. The record is built before taking the monitor.
		byte[] log = redo ? null : BootstrapLog.renameDatabaseRecord(databaseName, newDatabaseName);
		synchronized (server.getDatabaseMonitor()) {
			// During redo an existing target name means the rename was already applied, so it is
			// skipped.
			if (server.hasDatabase(newDatabaseName)) {
				if (redo)
					return;
				else
					throw new MinetraException(450, newDatabaseName);
			}
			String oldDatabaseName = databaseName;
			server.renameDatabase(this, oldDatabaseName, newDatabaseName);
			databaseName = newDatabaseName;
			// The in-memory rename comes first so the saved configuration carries the new name. If
			// saving fails, the name and the server mapping are both reverted.
			MinetraException exc = server.saveConfiguration(log);
			if (exc != null) {
				databaseName = oldDatabaseName;
				server.renameDatabase(this, newDatabaseName, oldDatabaseName);
				throw exc;
			}
		}
	}

	/**
	 * Creates a new segment with one data file.
	 */
	public AbstractSegment createSegment(ServerSession session, String id, String path, long maxSize,
			boolean temporary, boolean redo) {
		server.checkWritable();
		synchronized (server.getDatabaseMonitor()) {
			// During redo an existing id means the segment was already created, and it is returned
			// as is.
			AbstractSegment existing = getSegmentById(id);
			if (existing != null) {
				if (redo)
					return existing;
				else
					throw new MinetraException(7006, id);
			}
			byte[] log = redo ? null : BootstrapLog.temporaryAttachRecord(getName(), id, path, temporary);
			AbstractSegment segment = AbstractSegment.create(this, id, temporary, 1,
					MinetraSegmentIf.SegmentState.READ_WRITE, MinetraSegmentIf.SegmentUsage.UNUSED);
			DataFile file = server.createDataFile(redo, segment, path, 0);
			segment.addDatafile(file);
			// Kept so a failed save restores the previous list and drops the new data file.
			AbstractSegment[] oldsegments = segments;
			addSegment(segment);
			MinetraException exc = server.saveConfiguration(log);
			if (exc != null) {
				segments = oldsegments;
				server.removeDataFile(file);
				throw exc;
			}
			// The file and super page are written only after the configuration is saved, and never
			// during redo. A maxSize of 0, or -1 for no limit, skips setting a size limit.
			if (!redo) {
				file.initialize(session);
				segment.writeSuperPage(session);
				if (maxSize > 0)
					file.setMaxSize(session, maxSize);
			}
			return segment;
		}
	}

	/**
	 * Deletes a segment and its data files.
	 */
	public void deleteSegment(AbstractSegment segment, boolean redo) {
		server.checkWritable();
		byte[] log = redo ? null : BootstrapLog.closeSegmentRecord(getName(), segment.getId());
		synchronized (server.getDatabaseMonitor()) {
			AbstractSegment[] oldsegments = segments;
			removeSegmentFromList(segment);
			MinetraException exc = server.saveConfiguration(log);
			if (exc != null) {
				segments = oldsegments;
				throw exc;
			}
			// Data files are removed only once the reduced list has been saved.
			for (DataFile file : segment.getDatafiles())
				server.removeDataFile(file);
		}
		if (segment.getState() != MinetraSegmentIf.SegmentState.DETACHED
				&& segment.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT)
			for (DataFile file : segment.getDatafiles())
				server.openDataFile(file);

	}

	/**
	 * Returns the page id following the highest page id of the first data file.
	 */
	public long nextPageId() {
		// For example, a highest page id of 99 in the root segment's first file gives 100.
		return getFirstSegment().getFirstDatafile().getHighestPageId() + 1;
	}

	/**
	 * Sets up a newly created database: adds the administrator and creates the
	 * root library.
	 */
	public void initializeStorage(ServerSession session, String adminPassword) {
		DetachableSegment segment = new DetachableSegment(getFirstSegment(), session);
		Database db = Database.create(segment);
		db.getUserList().addUser(DbConfig.getString("com.minetra.core.administrator"), adminPassword);
		Library root = Library.create(segment, db, null, 0L, 0);
		db.setRootLibrary(root);
		root.setName("root-library");
		root.getIndexList().addLibraryNameIndex("Library Name Index");
		root.getIndexList().addLibraryIdIndex("Library Id Index");
		root.addLocalCatalog();
	}

	/**
	 * To make sure that the database cannot be closed or detached while in use.
	 */
	public void acquireUse() {
		// A count of -1 means exclusively locked. The compare-and-set retries if another thread
		// changed the count between the read and the increment.
		while (true) {
			int oldValue = useCount.get();
			if (oldValue == -1)
				throw new MinetraException(451, databaseName);
		if (useCount.compareAndSet(oldValue, oldValue + 1))
			break;
		}
	}

	public void releaseUse() {
		// Must pair with a successful acquireUse.
		int oldValue = useCount.getAndDecrement();
		assert (oldValue > 0);
	}

	public void lockExclusive() {
		// Succeeds only when nobody holds a use. Setting -1 makes later acquireUse calls throw.
		if (!useCount.compareAndSet(0, -1))
			throw new MinetraException(8004, databaseName);
	}

	public void flushSegments() {
		assert (Thread.holdsLock(server.getDatabaseMonitor()));
		for (AbstractSegment segment : segments) {
			segment.clearCache();
		}
	}

}
