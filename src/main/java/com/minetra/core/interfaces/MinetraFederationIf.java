package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents an instantiation of a federation and allows one to create an
 * drivers on the federation.
 *
 */
public interface MinetraFederationIf {
  /** Backup will do an incremental backup, if possible */
  public final static int BACKUP_INCREMENTAL   = 1;
  /** Backup will expect the user to use keeplog files  */
  public final static int BACKUP_KEEP_LOG_FILES= 2;
  /** Backup will create a standalone backup  */
  public final static int BACKUP_STANDALONE    = 4;

  /**
   * Flush the cache to disk.
   */
  public final static int SUSPEND_FLUSH_CACHE = 1;
  /**
   * Do a checkpoint (CheckPointManager should be disabled).
   */
  public final static int SUSPEND_CHECKPOINT  = 2;
  /**
   * Sync the data files.
   */
  public final static int SUSPEND_SYNC        = 4;

  /**
   *
   * Creates an Minetra database in the federation and the system and default segment will be created.
   *
   * @param name        The name of the database.
   * @param fileName    The name of the real file location of the system segment.
   * @return The newly created database.
   */
  MinetraDatabaseIf createDatabase(String name, String fileName);

  /**
   * Creates an database in the federation and the system and default segment will be created.
   *
   * @param name        The name of the database.
   * @param systemPath  The name of the real location of the system segment.
   * @param defaultPath The name of the real location of the default segment.
   * @param maxsize     The maximum filesize of the data file(s).
   * @return The newly created database.
   */
  MinetraDatabaseIf createDatabase(String name, String systemPath, String defaultPath, long maxsize);

  /**
   * Creates an Minetra database in the federation and the system and default segment will be created.
   *
   * @param name        The name of the database.
   * @param systemFile  The name of the real file location of the system segment.
   * @param defaultFile The name of the real file location of the default segment.
   */
  MinetraDatabaseIf createDatabase(String name, String systemFile, String defaultFile, PrintStream ps)
  throws SAXException, IOException;

  /**
   * Creates an Minetra database in the federation and the system and default segment will be created.
   *
   * @param name        The name of the database.
   * @param systemFile  The name of the real file location of the system segment.
   * @param inputSource The source describing the database configuration.
   */
  MinetraDatabaseIf createDatabaseWithInputSource(String name, String systemFile,
                                                InputSource inputSource, PrintStream ps)
  throws SAXException, IOException;

  /**
   * Delete database in the federation.
   * @param name The name of the database.
   */
  void deleteDatabase(String name);

  /**
   * Gets an iterator of names of databases.
   */
  IterableIterator<String> getDatabaseNames();

  /**
   * Returns true if the given database exists in the federation.
   * @param databaseName Name of the database to be verified
   */
  boolean hasDatabase(String databaseName);

  /**
   * Sets the password for the superuser this method can only be used when the
   * superuser has no password.
   * @param cleartextpassword
   *            The clear text password
   */
  void setSuperUserPassword(String cleartextpassword);

  /**
   * Set new license for this federation.
   *
   * @param lk The license key.
   */
  void setLicenseKey(String lk);

  /**
   * Returns a database that was added to this Federation.
   * @param dbName name of the database
   * @return a database with the given name, or <code>null</code>
   *         if such a database does not exist
   */
  MinetraDatabaseIf getDatabase(String dbName);

  /**
   * Returns a String representing the schema version of the federation.
   *
   * @return schema version for this federation.
   */
  String getSchemaVersion();

  /**
   * Get current value of the 'Keep Log Files' setting of this federation.
   * The default value is <code>false</code>.
   * @return Flag indicating whether log files stick around or not.
   */
  boolean getKeepLogFiles();

  /**
   * Set new value of 'keep logfiles'.
   * When this value is set to <code>true</code> the xDB will keep the log files on disk
   * even when it is safe to delete them. This functionality is needed when
   * incremental backup is used.
   * @param newState new value for 'keep logfiles' state.
   */
  void setKeepLogFiles( boolean newState);

  /**
   * Backup a federation in a channel. The mode will be the incremental backup mode if incremental backup is possible. Otherwise, a warning will be written to stderr and the mode will be the full
   * backup mode.
   *
   * @param channel
   *            specifies the channel to write to
   * @param mode
   *            specifies whether a standalone backup is to be created or an
   *            incremental backup to be further de-logged
   *
   * @exception MinetraException
   *                if backup goes wrong.
   */
  void backup(WritableByteChannel channel, int mode);

  /**
   *
   * Does a partial backup of a federation in a channel.
   *
   * @param channel the channel to write to
   * @param mode the backup mode
   * @param dbNames an array with the names of the databases of the federation
   *
   * @exception MinetraException if backup goes wrong.
   */
  void backup(WritableByteChannel channel,
              int mode,
              String[] dbNames);

  /**
   *
   * This will register a replicator for this master. A federation
   * can have the counterpart of 'keepLogFiles' in place: 'keepLogFilesForReplicator'.
   * Without an active replicator with registered id, the log files will
   * be removed either as soon as possible (after checkpointing), or
   * in case that 'keepLogFiles' was set to 'true', it will be deleted
   * after a backup of the logfiles.
   *
   * To unregister a replicator, just call unregisterReplicator(String id).
   *
   * @param id the identifier of the replicator
   *
   * @exception MinetraException if replicator cannot be registered
   */
  void registerReplicator(String id);

  /**
   *
   * This will un-register a replicator for this master.
   *
   * When calling this function, the replicator gets detached and the
   * replication task of the replicator gets halted. After calling this
   * function the replication master will delete the logfiles as soon as
   * possible when the 'keep log files' option is turned off.
   *
   * @param id the identifier of the replicator
   *
   * @exception MinetraException if replicator cannot be un-registered
   */
  void unregisterReplicator(String id);

  /**
   *
   * Get all the current registered replicators of this master. The
   * identifiers are returned. No order of the id's is guaranteed.
   *
   * @exception MinetraException if replicators cannot be returned
   */
  IterableIterator<String> getReplicators();

  /**
   *
   * Replicate an existing federation fully, making it a replicator.
   *
   * @param description
   *            specifies the location (URL) of the xDB to be replicated.
   * @param pathMapper
   *            specifies a PathMapper that handles the directories for log and
   *            data files of the new xDB.
   *
   * @exception MinetraException
   *                if the federation is already in use by a driver.
   */
  void replicateFully(String description, MinetraFederationFactoryIf.PathMapper pathMapper);

  /**
   * Shut the federation down. If you want to restart it, you have to re-boot it again.
   *
   * @param options federation options
   */
  void shutdown(String[] options);

  /**
   * Gets live information on current connections.
   *
   * @return set of open connections
   */
  java.util.List<SocketAddress> getRemoteConnections();

  /**
   * Closes remote connection.
   *
   * @return whether the remote connection was closed
   */
  boolean closeRemoteConnection(SocketAddress sa);

  /**
   * Checkpoint the federation and suspend any further writes on-disk.
   * After that, sync the data files.
   *
   * All segments that are not disk-writable will be skipped.
   *
   * @param mode
   *            federation mode
   */
  void suspendDiskWrites(int mode);

  /**
   *  Resume all segments suspended by suspendDiskWrites().
   */
  void resumeDiskWrites();

  /**
   * Set administrator password. <code>jaasEntry</code> may be null. If
   * the <code>jaasEntry</code> is null the new password will have to
   * specify both the <code>oldPass</code> and the <code>password</code>.
   *
   * @param newPass
   *            the new administrator password
   * @param jaasEntry
   *            a JAAS LoginModule name, or <code>null</code>
   */
  void setAdministratorPassword(String newPass, final String jaasEntry);

  /**
   * Turns a replicator into a master that cannot be replicated.
   *
   * After this method the state of the federation for this master
   * is equal to a non-replicator. Modification is up to the user.
   * It can be backed up using this federation's newly created logfiles.
   *
   * If you have this master's database configured to be distributed among
   * more than just this master, then changes you make are not automatically
   * federated to the rest of the database.
   *
   * This method will make this replicator freely usable. It will also mean
   * that some additional synchronization will be forfeited:
   * <ul>
   * <li> changes will be uses the master's segment's logfiles,
   * no further changes will be appended to the log files of the master.
   * <li> checkpoint records of segments belonging to other masters in this
   * dataset will not be cloned.
   * </ul>
   * However, we will be able to keep all data for these masters, and by
   * doing that be able to feed these changes locally again to a local
   * replicator if we so wish. The new master may also be backed up, so
   * using this method one can isolate and preserve the master at a certain
   * point in time.
   *
   */
  void turnReplicatorIntoMaster();


  /**
   * Reconfigures the driver as a replicator from the specified master.
   *
   * @param masterName
   *            {@link String} that identifies (and locates) the (new) master behind this replicator
   * @param replicatorId
   *            {@link String} that represents this replicator's id
   */
  void reconfigureReplicator(String masterName, String replicatorId);

}
