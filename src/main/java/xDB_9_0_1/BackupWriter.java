/*
 * Turns database state into a stream of blocks on a writable channel, and rebuilds files from such
 * a stream. On the backup side, each static entry point builds a BackupConfig. It writes a
 * page-padded header block and then file, log-page, plugin, index or bootstrap blocks, each
 * followed by its raw data, and ends the stream with a 16-byte trailer holding the last log LSN
 * and the magic number. On the restore side, a RestoreConfig reads the same stream in the same
 * order. It checks the leading header, recreates data and log files, and rewrites the bootstrap
 * XML through a SAX filter that remaps paths. It also records LSNs in a checkpoint file so that a
 * later incremental backup must start where the restored one ended. There are two stream layouts:
 * a log backup (backupLog with restoreBackup) and a segment library (backupSegments with
 * restoreLibrary).
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.error.MinetraException;
import com.minetra.messages.MinetraBackupResources;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.messages.MinetraResources;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes and restores backup streams.
 *
 * <p>A backup stream is a series of blocks.  Each block starts with a header section that is padded to a multiple
 * of the database page size; the padded length is stored in front of the header.  The block's data follows.</p>
 *
 */
public final class BackupWriter {
    private static final MinetraResources resources = new MinetraResources(MinetraBackupResources.class.getName());

    private BackupWriter() {
    }

    /**
     * Writes a library stream: a bootstrap header naming the database and its segments, one file
     * block per data file of those segments, one index block followed by each external index's own
     * data, and the trailer. restoreLibrary reads these in the same order. The segments array must
     * hold at least one entry, because writeBootstrapHeader reads segments[0].
     */
    public static void backupSegments(DatabaseServer server, WritableByteChannel out, String database, DetachableSegment[] segments, Collection<AbstractIndex> externalIndexSet) throws IOException {
        BackupConfig config = new BackupConfig(server, out, null);

        // convert segments to datafiles.
        int count = 0;
        // First pass sizes the array. The second pass fills it in segment order, so the header's
        // file count and the number of file blocks come from the same getFileCount values.
        for (int i = 0; i < segments.length; i++) {
            count += segments[i].getFileCount();
        }
        DataFile[] files = new DataFile[count];
        int i = 0;
        for (int j = 0; j < segments.length; j++) {
            IterableIterator<? extends MinetraFileIf> iterator = segments[j].getFiles();
            while (iterator.hasNext()) {
                DataFileHandle file = (DataFileHandle) iterator.next();
                files[i++] = file.getFile();
            }
        }

        // backup datafiles
        CheckpointLSNs checkpointData = server.getLogManager().getCheckpointState();
        // The header carries the checkpoint LSN taken before any file is copied; the trailer
        // carries the last LSN read after the copy.
        config.writeBootstrapHeader(database, segments, checkpointData.getCheckpointLSN());
        config.backupFileList(files);
        config.backupIndexes(externalIndexSet);
        long lastLogLSN = server.getLogManager().getLastLSN();
        config.writeTrailer(lastLogLSN);
    }

    /**
     * Writes a log backup stream. A full backup writes a header, every data file (minus those of
     * the listed segments), every plugin and then the log from the oldest needed LSN. A log-only
     * backup writes a header and only the log written since the recorded checkpoint LSN. Both end
     * with a bootstrap block and the trailer, and the options bits then decide whether old log
     * files are deleted and whether the checkpoint LSN is recorded.
     */
    public static void backupLog(DatabaseServer server, WritableByteChannel out, int options, String[] segmentIds) throws IOException {
        BackupConfig config = new BackupConfig(server, out, segmentIds);

//		Unless only the log is requested, backup all files
        long firstLogLSN;
        // Bit value 1 in options selects the log-only form. Clear, the backup is full, and the log
        // must start no later than both the system redo LSN and the server's current LSN. For
        // example, a redo LSN of 9000 and a current LSN of 7000 give a first LSN of 7000.
        if ((options & 1) == 0) {
            // get checkpoint info
            CheckpointLSNs checkpointData = server.getLogManager().getCheckpointState();
            // The header is written with the checkpoint LSN before any file is copied, so restore
            // can store it in the checkpoint file before the data blocks arrive.
            config.writeLogHeader(false, checkpointData.getCheckpointLSN());
            config.backupFiles();
            config.backupPlugins();
            long oldestUndoLSN = server.getCurrentLsn();
            firstLogLSN = Math.min(checkpointData.getSystemRedoLSN(), oldestUndoLSN);
        } else {
            // For a log-only backup, the first LSN is the checkpoint LSN that an earlier run wrote
            // with writeCheckpointLSN. Zero means none is recorded, and the coded exception 100
            // stops the backup before any block is written.
            firstLogLSN = server.getLogManager().readCheckpointLSN();
            if (firstLogLSN == 0) {
                throw new MinetraException(100,
                        getResources().getMessage(3));
            }
            // This LSN goes into the header so that restore can compare it with the LSN the
            // previous restore left at offset 8 of its checkpoint file.
            config.writeLogHeader(true, firstLogLSN);
        }
        // The first copy runs without the database monitor, so writers can keep appending to the
        // log while most of it is copied.
        long lastLogLSN = server.getLogManager().getLastLSN();
        config.backupLogRange(firstLogLSN, lastLogLSN);

        // While the monitor is held, any other code synchronizing on it waits. The log written
        // since the first copy and the bootstrap are therefore captured together. An empty second
        // range returns at once inside backupLogRange.
        synchronized (server.getDatabaseMonitor()) {
            // Backup additional log
            firstLogLSN = lastLogLSN;
            lastLogLSN = server.getLogManager().getLastLSN();
            config.backupLogRange(firstLogLSN, lastLogLSN);

            // Backup the bootstrap
            config.backupBootstrap();
        }
        // Called after the bootstrap block and before the trailer, once every log range has been
        // copied.
        server.getLogManager().finishBackup();

        // Write the trailer, indicating backup end
        config.writeTrailer(lastLogLSN);

//		Depending on the options, truncate the log and record the backed up LSN
        if ((options & 4) == 0) {
            // Reached only when bit value 4 of options is clear; in that case the checkpoint LSN
            // is always rewritten. Bit value 2, when clear, also deletes log files below the
            // truncate LSN.
            if ((options & 2) == 0) {
                long oldestUndoLSN = server.getCurrentLsn();
                CheckpointLSNs checkpointData = server.getLogManager().getCheckpointState();
                long onlineLSN = Math.min(checkpointData.getSystemRedoLSN(), oldestUndoLSN);

                // Taking the minimum keeps truncation from passing either the oldest LSN still
                // needed online or the end of what this backup holds.
                long truncateLSN = Math.min(onlineLSN, lastLogLSN);

                server.getLogManager().deleteOldLogFiles(truncateLSN);
            }
            // Stores the backup's last LSN. A later log-only backup reads it back as its first
            // LSN, so successive incremental backups chain without gaps.
            server.getLogManager().writeCheckpointLSN(lastLogLSN);
        }
    }

    /**
     * Restores a log backup stream in the order backupLog wrote it. The leading header is checked
     * first, then typed blocks are dispatched until the bootstrap block, which is always the last
     * block before the trailer.
     */
    public static void restoreBackup(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        RestoreConfig config = new RestoreConfig(in, bootstrapFilename, mapper);
        try {
            // Reads and checks the leading header, then prepares the bootstrap, log directory, id
            // file and checkpoint file before any block is read.
            config.initialize();
            int type;
            // Every block starts with a padded header whose first byte is the block type. Any type
            // other than file, log page, bootstrap or plugin ends the restore with an IOException.
            do {
                DataInputStream header = config.readHeaderBlock();
                type = header.readUnsignedByte();
                switch (type) {
                    case BackupConfig.FILETYPE_FILE:
                        config.restoreFile(header);
                        break;
                    case BackupConfig.FILETYPE_LOG:
                        config.restoreLogPage(header);
                        break;
                    case BackupConfig.FILETYPE_BOOTSTRAP:
                        config.restoreBootstrap(header);
                        break;
                    case BackupConfig.FILETYPE_PLUGIN:
                        config.restorePlugin(header);
                        break;
                    default:
                        throw new IOException("Unexpected file type " + type + " in backup data");
                }
            } while (type != BackupConfig.FILETYPE_BOOTSTRAP);
            // Reads the 16-byte trailer and stores its last LSN in the checkpoint file.
            config.finish(false);
        } finally {
            // Runs on success and on failure, so the checkpoint file is closed and the bootstrap
            // lock is dropped even after an exception. Both calls return at once when there is
            // nothing to close.
            config.closeCheckpoint();
            config.releaseLock();
        }
    }

    /**
     * Restores a library stream written by backupSegments into an existing bootstrap. The database
     * and every segment named in the header must already be listed there.
     */
    public static void restoreLibrary(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        RestoreConfig config = new RestoreConfig(in, bootstrapFilename, mapper);

//		Get database files and segments
        config.readLibraryHeader();

//		restore all files and indexes
        DataInputStream header = config.readHeaderBlock();
        // File blocks may repeat until the single index block. Any other type throws, so a
        // log-backup stream is rejected here.
        int type = header.readUnsignedByte();
        while (type != BackupConfig.FILETYPE_INDEXES) {
            switch (type) {
                case BackupConfig.FILETYPE_FILE:
                    config.restoreFile(header);
                    break;
                default:
                    throw new IOException("Unexpected file type " + type + " in backup data");
            }
            header = config.readHeaderBlock();
            type = header.readUnsignedByte();
        }
        // The index block is the last block with a header; its count tells how many index data
        // sections follow directly on the channel.
        config.restoreIndex(header);
        // With library set, finish only checks the trailer, because this path never opens a
        // checkpoint file.
        config.finish(true);
    }

    /**
     * Gives the nested classes access to the backup message bundle for their error texts.
     */
    public static MinetraResources getResources() {
        return resources;
    }

    /**
     * Holds the state of one restore: the input channel, a shared read buffer, resolved paths, the
     * checkpoint file, the bootstrap lock and the sets filled by the SAX handlers. Methods must
     * run in stream order, because each one reads the next bytes from the channel.
     */
    private static final class RestoreConfig {
        private final ReadableByteChannel input;
        /**
         * A single 256 KiB direct buffer shared by readIntoBuffer, readInt, BootstrapInputStream
         * and restorePlugin. A header block longer than its capacity is rejected.
         */
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(1 << BackupConfig.LOG2_BUFFER_SIZE);
        //		The bootstrap filename
        private String bootstrapFilename;
        /**
         * Can be null, in which case every original path from the backup is used unchanged.
         */
        private final MinetraFederationFactoryIf.PathMapper pathMapper;
        /**
         * Set by initialize from the backup's log path, mapped through pathMapper when one is
         * given. BootstrapReader writes it into the log element.
         */
        private String logPath;
        /**
         * The directory where log pages, the id file and the checkpoint file are written. Relative
         * paths are resolved against the bootstrap file's directory.
         */
        private File logDir;
        /**
         * Open from initialize until closeCheckpoint. Offset 0 holds the header LSN, offset 8 the
         * last restored LSN and offset 16 the restored flag.
         */
        private RandomAccessFile checkpointFile;
        /**
         * Canonical paths of data files that were restored, or that the previous bootstrap listed.
         * BootstrapReader removes every path the new bootstrap still references, and
         * restoreBootstrap deletes whatever is left.
         */
        private final Set<String> restoredFiles = new HashSet<String>();
        //		This random acess file is the lock to the bootstrap
        private RandomAccessFile bootstrapLockFile;
        /**
         * An exclusive lock on the first byte of the bootstrap, taken only on an incremental
         * restore. releaseLock drops it before the bootstrap file is renamed.
         */
        private FileLock bootstrapLock;
        //		Class loader used for restoring plugins
        private final ClassLoader classLoader = AbstractSession.findDefaultClassLoader();
        //		List of segmentId's belonging to the database
        private final Set<String> segmentIds = new HashSet<String>();
        //		List of database names in the bootstrap
        private final Set<String> databaseNames = new HashSet<String>();

        private RestoreConfig(ReadableByteChannel channel, String bootstrapFile, MinetraFederationFactoryIf.PathMapper mapper) {
            this.input = channel;
            this.bootstrapFilename = bootstrapFile;
            this.pathMapper = mapper;
        }


        /**
         * Reads the log-backup header and prepares the target according to its incremental flag. A
         * full restore requires that the bootstrap does not exist and creates fresh id and
         * checkpoint files. An incremental restore requires an existing bootstrap, a matching log
         * id and a checkpoint file carrying the restored flag and the expected LSN.
         */
        private void initialize() throws IOException {
            DataInputStream header = readHeaderBlock();

            // check magic number
            long magic = header.readLong();
            // A wrong magic number means the stream is not a backup of this kind, and the coded
            // exception 100 is thrown before anything is created on disk.
            if (magic != BackupConfig.HEADER_MAGIC) {
                throw new MinetraException(100,
                        getResources().getMessage(4));
            }
            // check format version
            int version = header.readInt();
            if (version != BackupConfig.HEADER_VERSION) {
                throw new MinetraException(100,
                        getResources().getMessage(5, BackupConfig.HEADER_VERSION,
                                version));
            }

            // The page size is skipped; block lengths are read from each block's own length field
            // instead.
            header.readInt();	//		Read page size

//			read incremental flag, lsn, bootstrap file, log path and log id from backup
            boolean incremental = header.readBoolean();

            // For a full backup, this LSN is written to offset 0 of the checkpoint file. For an
            // incremental backup, it must equal the LSN already stored at offset 8.
            long lsn = header.readLong();
            String origBootstrap = header.readUTF();
            String origLogPath = header.readUTF();
            // The log id is written into the id file on a full restore and compared with it on an
            // incremental restore.
            long logId = header.readLong();

//			If no bootstrap file is specified this means that we use the generated bootstrapname.
            if (bootstrapFilename == null) {
                bootstrapFilename = origBootstrap;
            }
//			Get the logPath through the pathMapper
            logPath = pathMapper == null ? origLogPath : pathMapper.getPath(origLogPath, null, null);
//			Resolve the log directory. If logPath is absolute use that one, else use it as a subdirectory of the bootstrap
            logDir = resolveLogDir(logPath);

//			The minetra_id file in the logdirectory
            File bootstrapFile = new File(bootstrapFilename);
            // Both files live in the resolved log directory, so a path mapper that moves the log
            // moves them too.
            File idFile = new File(logDir, "minetra_id.log");
            File checkpointLogFile = new File(logDir, "minetra_checkpoint.log");
            // The two branches never create the same file. The incremental branch only reads
            // existing files, while the full branch refuses any bootstrap or id file that already
            // exists.
            if (incremental) {
//				The bootstrapFile should exist. Don't create an empty bootstrap
                if (!bootstrapFile.isFile()) {
                    throw new FileNotFoundException(getResources().getMessage(
                            1, bootstrapFile.getAbsolutePath()));
                }
//			If the id file exists in the logpath, its log id must match the one in the backup.
                if (idFile.isFile()) {
                    // The id file holds a single long. A file shorter than 8 bytes makes readLong
                    // throw EOFException.
                    RandomAccessFile idRaf = new RandomAccessFile(idFile, "r");
                    long directoryId;
                    try {
                        directoryId = idRaf.readLong();
                    } finally {
                        idRaf.close();
                    }
//					The log id of the directory and the one on the backup should be equal
                    if (directoryId != logId) {
                        throw new MinetraException(100,
                                getResources().getMessage(2));
                    }
                } else if (logId != 0) {
                    // No id file is accepted only when the backup's log id is zero; any other id
                    // requires the file to exist.
                    throw new FileNotFoundException(idFile.getAbsolutePath());
                }
                // The checkpoint file must survive from the previous restore, because its restored
                // flag and LSN are checked just below.
                if (!checkpointLogFile.isFile()) {
                    throw new FileNotFoundException(checkpointLogFile.getAbsolutePath());
                }
                // Collects the previous bootstrap's data files into restoredFiles and locks the
                // bootstrap. Every listed file must exist, or a coded exception is thrown.
                readPreviousBootstrap(bootstrapFile);
            } else {
//			In a full backup the bootstrap and log files should be created under the restore directory
                File bootstrapDir = resolveLogDir(null);
                // resolveLogDir(null) gives the bootstrap's parent directory, which is null for a
                // bare file name; the current directory is then used and nothing is created.
                if (bootstrapDir != null) {
                    bootstrapDir.mkdirs();
                }
                // Checked after the directory is created but before the log directory and id file,
                // so an existing bootstrap stops the restore before any log file is made.
                if (bootstrapFile.exists()) {
                    throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
                }
                if (logDir != null) {
                    logDir.mkdirs();
                }
                // createNewFile returns false when the file exists, so a full restore never
                // overwrites an id file from another log.
                if (!idFile.createNewFile()) {
                    throw new IOException(MinetraGeneralError.getMessage(10003, idFile.getAbsolutePath()));
                }

//			Write the logId to the id.log file
                RandomAccessFile idRaf = new RandomAccessFile(idFile, "rw");
                try {
                    idRaf.writeLong(logId);
                } finally {
                    idRaf.close();
                }

//				Create a new checkpoint file.
                if (!checkpointLogFile.createNewFile()) {
                    // A leftover checkpoint file also fails a full restore, which keeps the
                    // restored flag and LSN from an older chain from being reused.
                    throw new IOException(MinetraGeneralError.getMessage(
                            10003, checkpointLogFile.getAbsolutePath()));
                }
            }
//		File descriptor for the checkpoint file. Fill it with values if full backup
            checkpointFile = new RandomAccessFile(checkpointLogFile, "rw");
//		If incremental, check the restored flag and the lsn
            if (incremental) {
//		The restored flag is stored at position 16
                long restoreFlag = 0;
                // A file shorter than 24 bytes cannot hold the flag at offset 16, so the flag
                // stays 0 and the check below fails.
                if (checkpointFile.length() >= 24) {
                    checkpointFile.seek(16);
                    restoreFlag = checkpointFile.readLong();
                }
                // Only a checkpoint file written by a full restore carries 1 here. A live log
                // directory, whose checkpoint file was not written by this restore, is rejected
                // before any block is applied.
                if (restoreFlag != 1) {
                    throw new MinetraException(100,
                            getResources().getMessage(6));
                }
//		LSN is always stored at position 8
                checkpointFile.seek(8);
                // Offset 8 holds the last LSN that finish stored after the previous restore. The
                // incremental backup's first LSN must equal it exactly, otherwise log pages would
                // be missing or applied twice.
                long prevLSN = checkpointFile.readLong();
                // For example, if the previous restore ended at LSN 52000 and this backup starts
                // at 52000, the restore goes on; a start of 48000 throws the coded exception 100.
                if (lsn != prevLSN) {
                    throw new MinetraException(100,
                            getResources().getMessage(2));
                }
            } else {
                // Lays out 24 bytes: the header LSN at 0, zero at 8 until finish stores the last
                // LSN there, and the restored flag 1 at 16.
                checkpointFile.seek(0);
                checkpointFile.writeLong(lsn);	//	Flush lsn log entry
                checkpointFile.writeLong(0);	//	Flush msn log entry
                checkpointFile.writeLong(1);	//	Flush this is a restored flag
            }
        }

        /**
         * Linear scan over the segment ids collected by BootstrapHandler; readLibraryHeader calls
         * it once per segment named in the library header.
         */
        public boolean hasSegment(String id) {
            for (String segId : this.segmentIds) {
                if (segId.equals(id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * This one is used for the backup/restore library. It reads the library header. and returns the
         * number of files that where backedup
         *
         * @return the number of files in the backup.
         * @throws IOException
         */
        public int readLibraryHeader() throws IOException {

            // Reads the library header written by writeBootstrapHeader. The bootstrap must already
            // exist, because readBootstrap fills databaseNames and segmentIds from it.
            DataInputStream header = readHeaderBlock();

            // check magic number
            long magic = header.readLong();
            if (magic != BackupConfig.HEADER_MAGIC) {
                throw new MinetraException(100,
                        getResources().getMessage(4));
            }
            // check format version
            int version = header.readInt();
            if (version != BackupConfig.HEADER_VERSION) {
                throw new MinetraException(100,
                        getResources().getMessage(5, BackupConfig.HEADER_VERSION,
                                version));
            }
//			Read the number of backedup files, the lsn, the database and its segments
            int numberOfFiles = header.readInt();
            // The checkpoint LSN stored by backupSegments is read only to move past it.
            header.readLong();
            String database = header.readUTF();
            int numberOfSegments = header.readInt();
            String segmentIdsString = header.readUTF();
            // The ids were joined with '*' by writeBootstrapHeader. For example, "a*b" splits into
            // two ids, and a count of 2 passes. A segment id that itself holds '*' gives more
            // pieces than the count and throws 9004.
            String segmentIdArray[] = segmentIdsString.split("\\*");
            if (numberOfSegments != segmentIdArray.length) {
                throw new MinetraException(9004, numberOfSegments, segmentIdArray.length);
            }
            String origBootstrap = header.readUTF();

//			Use the bootstrap in the backup if no targetBootstrap is specified.
            if (this.bootstrapFilename == null) {
                // Unlike initialize, nothing is created here, so the target bootstrap must name a
                // database that is already set up.
                this.bootstrapFilename = origBootstrap;
            }

            // A missing bootstrap file is reported with the bootstrap-missing message, and no file
            // block is read.
            File bootstrapFile = new File(bootstrapFilename);
            if (!bootstrapFile.isFile()) {
                throw new FileNotFoundException(getResources().getMessage(
                        1, bootstrapFile.getAbsolutePath()));
            }

//			Read the old bootstrap to see if the database and segments exist. Also collects the data files.
            readBootstrap(bootstrapFile);

//			Check if the database and all segments exists
            boolean found = false;
            // The database name must match one database element of the bootstrap exactly;
            // otherwise 9003 is thrown with the bootstrap name.
            for (String db : this.databaseNames) {
                if (db.equals(database)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new MinetraException(9003, database, bootstrapFilename);
            }

            // Each segment of the backup must be present in the bootstrap. The first one missing
            // throws 9005.
            for (int i = 0; i < segmentIdArray.length; i++) {
                if (!this.hasSegment(segmentIdArray[i])) {
                    throw new MinetraException(9005, segmentIdArray[i], bootstrapFilename);
                }
            }
            return numberOfFiles;
        }

        /**
         * Resolves data file paths as well as the log path. For example, with bootstrap
         * "/db/boot.xml", the path "log" becomes "/db/log", "/var/log" stays as it is, and null or
         * "" gives "/db".
         */
        private File resolveLogDir(String path) {
            if (path == null || path.equals("")) {
//			If no path_used is specified just use the bootstrap file directory
                return new File(this.bootstrapFilename).getParentFile();
            }
            // When the bootstrap name has no parent, getParentFile returns null, and new
            // File(null, path) leaves the relative path relative to the working directory.
            File pathfile = new File(path);
            if (pathfile.isAbsolute()) {
                return pathfile;
            }
//			return the parent
            File bsdir = new File(this.bootstrapFilename).getParentFile();
            return new File(bsdir, path);
        }

        /**
         * Used only on an incremental restore. It records every data file the current bootstrap
         * lists, so that files left unreferenced after the restore can be deleted, and then locks
         * the bootstrap.
         */
        private void readPreviousBootstrap(File file) throws IOException {
            InputStream input = new FileInputStream(file);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser;
                parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // PreviousBootstrapHandler throws an unchecked exception when a listed data file
                // does not exist, which ends the parse.
                ContentHandler handler = new PreviousBootstrapHandler();
                reader.setContentHandler(handler);
                InputSource source = new InputSource(input);
                reader.parse(source);
            } catch (SAXException e) {
                throw new MinetraException(8000, e, new Object[]{ "parse error" });
            } catch (ParserConfigurationException e) {
                throw new MinetraException(2, e);
            } finally {
                input.close();
            }
            // The file is opened again in read-write mode only to hold the lock. The parse stream
            // above is already closed.
            this.bootstrapLockFile = new RandomAccessFile(file, "rw");
            try {
                // tryLock on byte 0 returns null when another process holds an overlapping lock,
                // and throws OverlappingFileLockException when this JVM already holds one. Both
                // cases are reported as coded exception 300.
                this.bootstrapLock = bootstrapLockFile.getChannel().tryLock(0, 1, false);
            } catch (OverlappingFileLockException e) {
                throw new MinetraException(300, file.getAbsolutePath());
            }
            if (bootstrapLock == null) {
                throw new MinetraException(300, file.getAbsolutePath());
            }
        }

        /**
         * Used by library restore. BootstrapHandler collects file paths, segment ids and database
         * names from the existing bootstrap without checking that the files exist.
         */
        private void readBootstrap(File file) throws IOException {
            InputStream input = new FileInputStream(file);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser;
                parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                ContentHandler handler = new BootstrapHandler();
                reader.setContentHandler(handler);
                InputSource source = new InputSource(input);
                reader.parse(source);
            } catch (SAXException e) {
                throw new MinetraException(8000, e, new Object[]{ "parse error" });
            } catch (ParserConfigurationException e) {
                throw new MinetraException(2, e);
            } finally {
                input.close();
            }
        }

        /**
         * Fills the shared buffer with exactly min(capacity, length) bytes, looping over partial
         * channel reads. For example, a length of 600000 reads 262144 bytes, and a length of 16
         * reads 16. End of stream before the chunk is full throws EOFException.
         */
        private int readIntoBuffer(long length) throws IOException {
            int copy = (int) Math.min(buffer.capacity(), length);
            // Sets the limit to the chunk size so that read stops there. After the loop, rewind
            // puts the position back at 0 with the limit unchanged, ready for get calls.
            buffer.rewind().limit(copy);
            do {
                if (input.read(buffer) < 0) {
                    throw new EOFException(getResources().getMessage(
                            7));
                }
            } while (buffer.hasRemaining());
            buffer.rewind();
            return copy;
        }

        /**
         * Reads the 4-byte block length and then the rest of the header block. The stored length
         * counts the length field itself, so 4096 means 4092 more bytes, most of which are padding
         * that DataInputStream never reads.
         */
        private DataInputStream readHeaderBlock() throws IOException {
            int length = readInt() - BackupConfig.BLOCK_LENGTH_FIELD_SIZE;
            // A length below 16 or above the buffer's capacity means the stream is not aligned on
            // a block, and no bytes beyond the length field are read.
            if (length < BackupConfig.MIN_HEADER_SIZE || length > buffer.capacity()) {
                throw new MinetraException(100,
                        "Invalid header block size, this is not a federation backup file " + length + " " + buffer.capacity());
            }
            readIntoBuffer(length);
            // The header is copied out of the shared buffer, because the next readIntoBuffer
            // reuses that buffer.
            byte[] header = new byte[length];
            buffer.get(header);
            ByteArrayInputStream input = new ByteArrayInputStream(header);
            return new DataInputStream(input);
        }

        /**
         * Reads one big-endian int straight from the channel, which is the format that writeHeader
         * and writeInt use on the backup side.
         */
        private int readInt() throws IOException {
            readIntoBuffer(BackupConfig.BLOCK_LENGTH_FIELD_SIZE);
            return buffer.getInt();
        }

        /**
         * Copies length bytes from the channel into the file starting at offset, one buffer-sized
         * chunk at a time. A length of 0 writes nothing.
         */
        private void copyToFile(RandomAccessFile raf, long offset, long length) throws IOException {
            FileChannel channel = raf.getChannel();
            channel.position(offset);
            // Each call to readIntoBuffer returns the chunk size it read, so the loop ends exactly
            // at length without reading into the next block.
            while (length > 0) {
                length -= readIntoBuffer(length);
                channel.write(buffer);
            }
        }

        /**
         * Reads the file-block header in the order backupFile wrote it, maps the directory through
         * pathMapper, writes length bytes into a new or empty file and records its canonical path.
         */
        private void restoreFile(DataInputStream header) throws IOException {
            header.readInt(); 			//  Read file number
            long length = header.readLong();
            // The path is present only when backupFile saw a parent directory. Without one, the
            // bare name is resolved against the bootstrap's directory.
            String origPath = header.readBoolean() ? header.readUTF() : null;
            String name = header.readUTF();
            String databaseName = header.readUTF();
            String segmentId = header.readUTF();
//			Map the original path to the new path
            String path = this.pathMapper == null ? origPath
                    : this.pathMapper.getPath(origPath, databaseName, segmentId);
            // For example, a mapped path "/data" and the name "seg1.dat" give "/data/seg1.dat"; a
            // null path leaves just "seg1.dat".
            String fullname = path == null ? name : new File(path, name).getPath();
//			Resolve relative paths
            File file = resolveLogDir(fullname);
            // Parent directories are created first so that createNewFile can succeed.
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            // An existing empty file, such as one created while an earlier bootstrap was
            // rewritten, is reused. An existing file with content stops the restore rather than
            // being overwritten.
            if (!file.createNewFile() && file.length() > 0) {
                throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                copyToFile(raf, 0, length);
            } finally {
                raf.close();
            }
            // The canonical path lets BootstrapReader later match this file however the bootstrap
            // spells its path.
            this.restoredFiles.add(file.getCanonicalPath());
        }

        /**
         * Writes one range of a log file at the offset it had on the server, so ranges from
         * several blocks or several restores fill the same file in place.
         */
        private void restoreLogPage(DataInputStream header) throws IOException {
            int fileno = header.readInt();
            long offset = header.readLong();
            long length = header.readLong();
            // The file name comes from LogFiles for the block's file number, inside the resolved
            // log directory.
            String name = LogFiles.fileName(fileno);
            File file = new File(logDir, name);
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                copyToFile(raf, offset, length);
            } finally {
                raf.close();
            }
        }

        /**
         * Streams the backed-up bootstrap XML through BootstrapReader into a ".new" file. It then
         * deletes unreferenced data files, drops the lock and swaps the files so that the previous
         * bootstrap ends as ".old".
         */
        private void restoreBootstrap(DataInputStream header) throws IOException {
            long length = header.readLong();
            // Reads exactly length bytes of the stream, so the XML parser cannot read into the
            // trailer.
            InputStream input = new BootstrapInputStream(length);
            // The new content is written beside the target first, so a parse failure leaves the
            // current bootstrap untouched.
            File newfile = new File(this.bootstrapFilename + ".new");
            OutputStream output = new FileOutputStream(newfile);
            try {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // The filter rewrites log and file paths on the fly, creates empty files for
                // entries that were not restored and removes kept files from restoredFiles.
                XMLReader bootstrapReader = new BootstrapReader(reader);
                InputSource inputSource = new InputSource(input);
                Source source = new SAXSource(bootstrapReader, inputSource);
                Result result = new StreamResult(output);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // An identity transformer serializes the filtered SAX events back into XML in the
                // ".new" file.
                transformer.transform(source, result);
            } catch (ParserConfigurationException e) {
                throw new MinetraException(2, e);
            } catch (TransformerException e) {
                throw new MinetraException(2, e);
            } catch (SAXException e) {
                throw new MinetraException(8000, e, new Object[]{ "parse error" });
            } finally {
                output.close();
            }
            // Entries still here were restored or listed by the previous bootstrap but are not
            // referenced by the new one, so they are deleted.
            for (String canonicalPath : this.restoredFiles) {
                File file = new File(canonicalPath);
                file.delete();
            }

            // The lock must be released and its file closed before the bootstrap is renamed, since
            // the rename moves the locked file.
            releaseLock();

//			Create a valid name for the old bootstrap.
            File currentfile = new File(this.bootstrapFilename);
            // Only an existing bootstrap is kept. An older ".old" is deleted first, because
            // renameTo can fail when the target exists.
            if (currentfile.isFile()) {
                File oldfile = new File(this.bootstrapFilename + ".old");
                // For example, "boot.xml" becomes "boot.xml.old", and then "boot.xml.new" becomes
                // "boot.xml".
                oldfile.delete();
                if (!currentfile.renameTo(oldfile)) {
                    throw new IOException(MinetraGeneralError.getMessage(10002,
                            new String[]{currentfile.getAbsolutePath(), oldfile.getAbsolutePath()}));
                }
            }
//			Rename the created file to the bootstrap name.
            if (!newfile.renameTo(currentfile)) {
                // A failed rename leaves the restored content in the ".new" file and reports both
                // paths.
                throw new IOException(MinetraGeneralError.getMessage(10002,
                        new String[]{ newfile.getAbsolutePath(), currentfile.getAbsolutePath() }));
            }
        }

        /**
         * Reads the 16-byte trailer that writeTrailer produced: the last LSN and then the magic
         * number. Both restore paths call it after their last block.
         */
        public void finish(boolean library) throws IOException {
//			This is the last block. It should contain last LSN and the backup ID
            readIntoBuffer(16);
            // The trailer has no header block, so its 16 bytes are read directly into the shared
            // buffer.
            long lastLogLSN = buffer.getLong();
            long magic = buffer.getLong();
            // A wrong magic number means the stream ended early or is out of step, and coded
            // exception 100 is thrown before the checkpoint file is touched.
            if (magic != BackupConfig.HEADER_MAGIC) {
                throw new MinetraException(100,
                        getResources().getMessage(4));
            }
//			Unless a library is restored, store the highest log lsn in the checkpoint file
            if (!library) {
                // Offset 8 is the slot that initialize compares with the next incremental backup's
                // LSN, which is how consecutive restores chain.
                checkpointFile.seek(8);
                checkpointFile.writeLong(lastLogLSN);
            }
        }

        /**
         * Safe to call more than once: each field is cleared before it is released, so the call in
         * restoreBackup's finally does nothing after restoreBootstrap has already run it.
         */
        private void releaseLock() throws IOException {
            if (this.bootstrapLock != null) {
                FileLock lock = this.bootstrapLock;
                // Clearing first means that if release throws, a later call does not try the same
                // lock again.
                this.bootstrapLock = null;
                lock.release();
            }
            if (this.bootstrapLockFile != null) {
                RandomAccessFile file = this.bootstrapLockFile;
                this.bootstrapLockFile = null;
                file.close();
            }
        }

        /**
         * Only the log-restore path opens the checkpoint file, so this call does nothing after a
         * library restore or a failure early in initialize.
         */
        private void closeCheckpoint() throws IOException {
            if (this.checkpointFile != null) {
                this.checkpointFile.close();
                this.checkpointFile = null;
            }
        }

        /**
         * Loads the plugin named in the header and lets it read its chunked data. Whatever chunks
         * it leaves unread are then consumed up to the -1 end marker, so the next block header
         * lines up.
         */
        private void restorePlugin(DataInputStream header) throws IOException {
            String factoryClassName = header.readUTF();
            String federationName = header.readUTF();
            // Plugins are loaded through the default session class loader held in classLoader.
            MinetraIndexPluginIf plugin = PluginHandle.loadPlugin(factoryClassName, federationName, this.classLoader);
            // The constructor already reads the first chunk length from the stream.
            WrappedReadableByteChannel pluginChannel = new WrappedReadableByteChannel();
            plugin.restoreAll(pluginChannel);
            int read;
            // Drains the rest in buffer-sized pieces. readChunks returns -1 only once it reaches
            // the end marker with nothing read.
            do {
                buffer.clear();
                read = pluginChannel.readChunks(buffer);
            } while (read != -1);
        }

        /**
         * Reads the index block that backupIndexes wrote. A count of zero marks a library without
         * external indexes, and in that case no plugin is loaded.
         */
        private void restoreIndex(DataInputStream header) throws IOException {

//			Check if there are any external indexes
            String factoryClassName = header.readUTF();
            String federationName = header.readUTF();
            // For example, a count of 3 means three index sections follow on the channel directly,
            // with no block headers between them.
            int count = header.readInt();
            if (count <= 0) {
                return;
            }

            // All indexes in one block are restored through one plugin, because the writer stores
            // the factory and name of the first index only.
            MinetraIndexPluginIf plugin = PluginHandle.loadPlugin(factoryClassName, federationName, this.classLoader);
            while (count > 0) {
                // Each call reads one index section straight from the raw input channel. The
                // plugin must consume exactly what writeTo produced, or finish will read the wrong
                // trailer bytes.
                plugin.restoreIndex(input);
                count--;
            }
        }

        /**
         * Presents the plugin data as a channel by decoding the chunk framing of
         * WritableChannelWrapper: each chunk is a big-endian int length followed by that many
         * bytes, and a length of -1 ends the data.
         */
        private final class WrappedReadableByteChannel implements ReadableByteChannel {
            private boolean open;
            private int chunkRemaining;

            /**
             * Reading the first length here means a plugin data section with no chunks, which is
             * just -1, reports end of stream on the first read.
             */
            private WrappedReadableByteChannel() throws IOException {
                this.open = input.isOpen();
                // chunkRemaining tracks how many bytes of the current chunk are still unread; -1
                // marks the end.
                this.chunkRemaining = readInt();
            }

            /**
             * Closing the wrapper, or the underlying channel, makes read throw
             * ClosedChannelException. The drain in restorePlugin calls readChunks directly and so
             * skips this check.
             */
            public int read(ByteBuffer dst) throws IOException {
                if (!isOpen()) {
                    throw new ClosedChannelException();
                }
                return readChunks(dst);
            }

            /**
             * Fills dst across chunk boundaries and returns the byte count. It returns -1 only
             * when the end marker is reached before any byte was read, and returns a partial count
             * when the end comes after some bytes.
             */
            private int readChunks(ByteBuffer dst) throws IOException {
                int n = 0;
                while (dst.hasRemaining()) {
                    // After -1 has been read, no further int is read, so the bytes after the end
                    // marker stay on the channel for the next block.
                    if (this.chunkRemaining == -1) {
                        if (n == 0) return -1;
                        break;
                    }

                    // A zero length, written for an empty write, is skipped by reading the next
                    // chunk length.
                    if (this.chunkRemaining == 0) {
                        this.chunkRemaining = readInt();
                        continue;
                    }

                    int read;
                    // The limit is narrowed so that one channel read cannot cross into the next
                    // chunk's length field. For example, 100 bytes left in the chunk with 4096
                    // free in dst limits the read to 100 bytes.
                    if (this.chunkRemaining < dst.remaining()) {
                        int oldLimit = dst.limit();
                        try {
                            dst.limit(dst.position() + this.chunkRemaining);
                            read = input.read(dst);
                        } finally {
                            dst.limit(oldLimit);
                        }
                    } else {
                        read = input.read(dst);
                    }
                    // A negative read inside a chunk means the stream ended early and is reported
                    // as EOFException.
                    if (read < 0) {
                        throw new EOFException(getResources().getMessage(
                                7));
                    }
                    n += read;
                    this.chunkRemaining -= read;
                }
                return n;
            }

            /**
             * Only marks the wrapper closed; the shared input channel stays open for the blocks
             * that follow.
             */
            public void close() throws IOException {
                this.open = false;
            }

            public boolean isOpen() {
                return this.open && input.isOpen();
            }
        }

        /**
         * A SAX filter that rewrites the backed-up bootstrap while it passes through. The log
         * element gets the restored log path. Each file element gets its path mapped for the
         * enclosing database and segment, and the file is created when restore did not write it.
         */
        private final class BootstrapReader extends XMLFilterImpl {
            /**
             * These two fields hold the most recently started database and segment elements, and
             * they are passed to the path mapper for the file elements that follow.
             */
            private String databaseName;
            private String segmentId;

            private BootstrapReader(XMLReader parent) {
                super(parent);
            }

            /**
             * Copies the attributes and replaces the path value. An element without a path
             * attribute throws, because restore could not place the file otherwise.
             */
            private Attributes withPath(Attributes attrs, String path) {
                AttributesImpl impl = new AttributesImpl(attrs);
                int index = impl.getIndex("path");
                if (index == -1) {
                    throw new MinetraException(8000, MinetraGeneralError.getMessage(10100));
                }
                impl.setValue(index, path);
                return impl;
            }

            /**
             * Every element is forwarded to the next handler, rewritten or not, so the output
             * keeps the full structure of the input.
             */
            @Override
            public void startElement(String uri, String localName, String qName,
                                     Attributes attrs) throws SAXException {
                Attributes newAttrs;
                // The log path is replaced as a whole with the resolved value from initialize.
                if (qName.equals("log")) {
                    newAttrs = withPath(attrs, logPath);
                } else if (qName.equals("file")) {
                    try {
                        // The path attribute holds the full original name, which is split here
                        // into directory and name the same way backupFile splits it, so both sides
                        // map the same directory.
                        String origFullname = attrs.getValue("path");
                        File origFullnameFile = new File(origFullname);
                        String origPath = origFullnameFile.getParent();
                        String name = origFullnameFile.getName();
                        // The mapper receives the database and segment of the enclosing elements,
                        // the same arguments restoreFile gave for this file's block.
                        String path = pathMapper == null ? origPath
                                : pathMapper.getPath(origPath, this.databaseName, this.segmentId);
                        String fullname = path == null ? name : new File(path, name).getPath();
//			Resolve relative paths
                        File file = resolveLogDir(fullname);
                        // A successful remove means this file was restored, or listed before, and
                        // is kept. Otherwise an empty file is created so that every file the
                        // bootstrap lists exists.
                        if (!restoredFiles.remove(file.getCanonicalPath())) {
                            File dir = file.getParentFile();
                            if (dir != null) dir.mkdirs();
                            // createNewFile returns false when an unrestored file already exists
                            // at that path, and the restore then stops with 10001 rather than keep
                            // foreign content.
                            if (!file.createNewFile()) {
                                throw new IOException(MinetraGeneralError.getMessage(
                                        10001, file.getAbsolutePath()));
                            }
                        }
                        newAttrs = withPath(attrs, fullname);
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                } else {
                    // Tracks only the name and id; elements other than log and file pass through
                    // with unchanged attributes.
                    if (qName.equals("database")) {
                        this.databaseName = attrs.getValue("name");
                    } else if (qName.equals("segment")) {
                        this.segmentId = attrs.getValue("id");
                    }
                    newAttrs = attrs;
                }
                getContentHandler().startElement(uri, localName, qName, newAttrs);
            }

        }

        /**
         * An InputStream over exactly the next len bytes of the channel, buffered through the
         * shared buffer. It feeds the XML parser without letting it read past the bootstrap data.
         */
        private final class BootstrapInputStream extends InputStream {
            private long remainingBytes;

            /**
             * Setting the limit to 0 marks the buffer as empty, so fillBuffer loads the first
             * chunk instead of returning stale bytes.
             */
            private BootstrapInputStream(long len) throws IOException {
                this.remainingBytes = len;
                buffer.limit(0);
                fillBuffer();
            }

            /**
             * Refills only when the buffer is drained, and reports false once all len bytes have
             * been consumed. A length of 0 gives end of stream at once.
             */
            private boolean fillBuffer() throws IOException {
                if (buffer.hasRemaining()) {
                    return true;
                }
                if (remainingBytes <= 0) {
                    return false;
                }
                // For example, a length of 300000 is loaded as one chunk of 262144 bytes and then
                // one of 37856 bytes.
                remainingBytes -= readIntoBuffer(remainingBytes);
                return true;
            }

            @Override
            public int read() throws IOException {
                if (!fillBuffer()) {
                    return -1;
                }
                // The mask turns a signed byte into the 0 to 255 range that InputStream.read must
                // return, so that -1 can only mean end of stream.
                return buffer.get() & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // The bounds checks follow the InputStream contract; off + len < 0 catches int
                // overflow when len is very large.
                if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                    throw new IndexOutOfBoundsException();
                }
                if (len == 0) {
                    return 0;
                }
                if (!fillBuffer()) {
                    return -1;
                }
                // Returns at most what is buffered; a caller asking for more gets the remainder on
                // later calls.
                int copy = Math.min(len, buffer.remaining());
                buffer.get(b, off, copy);
                return copy;
            }

            /**
             * Reports only the bytes already buffered, not the unread rest of the bootstrap data.
             */
            @Override
            public int available() {
                return buffer.remaining();
            }
        }

        /**
         * Collects data file paths, segment ids and database names from an existing bootstrap for
         * library restore. It does not check that the files exist.
         */
        private final class BootstrapHandler extends DefaultHandler {

            private BootstrapHandler() {
            }

            /**
             * The path of each file element is resolved the same way as restored files, so
             * canonical paths can be compared with those in restoredFiles.
             */
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                // Any IOException from getCanonicalPath is wrapped in an unchecked exception,
                // because startElement here declares none.
                if (qName.equals("file")) {
                    try {
                        String fullname = attrs.getValue("path");
                        File file = resolveLogDir(fullname);
                        restoredFiles.add(file.getCanonicalPath());
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                } else if (qName.equals("segment")) {
                    String id = attrs.getValue("id");
                    segmentIds.add(id);
                } else if (qName.equals("database")) {
                    String database = attrs.getValue("name");
                    databaseNames.add(database);
                }
            }
        }

        /**
         * Records the data files of the current bootstrap before an incremental restore. Every
         * listed file must exist on disk.
         */
        private final class PreviousBootstrapHandler extends DefaultHandler {

            private PreviousBootstrapHandler() {
            }

            /**
             * Only file elements are read; segment and database names are not needed on the
             * incremental path.
             */
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                if (qName.equals("file")) {
                    try {
                        String fullname = attrs.getValue("path");
                        File file = resolveLogDir(fullname);
                        // A listed file that is missing ends the parse with code 2006 before
                        // anything is restored.
                        if (!file.isFile()) {
                            throw new FileNotFoundException(file.getAbsolutePath());
                        }
                        restoredFiles.add(file.getCanonicalPath());
                    } catch (IOException e) {
                        throw new MinetraException(2006, e);
                    }
                }
            }
        }

    }

    /**
     * Holds one backup's output channel, the server, an optional segment filter and a 256 KiB
     * direct buffer. Each write method appends one block or the trailer to the channel in the
     * order the caller invokes them.
     */
    private static final class BackupConfig {
        /**
         * Appears at the start of every leading header and again in the trailer. Restore compares
         * both against it.
         */
        private static final long HEADER_MAGIC = 1214100207936000000L;
        /**
         * Restore rejects any other version with a message naming both numbers.
         */
        private static final int HEADER_VERSION = 2;
        /**
         * 1 << 18 = 262144 bytes. This bounds a padded header block and the chunk size of each
         * data copy.
         */
        private static final int LOG2_BUFFER_SIZE = 18; // 256kb.

        // block types
        private static final int FILETYPE_FILE = 0x01;
        /**
         * Block type codes are written as the first byte of every header except the leading one;
         * the restore loops switch on them.
         */
        private static final int FILETYPE_LOG = 0x02;
        private static final int FILETYPE_BOOTSTRAP = 0x03;
        private static final int FILETYPE_PLUGIN = 0x04;
        private static final int FILETYPE_INDEXES = 0x05;

        /**
         * Each block length is a 4-byte int that counts itself; readHeaderBlock subtracts it.
         */
        private static final int BLOCK_LENGTH_FIELD_SIZE = 4;
        /**
         * The smallest header body restore accepts; a leading header alone is longer than this.
         */
        private static final int MIN_HEADER_SIZE = 16;
        private final DatabaseServer server;
        /**
         * Reused by writeHeader, copyFromFile, writeInt and writeTrailer. Each one clears it
         * before use, and calls never overlap.
         */
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(1 << LOG2_BUFFER_SIZE);
        private final WritableByteChannel channel;
        /**
         * Ids of the segments whose files backupFiles leaves out. It is null for a library backup,
         * where belongsToSegments is never called.
         */
        private final String[] segmentIds;

        private BackupConfig(DatabaseServer srv, WritableByteChannel chan, String[] segIds) {
            server = srv;
            channel = chan;
            segmentIds = segIds;
        }

        /**
         * Writes the length field and the header, padded to whole pages. The length counts the
         * field itself. For example, a 100-byte header with 4096-byte pages gives (100 + 3) / 4096
         * + 1 = 1 page, so 4096 bytes are written.
         */
        private void writeHeader(ByteArrayOutputStream header) throws IOException {
            buffer.clear();
            int pagesize = server.getPageSize();
            // The padded size is always greater than the header size plus 4. A header of exactly
            // 4092 bytes gives (4092 + 3) / 4096 + 1 = 1, which still fits the 4-byte field.
            int pages = (header.size() + (BLOCK_LENGTH_FIELD_SIZE - 1)) / pagesize + 1;
            int length = pages * pagesize;
            buffer.putInt(length);
            buffer.put(header.toByteArray());
            // The bytes between the header's end and the limit are whatever the buffer held
            // before; restore never reads them.
            buffer.limit(length);
            buffer.rewind();
            channel.write(buffer);
        }

        /**
         * The leading header of a log backup. initialize reads these fields in the same order:
         * magic, version, page size, incremental flag, LSN, bootstrap path, log path and log id.
         */
        private void writeLogHeader(boolean incremental, long lsn) throws IOException {
//			Get the absolute path
            String bsFile = server.getBsFilename();
            String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();

//			Create the wrapper
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            // This header carries no type byte, because it is always the first block and is read
            // by initialize directly.
            data.writeLong(HEADER_MAGIC);
            data.writeInt(HEADER_VERSION);
            data.writeInt(server.getPageSize());
            data.writeBoolean(incremental);
            data.writeLong(lsn);
            data.writeUTF(absoluteBootstrapFile);
            data.writeUTF(server.getLogPath());
            data.writeLong(server.getLogId());
            writeHeader(header);
        }

        /**
         * The leading header of a library backup. readLibraryHeader reads these fields in the same
         * order: magic, version, file count, LSN, database name, segment count, joined segment ids
         * and bootstrap path.
         */
        public void writeBootstrapHeader(String database, DetachableSegment[] segments, long lsn) throws IOException {
//			Get the absolute path
            String bsFile = server.getBsFilename();
            String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();

//			Create the wrapper
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeLong(HEADER_MAGIC);
            data.writeInt(HEADER_VERSION);
            int count = 0;
            for (int i = 0; i < segments.length; i++) {
                count += segments[i].getFileCount();
            }
            data.writeInt(count);
            data.writeLong(lsn);
            data.writeUTF(database);
            data.writeInt(segments.length);

            // Joins ids with '*'. For example, ids "s1", "s2" and "s3" give "s1*s2*s3". An empty
            // segments array throws here.
            String segmentIdsString = segments[0].getId();
            for (int i = 1; i < segments.length; i++) {
                segmentIdsString += "*";
                segmentIdsString += segments[i].getId();
            }
            data.writeUTF(segmentIdsString);
            data.writeUTF(absoluteBootstrapFile);
            writeHeader(header);
        }

        /**
         * Copies length bytes from offset to the channel in buffer-sized chunks. Each chunk must
         * be filled by a single file read, otherwise EOFException is thrown.
         */
        private void copyFromFile(RandomAccessFile raf, long offset, long length) throws IOException {
            FileChannel fileChannel = raf.getChannel();
            fileChannel.position(offset);
            while (length > 0) {
                buffer.clear();
                // Only the last, short chunk narrows the limit. For example, 300000 bytes are
                // copied as chunks of 262144 and 37856 bytes.
                if (length < buffer.limit()) {
                    buffer.limit((int) length);
                }
                length -= fileChannel.read(buffer);
                // A short read means the file ended before the length taken at the start, and the
                // block would be incomplete.
                if (buffer.hasRemaining()) {
                    throw new EOFException();
                }
                buffer.rewind();
                channel.write(buffer);
            }
        }

        /**
         * Writes one file block: a typed header followed by the whole file. restoreFile reads the
         * same fields in the same order.
         */
        private void backupFile(DataFile file, RandomAccessFile raf) throws IOException {
            long length = raf.length();
            String fullname = file.getPath();
            File fullnameFile = new File(fullname);
            String origPath = fullnameFile.getParent();
            String name = fullnameFile.getName();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            // DataOutputStream.write writes only the low byte, which is the type byte that the
            // restore loops read with readUnsignedByte.
            data.write(FILETYPE_FILE);
            data.writeInt(file.getFileId());
            data.writeLong(length);
            // The flag tells restoreFile whether a directory string follows, since a bare file
            // name has no parent.
            data.writeBoolean(origPath != null);
            if (origPath != null) {
                data.writeUTF(origPath);
            }
            data.writeUTF(name);
            data.writeUTF(file.getSegment().getDatabase().getName());
            data.writeUTF(file.getSegment().getId());
            writeHeader(header);
            copyFromFile(raf, 0, length);
        }

        /**
         * Linear match of the file's segment id against the configured ids.
         */
        public boolean belongsToSegments(DataFile file) {
            for (String segId : this.segmentIds) {
                if (segId.equals(file.getSegment().getId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Backs up the server's data files. With segment ids given, only files outside those
         * segments are written, in HashSet order; without ids, every data file is written in
         * server order.
         */
        private void backupFiles() throws IOException {
            DataFile[] files = server.getDataFiles();
            Set<DataFile> filesToBackup = new HashSet<DataFile>();
            // The filter keeps files whose segment is not listed, so the listed segments are the
            // ones left out of the backup.
            if (segmentIds != null && segmentIds.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (!belongsToSegments(files[i])) {
                        filesToBackup.add(files[i]);
                    }
                }
                // The filtered set is copied into an array sized to it, so backupFileList sees no
                // empty slots from this path.
                files = new DataFile[filesToBackup.size()];
                int index = 0;
                for (DataFile datafile : filesToBackup) {
                    files[index++] = datafile;
                }
            }

            backupFileList(files);
        }

        /**
         * Writes a file block for each entry in order, and closes each opened file even when the
         * copy fails.
         */
        private void backupFileList(DataFile[] files) throws IOException {
            for (int i = 0; i < files.length; i++) {
                DataFile file = files[i];
                // Null slots are skipped, so an array with unused entries still produces only
                // complete blocks.
                if (file == null) continue;
                RandomAccessFile raf = file.openFile();
                // A file that openFile returns as null gets no block at all, and restore then has
                // nothing to read for it.
                if (raf == null) continue;
                try {
                    backupFile(file, raf);
                } finally {
                    raf.close();
                }
            }
        }

        /**
         * For each configured index plugin, writes a plugin header, then the plugin's own data
         * framed as length-prefixed chunks, then the -1 end marker that restorePlugin drains up
         * to.
         */
        private void backupPlugins() throws IOException {
            for (PluginHandle configuredPlugin : server.getIndexPlugins()) {
                MinetraIndexPluginConfigurationIf conf = configuredPlugin.getConfiguration();
                String factoryClassname = conf.getFactoryClassname();
                String pluginFederation = conf.getName();

                ByteArrayOutputStream header = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(header);
                // Factory class name and federation name are what restorePlugin needs to load the
                // same plugin again.
                data.write(FILETYPE_PLUGIN);
                data.writeUTF(factoryClassname);
                data.writeUTF(pluginFederation);
                writeHeader(header);

                MinetraIndexPluginIf plugin = configuredPlugin.getPlugin();
                // The wrapper frames every write the plugin makes, so restore can find the end of
                // the plugin data without knowing its format.
                WritableByteChannel wrapper = new WritableChannelWrapper();
                plugin.backupAll(wrapper);
                // The -1 marker ends the chunk sequence; WrappedReadableByteChannel stops there
                // and returns -1.
                writeInt(-1);
            }
        }

        /**
         * Frames plugin output: every write is prefixed by its byte count as a big-endian int,
         * which WrappedReadableByteChannel decodes on restore.
         */
        private final class WritableChannelWrapper implements WritableByteChannel {
            private boolean open;

            private WritableChannelWrapper() {
                this.open = channel.isOpen();
            }

            /**
             * Closing the wrapper, or the underlying channel, makes write throw
             * ClosedChannelException; closing the wrapper leaves the backup channel open.
             */
            public int write(ByteBuffer src) throws IOException {
                if (!isOpen()) {
                    throw new ClosedChannelException();
                }
                int taskSize = src.remaining();
                // The count is written before the data, so the reader knows how many bytes belong
                // to this chunk. An empty src writes a chunk of length 0.
                writeInt(taskSize);
                while (src.hasRemaining()) {
                    channel.write(src);
                }
                return taskSize;
            }

            public void close() throws IOException {
                open = false;
            }

            public boolean isOpen() {
                return open && channel.isOpen();
            }
        }

        /**
         * Writes one index block and then each index's data directly to the channel. An empty
         * collection still produces a block with a count of zero, so restoreLibrary always finds
         * the index block it stops on.
         */
        private void backupIndexes(Collection<AbstractIndex> externalIndexSet) throws IOException {

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);

            // The fixed names are never loaded, because restoreIndex returns on a count of zero
            // before touching the plugin.
            if (externalIndexSet.isEmpty()) {
                data.write(FILETYPE_INDEXES);
                data.writeUTF("DummyPluginFacroryClass");
                data.writeUTF("DummyPluginName");
                data.writeInt(0);
                writeHeader(header);
            } else {
                Iterator<AbstractIndex> iterator = externalIndexSet.iterator();
                boolean first = true;
                while (iterator.hasNext()) {
                    AbstractIndex minetraIndex = iterator.next();
                    // The header is written once, just before the first index's data, using the
                    // plugin factory and name of that first index for the whole set.
                    if (first) {
                        ExternalIndex externalIndex = (ExternalIndex) minetraIndex.getConcurrentIndex();
                        data.write(FILETYPE_INDEXES);
                        data.writeUTF(externalIndex.getPluginFactoryClassName());
                        data.writeUTF(externalIndex.getPluginName());
                        // The count tells restoreIndex how many times to call the plugin. For
                        // example, 3 indexes give three restoreIndex calls.
                        data.writeInt(externalIndexSet.size());
                        writeHeader(header);
                        first = false;
                    }
                    // Index data goes to the channel without a length prefix; the plugin's
                    // restoreIndex must read back exactly this much.
                    minetraIndex.writeTo(channel);
                }
            }
        }

        /**
         * Writes one big-endian int straight to the channel, using the shared buffer.
         */
        private void writeInt(int bytesToWrite) throws IOException {
            buffer.clear();
            buffer.putInt(bytesToWrite);
            buffer.flip();
            channel.write(buffer);
        }

        /**
         * Writes a log-page block: file number, offset and length, followed by that range of the
         * log file, which restoreLogPage writes back at the same offset.
         */
        private void writeLogPage(int fileno, RandomAccessFile raf, long offset, long length) throws IOException {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(FILETYPE_LOG);
            data.writeInt(fileno);
            data.writeLong(offset);
            data.writeLong(length);
            writeHeader(header);
            copyFromFile(raf, offset, length);
        }

        /**
         * Copies the log between two LSNs, widened to page boundaries, as one block per log file
         * touched. Equal LSNs copy nothing and do not flush.
         */
        private void backupLogRange(long firstLogLSN, long lastLogLSN) throws IOException {
            // backupLog's second pass hits this case when no log was written between the two reads
            // of the last LSN.
            if (firstLogLSN == lastLogLSN) {
                return;
            }
//		We should tell the logmanager to checkpoint this lsn. else the trailer will not be written to the log file.
            server.getLogManager().flushTo(lastLogLSN);
//			Round the first LSN down to a page boundary
            int pagesize = server.getPageSize() - 1;
            // pagesize here holds the page size minus 1, used as a mask. With 4096-byte pages, a
            // first LSN of 10000 becomes a start of 8192.
            long start = firstLogLSN & ~pagesize;
//			If the last LSN lies just past a page start, end at that page start, else round up to the next page boundary
            long end = ((lastLogLSN & pagesize) == 8) ? lastLogLSN - 8 : (lastLogLSN + pagesize) & ~pagesize;
            // File numbers come from LogFiles for both boundary LSNs. Every file from the first
            // through the last is visited.
            int startfile = LogFiles.fileNumberOf(start);
            int endfile = LogFiles.fileNumberOf(end);
            // Each log file is opened and closed in turn, so only one is open at a time.
            for (int fileno = startfile; fileno <= endfile; fileno++) {
                RandomAccessFile raf = server.getLogManager().openLogFile(fileno);
                try {
                    // Only the first file starts partway, at the start LSN's offset within that
                    // file; later files start at 0.
                    long offset = fileno == startfile ? LogFiles.offsetOf(start) : 0;
                    // Only the last file stops at the end LSN's offset; earlier files are copied
                    // to their current length. A zero or negative length writes no block.
                    long endoff = fileno == endfile ? LogFiles.offsetOf(end) : raf.length();
                    long length = endoff - offset;
                    if (length > 0) {
                        writeLogPage(fileno, raf, offset, length);
                    }
                } finally {
                    raf.close();
                }
            }
        }

        /**
         * Writes the server's bootstrap, read through its lock file, as the bootstrap block.
         * backupLog calls this while holding the database monitor, after the last log range.
         */
        private void backupBootstrap() throws IOException {
            // The length is taken once, and copyFromFile copies exactly that many bytes from
            // offset 0.
            RandomAccessFile bootstrapFile = server.getLockFile();
            long length = bootstrapFile.length();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.write(FILETYPE_BOOTSTRAP);
            data.writeLong(length);
            writeHeader(header);
            copyFromFile(bootstrapFile, 0, length);
        }

        /**
         * Writes the 16-byte trailer without a header block: the last LSN and then the magic
         * number. finish reads them back in the same order.
         */
        private void writeTrailer(long lastLogLSN) throws IOException {
            buffer.clear();
// Flush the highest lsn of the backup
            buffer.putLong(lastLogLSN);
            // The magic number last lets restore detect a stream that is cut off or out of step at
            // its very end.
            buffer.putLong(HEADER_MAGIC);
            buffer.flip();
            channel.write(buffer);
        }
    }
}
