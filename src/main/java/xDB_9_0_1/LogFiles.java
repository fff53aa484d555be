/*
 * Manages a write-ahead log kept as numbered files in one directory; each 64-bit LSN holds the
 * file number in its upper 32 bits and the byte offset in its lower 32 bits. Records are stored as
 * a 4-byte length plus data, split across fixed-size pages whose first 8 bytes hold the start LSN
 * of the latest record with bytes in that page, and readers use that header to find where valid
 * data ends. Appends go into a direct buffer holding the tail of the current file; flushTo writes
 * and forces it, and rotateFileIfNeeded or switchFile moves on to the next file. A separate
 * checkpoint file points at the last checkpoint record, from which recover replays the log and
 * rebuilds open transactions before the first append. Replicas receive forced pages through
 * readChunk and applyReplicaData and parse them with ReplicatedLogReader.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared state is split across monitors: the buffer's monitor guards the buffer, bufferStartLSN,
 * bufferDataEnd and the suspension flag, and it is also the wait condition for writers and replica
 * readers; this object's monitor guards firstNonForcedLSN; outputFileLock covers forcing and
 * replacing outputFile. Where both this and the buffer are needed, this is taken first, as flushTo
 * and markReaderDone do.
 */
public final class LogFiles
{
    /**
     * Matches exactly the names fileName produces, with ten zero-padded digits, so
     * deleteOldLogFiles never matches the id or checkpoint files.
     */
    private static final Pattern LOG_NAME_PATTERN = Pattern.compile("minetra_(\\d{10})\\.log");

    private final DatabaseServer server;
    private final int pageSize;

    /**
     * Holds the unflushed tail of the current log file starting at bufferStartLSN; position is
     * where the next byte is appended, and each temporary change of position or limit is undone
     * afterwards. When it is full, advancePage flushes it and restarts it at the next page.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);
    /**
     * LSN of buffer byte 0, page aligned once recover has prepared the output buffer; it then only
     * moves by whole pages or to the start of a new file.
     */
    private long bufferStartLSN;
    /**
     * Buffer offset up to which bytes have been written to the file; flushBuffer restarts at the
     * page containing it, so a partly written page is rewritten whole.
     */
    private int bufferDataEnd;
    /**
     * Volatile so getNextLSN can read it without the buffer lock; after each update it equals
     * bufferStartLSN plus the buffer position.
     */
    private volatile long nextLSN;

    private boolean diskWritesSuspended;
    /**
     * Outside replay, LSNs below this are forced to disk; readChunk ships only bytes below it and
     * waits on this object for it to grow.
     */
    private long firstNonForcedLSN;

    private int currentFileNo;
    private RandomAccessFile outputFile;
    private final Object outputFileLock = new Object();

    /**
     * Starts at 0, so the first rotateFileIfNeeded that finds the current file at least 2^24 bytes
     * long switches without the ten-minute wait.
     */
    private long lastFileSwitchTime;
    private final ReadFileCache readFileCache = new ReadFileCache();

    private final File directory;
    private final RandomAccessFile checkpointFile;

    private final LogWriter logWriter;

    private final CheckpointLSNs checkpointState = new CheckpointLSNs();
    /**
     * Cap for deleteOldLogFiles: files numbered at or above it are kept. It stays 0 until
     * setMinRetainedFileNo is called, which keeps every file.
     */
    private int minRetainedFileNo;

    private final Object highWaterLock = new Object(); 

    /**
     * Only raised, never lowered, by setHighWaterLSN.
     */
    private long highWaterLSN;

    /**
     * Sessions whose index LSNs checkpoint consults; the concurrent queue lets sessions be added
     * and removed while checkpoint iterates.
     */
    private final Collection<ServerSession> sessions =
        new ConcurrentLinkedQueue<>();

    /**
     * Checks the directory against logId and opens the checkpoint file in "rwd" mode, so each
     * write to its content reaches the device before returning. No log file is opened for writing
     * here: recover must run before append, flushTo or switchFile, which all use outputFile.
     */
    public LogFiles(DatabaseServer server, File directory, long logId)
    {
        this.server = server;
        this.pageSize = server.getPageSize();
        this.directory = directory;
        // The id check runs first, so a mismatched directory fails before any handle is opened.
        verifyDirectoryId(logId);
        File cpf = new File(this.directory, "minetra_checkpoint.log");
        if ( !cpf.isFile() )
            throw new MinetraException(902,
                    cpf.getAbsolutePath() + " (not a regular file)");
        try
        {
            this.checkpointFile = new RandomAccessFile(cpf, "rwd");
        }
        catch ( FileNotFoundException e )
        {
            throw new MinetraException(902,
                    cpf.getAbsolutePath());
        }
        this.logWriter = new LogWriter(server);
    }

    private void verifyDirectoryId(long logId)
    {
        // A logId of 0 skips the check; otherwise the first 8 bytes of minetra_id.log, as written
        // by create, must equal logId. The id file is closed in finally whether or not the check
        // passes, and a failed close is ignored.
        if ( logId == 0 )
            return;
        File idf = new File(this.directory, "minetra_id.log");
        if ( !idf.isFile() )
            throw new MinetraException(902,
                    idf.getAbsolutePath() + " (not a regular file)");
        RandomAccessFile idFile = null;
        try
        {
            idFile = new RandomAccessFile(idf, "r");
            long directoryId = readLong(idFile);
            if ( directoryId != logId )
                throw new MinetraException(8000,
                        "Log directory does not belong to federation");
        }
        catch ( FileNotFoundException e )
        {
            throw new MinetraException(902,
                    idf.getAbsolutePath());
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
        finally
        {
            if ( idFile != null )
                try
                {
                    idFile.close();
                }
                catch ( IOException e )
                {
                }
        }
    }

    private static void writeLong(RandomAccessFile file, long v)
        throws IOException
    {
        byte[] buf = new byte[8];
        Page.writeLong(buf, 0, v);
        file.write(buf);
    }

    private static long readLong(RandomAccessFile file)
        throws IOException
    {
        byte[] buf = new byte[8];
        // A single read call must return all 8 bytes; a short read, or -1 at end of file, becomes
        // an EOFException with that count in its message.
        int bytes = file.read(buf);
        if ( bytes < 8 )
            throw new EOFException("Expected 8 bytes, found " + bytes);
        return Page.readLong(buf, 0);
    }

    /**
     * @return the largest transaction ID found in the checkpoint or log records
     */
    public long recover(Map<Long,ServerSession> transactions,
                        MinetraFederationFactoryIf.PathMapper mapper)
    {
        try
        {
            // Zeroes the long at offset 16 of the checkpoint file before anything is read; offset
            // 0 holds the checkpoint LSN and offset 8 the value of readCheckpointLSN.
            checkpointFile.seek(16);
            writeLong(checkpointFile, 0);
            checkpointFile.seek(0);
            // The checkpoint LSN written by completeCheckpoint or create; its record is read
            // straight from the file, since no output buffer exists yet.
            long checkpointLSN = readLong(checkpointFile);
            byte[] cpRec = readRecordAt(checkpointLSN);
            int cpType = LogRecordHandler.readType(cpRec);
            // Type 1 marks a checkpoint record; replay below skips the same type.
            if ( cpType != 1 )
                throw new MinetraException(2,
                        "Checkpoint record corrupt (type = " + cpType + ")");
            int version;
            // A 0xff second byte marks a versioned record whose version is the third byte; version
            // 0 records put systemRedoLSN right after the type byte. For the 19-byte record create
            // writes (type 1, 0xff, version 1, systemRedoLSN 8, largest id 0), version is 1,
            // systemRedoLSN is read at 3, the id at 11, and the transaction list starting at 19 is
            // empty.
            if ( cpRec[1] == (byte)0xff )
                version = Page.readByte(cpRec, 2);
            else
                version = 0;
            int systemRedoLSNOffset = (version == 0 ? 1 : 3);
            long systemRedoLSN = Page.readLong(cpRec, systemRedoLSNOffset);
            // The redo point must lie at or before the checkpoint record itself; anything later is
            // treated as corruption.
            if ( systemRedoLSN > checkpointLSN )
                throw new MinetraException(2,
                        "Checkpoint record corrupt"
                        + " (systemRedoLSN = " + Long.toHexString(systemRedoLSN)
                        + " checkpointLSN = " + Long.toHexString(checkpointLSN)
                        + ")");
            this.checkpointState.set(checkpointLSN, systemRedoLSN);
            long largestTransactionId =
                (version == 0 ? 0 : Page.readLong(cpRec, 11));
            int offset = (version == 0 ? 9 : 19);
            // Each entry is 24 bytes (id, oldest undo LSN, most recent LSN), followed in versioned
            // records by an int count and that many longs, each passed to hasPage with 1. The loop
            // needs the record to end exactly after its last entry.
            while ( offset < cpRec.length )
            {
                long id = Page.readLong(cpRec, offset);
                assert id != 0;
                offset += 8;
                long oldestUndoLSN = Page.readLong(cpRec, offset);
                offset += 8;
                long mostRecentLSN = Page.readLong(cpRec, offset);
                offset += 8;
                if ( id > largestTransactionId )
                    largestTransactionId = id;
                ServerSession session =
                    new ServerSession(server, id, oldestUndoLSN, mostRecentLSN);
                transactions.put(id, session);
                if ( version != 0 )
                {
                    int writeLocksSize = Page.readInt(cpRec, offset);
                    offset += 4;
                    for ( int i = 0; i < writeLocksSize; ++i )
                    {
                        session.hasPage(Page.readLong(cpRec, offset), 1);
                        offset += 8;
                    }
                }
            }
            // Replay starts at systemRedoLSN. While firstNonForcedLSN is Long.MAX_VALUE, flushTo
            // returns at once for any LSN below that value.
            this.bufferStartLSN = systemRedoLSN;
            this.firstNonForcedLSN = Long.MAX_VALUE;

            long reclsn; // avoid problems involving finally & definite assignment

            RecoveryLogReader reader = new RecoveryLogReader(systemRedoLSN);
            try
            {
                byte[] rec = reader.readRecord();
                // At least the checkpoint record lies at or after systemRedoLSN, so reading
                // nothing means the log is corrupt.
                if ( rec == null )
                    throw new MinetraException(2,
                            "Log corrupt: no log records seen, checkpointLSN = "
                            + Long.toHexString(checkpointLSN) + ")");
                do
                {
                    reclsn = reader.getRecordLSN();
                    int logtype = LogRecordHandler.readType(rec);
                    switch ( logtype )
                    {
                    // Checkpoint records carry nothing to redo; type 17 records are replayed by
                    // BootstrapLog without any session.
                    case 1:
                        break;
                    case 17:
                        BootstrapLog.replay(server, rec, mapper);
                        break;
                    default:
                        {
                            // A transaction not listed in the checkpoint began after it, so its
                            // session starts with this record as both oldest and most recent LSN.
                            // When redoRecord reports the end of the transaction, it leaves the
                            // map; the sessions left afterwards are the ones endTransactions rolls
                            // back.
                            long id = LogRecordHandler.readTransactionId(rec);
                            Long idObj = Long.valueOf(id);
                            ServerSession session;
                            session = transactions.get(idObj);
                            if ( session == null )
                            {
                                if ( id > largestTransactionId )
                                    largestTransactionId = id;
                                session =
                                    new ServerSession(server, id, reclsn, reclsn);
                                transactions.put(idObj, session);
                            }
                            boolean end = session.redoRecord(reclsn, rec);
                            if ( end )
                                transactions.remove(idObj);
                        }
                        break;
                    }
                    rec = reader.readRecord();
                }
                while ( rec != null );
                // After the final null, getRecordLSN gives where the next record would have
                // started, which is the end of the readable log.
                this.firstNonForcedLSN = reader.getRecordLSN();
            }
            finally
            {
                reader.close();
            }
            // The checkpoint record lies before the end of the log, so an end at or before it
            // means the log was cut short.
            if ( firstNonForcedLSN <= checkpointLSN )
                throw new MinetraException(2,
                        "Log corrupt (firstNonForcedLSN = "
                        + Long.toHexString(firstNonForcedLSN)
                        + " checkpointLSN = "
                        + Long.toHexString(checkpointLSN)
                        + ")");
            // Writing resumes in the file that holds the end of the log. reclsn, the start of the
            // last record replayed, becomes the header of the partly filled page.
            this.currentFileNo = fileNumberOf(firstNonForcedLSN);
            final File file = logFile(this.currentFileNo);
            this.outputFile = new RandomAccessFile(file, "rw");
            this.outputFile.getChannel().force(true);
            prepareOutputBuffer(reclsn);
            return largestTransactionId;
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Prepares output buffer to write more log records after the most recent
     * complete log record or chunk.
     * @param lastCompleteLSN The address of the last complete log record or
     *  chunk that was read in the current log file.
     */
    private void prepareOutputBuffer(long lastCompleteLSN)
        throws IOException
    {
        assert fileNumberOf(this.firstNonForcedLSN) == this.currentFileNo : this.firstNonForcedLSN;
        // The buffer starts at the page containing the end of the log, and bufferDataEnd is the
        // offset of that end within the page. For example, with 4096-byte pages and an end at
        // offset 4200 of file 3, bufferStartLSN is file 3 offset 4096 and bufferDataEnd is 104.
        this.bufferStartLSN = alignDownLSN(this.firstNonForcedLSN);
        this.bufferDataEnd = (int)(this.firstNonForcedLSN - this.bufferStartLSN);
        this.buffer.clear();
        final long pos = offsetOf(this.bufferStartLSN);
        // An end 8 bytes into a page means the page holds only its header: a placeholder header is
        // put, and the file is cut at the page start, dropping any bytes left there. The assert
        // rules out ends inside the header.
        if ( this.bufferDataEnd <= 8 )
        {
            assert this.bufferDataEnd == 8 : this.bufferDataEnd;
            this.bufferDataEnd = 0;
            this.buffer.putLong(0L);
            this.outputFile.setLength(pos); // delete the rest of the old block
        }
        else
        {
            // Otherwise the valid part of the page is read back, so the next flush, which rewrites
            // whole pages from alignDown(bufferDataEnd), keeps it; the read leaves the position at
            // bufferDataEnd, where appends continue. The header becomes lastCompleteLSN, and the
            // file is cut one page past the page start, dropping later bytes.
            this.buffer.limit(this.bufferDataEnd);
            final int bytes = this.outputFile.getChannel().read(this.buffer, pos);
            this.buffer.limit(this.buffer.capacity());
            if ( bytes < this.bufferDataEnd )
                throw new IOException("Reading " + this.bufferDataEnd +
                                      " bytes at lsn " + this.bufferStartLSN +
                                      " found only " + bytes);
            this.buffer.putLong(0, lastCompleteLSN);
            this.outputFile.setLength(pos + this.pageSize);
        }
        // nextLSN and the high-water mark both reflect the recovered end before any append.
        updateNextLSN();
        setHighWaterLSN(lastCompleteLSN);
    }

    private void updateNextLSN()
    {
        this.nextLSN = this.bufferStartLSN + this.buffer.position();
    }

    /**
     * Each leftover session from recover gets leave before all of them are handed together to
     * ParallelRollbackRunner.
     */
    public void endTransactions(Map<Long,ServerSession> transactions)
    {
        Collection<ServerSession> sessions = transactions.values();
        for ( ServerSession session : sessions )
        {
            session.leave();
        }
        ParallelRollbackRunner.rollbackSessions(this.server, sessions);
    }

    public void startWriter()
    {
        this.logWriter.start();
    }

    public void stopWriter()
    {
        this.logWriter.terminate();
    }

    public void pauseWriter()
    {
        this.logWriter.pause();
    }

    public void closeFiles()
        throws IOException
    {
        // Closes the output file, then the checkpoint file, then every cached read handle; a
        // failed close skips the ones after it.
        this.outputFile.close();
        this.checkpointFile.close();
        this.readFileCache.clear();
    }

    public static int fileNumberOf(final long lsn)
    {
        // For example, LSN (5L << 32) + 4104 is file 5, and offsetOf gives offset 4104.
        return (int)(lsn >>> 32);
    }

    public static String fileName(int fileno)
    {
        // File number 0 yields all zero digits, because the loop below does not run.
        assert fileno >= 0;
        final char[] name =
            { 'm', 'i', 'n', 'e', 't', 'r', 'a', '_',
              '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
              '.', 'l', 'o', 'g' };
        // Fills the digits from the right; 42 gives minetra_0000000042.log. Every int fits in ten
        // digits.
        for ( int newfileno, pos = 17, remain; fileno > 0; fileno = newfileno )
        {
            newfileno = fileno / 10;
            remain = fileno - (10 * newfileno);
            name[pos--] = (char)('0' + remain);
        }
        return new String(name);
    }

    private File logFile(int fileno)
    {
        final String name = fileName(fileno);
        return new File(this.directory, name);
    }

    /**
     * Opens or re-opens a log file for reading.
     * @param fileno The log file number to open
     * @return the log file, opened for reading
     */
    public RandomAccessFile openLogFile(int fileno)
        throws IOException
    {
        // For the current file, the buffer is first written to the file (not forced) after disk
        // writes are allowed again, so the returned handle sees every record appended so far. The
        // handle is new and not cached, so the caller closes it.
        if ( fileno == this.currentFileNo )
        {
            // write the buffered data of the current log file before reading it
            synchronized ( this.buffer )
            {
                waitForDiskWrites();
                flushBuffer();
            }
        }
        final File file = logFile(fileno);
        return new RandomAccessFile(file, "r");
    }

    public static long offsetOf(long lsn)
    {
        // The low 32 bits, kept unsigned, are the byte offset in the file.
        return lsn & 0xFFFFFFFFL;
    }

    /**
     * Aligns an integer down by stripping off the non-group-specific bits.
     * Makes sense only if the group size divides 2^32 evenly, e.g.,
     * it must be a power of 2.
     * @param n The number to be aligned
     * @return The aligned number
     */
    private int alignDown(final int n)
    {
        // With pageSize 4096, alignDown(5000) is 4096 and alignUp(5000) is 8192, while
        // alignUp(4096) stays 4096.
        return n & ~(this.pageSize - 1);
    }

    /**
     * Aligns a number up to the next page boundary.
     * @param n The number to be aligned
     * @return The aligned number
     */
    private int alignUp(final int n)
    {
        return alignDown(n + (this.pageSize - 1));
    }

    private long alignDownLSN(final long n)
    {
        // ~(pageSize - 1) is a negative int, so widening it to long sign-extends it; the
        // file-number bits of n are kept and only the in-page offset is cleared.
        return n & ~(this.pageSize - 1);
    }

    private long alignUpLSN(final long n)
    {
        return alignDownLSN(n + (this.pageSize - 1));
    }

    /**
     * Writes (part of) the output buffer to disk.
     * Assumes that the buffer was locked prior to calling this method.
     */
    private void flushBuffer()
    {
        assert Thread.holdsLock(this.buffer);
        final int oldpos = this.buffer.position();
        // Whole pages are written, from the page holding bufferDataEnd to the end of the page
        // holding the position, so a partly filled page is written now and again once it grows.
        // For example, with 4096-byte pages, bufferDataEnd 5000 and position 9000, buffer bytes
        // 4096 to 12288 go to the file at bufferStartLSN + 4096.
        final int start = alignDown(this.bufferDataEnd);
        final int end = alignUp(oldpos);
        final long filePos = offsetOf(this.bufferStartLSN + start);
        this.buffer.position(start);
        this.buffer.limit(end);
        try
        {
            this.outputFile.seek(filePos);
            while ( this.buffer.hasRemaining() )
                this.outputFile.getChannel().write(this.buffer);
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
        finally
        {
            // Position and limit are restored even on failure, so appends continue where they
            // were.
            this.buffer.position(oldpos);
            this.buffer.limit(this.buffer.capacity());
        }
        // Everything up to the old position is now in the file, though not yet forced.
        this.bufferDataEnd = oldpos;
        if ( this.logWriter != null )
            this.logWriter.bufferFlushed(); 
    }

    private void advancePage(boolean force)
    {
        // With force, or when the buffer is full, the buffer is flushed and restarted at
        // bufferStartLSN + alignUp(position). Without force, the position must already sit on a
        // page boundary. The 0 header is a placeholder that append replaces with a record LSN.
        if ( force || !this.buffer.hasRemaining() )
        {
            flushBuffer();
            this.bufferDataEnd = 0;
            this.bufferStartLSN += (long)alignUp(this.buffer.position());
            this.buffer.clear();
        }
        this.buffer.putLong(0L);
    }

    private void switchFile()
    {
        assert Thread.holdsLock(this.buffer);
        RandomAccessFile newOutputFile = null;
        try
        {
            // The new file is one past the current one. Its empty successor is created ahead of
            // time; RecoveryLogReader.advanceFile stops at a file of length zero. createNewFile's
            // result is ignored when that file already exists.
            int newOutputFileNumber = this.currentFileNo + 1;
            File nextFile = logFile(newOutputFileNumber + 1); // create the file after the new one
            nextFile.createNewFile();
            File file = logFile(newOutputFileNumber);
            newOutputFile = new RandomAccessFile(file, "rw");
            // The old file's pages are flushed, then forced and closed under outputFileLock, so
            // forceOutputFile and sync never act on a half-replaced handle.
            advancePage(true);
            synchronized ( this.outputFileLock )
            {
                forceOutputFile();
                this.outputFile.close();
                this.outputFile = newOutputFile;
            }
            // Overrides the LSN advancePage set: the header it wrote at buffer offset 0 becomes
            // the first header of the new file, and nextLSN becomes offset 8 of the new file.
            this.bufferStartLSN = (long)newOutputFileNumber << 32;
            this.currentFileNo = newOutputFileNumber;
            updateNextLSN();
        }
        catch ( IOException | RuntimeException e )
        {
            // On failure the new handle is closed and the error is rethrown, wrapped if it is an
            // IOException; before the swap, the old output file stays current.
            if ( newOutputFile != null )
                try
                {
                    newOutputFile.close();
                }
                catch ( IOException e1 )
                {
                }
            if ( e instanceof IOException )
                throw new MinetraException(2006, e);
            throw (RuntimeException) e;
        }
    }

    private void forceOutputFile()
        throws IOException
    {
        assert Thread.holdsLock(this.outputFileLock);
        TransactionManager transactionTable =
            this.server.getTransactionManager();
        // The transaction manager's lowest weak undo LSN is cleared before the force and the
        // lowest undo LSN is updated after it, bracketing the force. force(false) skips file
        // metadata.
        transactionTable.clearLowestWeakUndoLSN();
        this.outputFile.getChannel().force(false);
        transactionTable.updateLowestUndoLSN();
    }

    private void rotateFileIfNeeded()
    {
        synchronized ( this.buffer )
        {
            waitForDiskWrites();
            // The size counts only the part of the current file before the buffer start. Below
            // 2^24 bytes nothing happens; from there the file switches once ten minutes have
            // passed since the last switch, and at 4278190080 bytes (2^32 minus 2^24) it switches
            // regardless of time.
            final long fileSize = this.bufferStartLSN -
                                  ((long)this.currentFileNo << 32);
            if ( fileSize < 1 << 24 )
                return;
            final long now = System.currentTimeMillis();
            if ( fileSize < 4278190080L
                 && now - this.lastFileSwitchTime < 10 * 60 * 1000 )
                return;
            switchFile();
            this.lastFileSwitchTime = now;
        }
        // The switch forced the old file, so everything before the new file's first record is on
        // disk. This object's lock is taken only after the buffer lock is released, keeping
        // flushTo's order; notifyAll wakes readChunk.
        final long newFirstNonForcedLSN =
            ((long)this.currentFileNo << 32) + 8;
        synchronized ( this )
        {
            if ( newFirstNonForcedLSN > this.firstNonForcedLSN )
            {
                this.firstNonForcedLSN = newFirstNonForcedLSN;
                notifyAll();
            }
        }
    }

    /**
     * Append a log record to the log.
     * @param record The record to append
     * @param length The length of the record to append
     * @return The LSN of the first byte of the record
     */
    public long append(final byte[] record, final int length)
    {
        assert length > 0;
        // Both steps run before the buffer lock is taken here; rotateFileIfNeeded takes that lock
        // itself.
        this.server.syncReplicator();
        rotateFileIfNeeded();
        try
        {
            synchronized ( this.buffer )
            {
                // The record's LSN is where its length field starts; the previous append or
                // advancePage left at least 4 bytes in the page for that field.
                final long lsn = this.bufferStartLSN + this.buffer.position();
                this.buffer.putInt(length);
                int pageStart, pageEnd;
                final int pageEndSlack = 4; // room needed for a length field
                pageEnd = alignUp(this.buffer.position());
                // If the length field exactly fills the page, that page gets this record's LSN as
                // header and a new page begins, so the data starts after the next header.
                if ( this.buffer.position() >= pageEnd )
                {
                    assert this.buffer.position() == pageEnd;
                    pageStart = pageEnd - this.pageSize;
                    this.buffer.putLong(pageStart, lsn);
                    advancePage(false);
                }
                int offset = 0;
                // Each page the record touches gets the record's LSN as header and as much data as
                // fits. For example, with 4096-byte pages, position 4000 and length 200: the
                // length field ends at 4004, 92 bytes fill the page, a new header goes at 4096,
                // and the other 108 bytes end at 4212, the next LSN.
                do
                {
                    pageStart = alignDown(this.buffer.position());
                    assert this.buffer.position() - pageStart >= 8;
                    this.buffer.putLong(pageStart, lsn);
                    pageEnd = pageStart + this.pageSize;
                    final int copy = Math.min(length - offset,
                            pageEnd - this.buffer.position());
                    this.buffer.put(record, offset, copy);
                    offset += copy;
                    if ( offset == length )
                    {
                        // Fewer than 4 bytes left would not hold the next length field, so the
                        // rest of the page is skipped; both readers make the same skip.
                        if ( this.buffer.position() > pageEnd - pageEndSlack )
                        {
                            this.buffer.position(pageEnd);
                            advancePage(false);
                        }
                        updateNextLSN();
                        setHighWaterLSN(this.nextLSN);
                        return lsn;
                    }
                    assert this.buffer.position() == pageEnd;
                    advancePage(false);
                }
                while ( true );
            }
        }
        catch ( Throwable t )
        {
            // Any failure, including a failed flush inside advancePage, is reported to the server
            // before being rethrown as error 8001.
            this.server.handleLogFailure(t);
            throw new MinetraException(8001, t);
        }
    }

    /**
     * Flush the log files up to and including the log record at the given LSN.
     * @param lsn The LSN up to which the log should be flushed
     */
    public synchronized void flushTo(long lsn)
    {
        assert lsn != 0;
        // LSNs already forced return without touching the buffer.
        if ( lsn < this.firstNonForcedLSN )
            return;
        final long newFirstNonForcedLSN;
        // The buffer is written and the new forced bound taken under the buffer lock, but the
        // force runs outside it under outputFileLock, so appends can go on during the force;
        // records appended meanwhile lie past the new bound and stay unforced.
        synchronized ( this.buffer )
        {
            waitForDiskWrites();
            flushBuffer();
            newFirstNonForcedLSN = this.bufferStartLSN + this.bufferDataEnd;
        }
        try
        {
            synchronized ( this.outputFileLock )
            {
                forceOutputFile();
            }
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
        // Still under this object's lock; readChunk waiters are woken to ship the newly forced
        // bytes.
        this.firstNonForcedLSN = newFirstNonForcedLSN;
        notifyAll();
    }

    /**
     * Flush the entire output buffer to disk and ensure that it is there.
     */
    public void flushAll()
    {
        flushTo(Long.MAX_VALUE);
    }

    /**
     * Flushes the buffer if the specified lsn has not been written to the
     * file yet.
     */
    public void flushIfBuffered(long lsn)
    {
        // Writes without forcing; an lsn below bufferStartLSN + bufferDataEnd is already in the
        // file.
        synchronized ( this.buffer )
        {
            waitForDiskWrites();
            if ( lsn >= this.bufferStartLSN + this.bufferDataEnd )
                flushBuffer();
        }
    }

    /**
     * Syncs the underlying log file to disk.
     */
    public void sync()
    {
        try
        {
            synchronized ( this.outputFileLock )
            {
                // force(true) also writes file metadata and, unlike forceOutputFile, leaves the
                // transaction manager alone.
                this.outputFile.getChannel().force(true);
            }
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
    }

    private RandomAccessFile openFileForLSN(long lsn)
        throws IOException
    {
        // Returns a cached read-only handle, opening and caching one on a miss. Handles are
        // shared, so callers that seek and read hold the readFileCache lock around both. A missing
        // file becomes a FileNotFoundException that names the LSN in hex and carries the original
        // as its cause.
        int fileno = fileNumberOf(lsn);
        RandomAccessFile raf = this.readFileCache.getFile(fileno);
        if ( raf != null )
            return raf;
        String name = fileName(fileno);
        File file = new File(this.directory, name);
        try
        {
            raf = new RandomAccessFile(file, "r");
        }
        catch ( FileNotFoundException e )
        {
            IOException ioe = new FileNotFoundException("No file found for LSN " +
                Long.toHexString(lsn));
            ioe.initCause(e);
            throw ioe;
        }
        this.readFileCache.putFile(fileno, raf);
        return raf;
    }

    private byte[] readRecordAt(long lsn)
        throws IOException
    {
        // Reads a whole record straight from its file, skipping 8 header bytes whenever the
        // position reaches a page boundary. For example, a record at offset 4080 with 4096-byte
        // pages has its length at 4080 to 4083, 12 data bytes up to 4096, and continues at 4104.
        RandomAccessFile file = openFileForLSN(lsn);
        long pos = offsetOf(lsn);
        file.seek(pos);
        int length = file.readInt();
        pos += 4;
        byte[] record = new byte[length];
        for ( int bytes, offset = 0; offset < length; )
        {
            if ( (pos & (this.pageSize - 1)) == 0 )
            {
                pos += 8;
                file.seek(pos);
            }
            long pageEnd = alignUpLSN(pos);
            int copy = Math.min((int)(pageEnd - pos), length - offset);
            bytes = file.read(record, offset, copy);
            if ( bytes < 0 )
                throw new EOFException("Reading " + copy +
                                       " bytes at LSN " + lsn +
                                       " offset " + offset +
                                       " length " + length +
                                       " file position " + pos);
            offset += bytes;
            pos += bytes;
        }
        return record;
    }

    private int readBytes(long lsn, byte[] buf, int off, int len)
        throws IOException
    {
        // Ranges starting at or after bufferStartLSN come from the buffer, which reports len as
        // read and restores its position; earlier ones come from the file. Callers split reads at
        // page boundaries and the buffer starts on one, so a range never straddles the two.
        synchronized ( this.buffer )
        {
            if ( lsn >= this.bufferStartLSN )
            {
                final int oldpos = this.buffer.position();
                this.buffer.position((int)(lsn - this.bufferStartLSN));
                try
                {
                    this.buffer.get(buf, off, len);
                }
                finally
                {
                    this.buffer.position(oldpos);
                }
                return len;
            }
        }
        final long pos = LogFiles.offsetOf(lsn);
        synchronized ( this.readFileCache )
        {
            RandomAccessFile file = openFileForLSN(lsn);
            file.seek(pos);
            return file.read(buf, off, len);
        }
    }

    /**
     * Reads a log record at specified LSN.
     * @param lsn The LSN of the record to retrieve
     * @return The retrieved log record
     */
    public byte[] readLogRecord(long lsn)
    {
        assert lsn != 0;
        try
        {
            byte[] lenbuf = new byte[4];
            // Writers leave at least 4 bytes before a page end, so the length field never crosses
            // one.
            int bytes = readBytes(lsn, lenbuf, 0, 4);
            if ( bytes < 4 )
                throw new EOFException("Reading length of LSN " + lsn +
                        " found " + bytes + " bytes");
            final int length = Page.readInt(lenbuf, 0);
            final byte[] record = new byte[length];
            int offset = 0;
            // pos starts after the length field. A short file read just loops for the rest; -1
            // ends with an EOFException.
            for ( long pos = lsn + 4, pageEnd; offset < length; offset += bytes )
            {
                // skip file page header
                if ( (pos & (this.pageSize - 1)) == 0 )
                    pos += 8;
                pageEnd = alignUpLSN(pos);
                final int copy = Math.min((int)(pageEnd - pos), length - offset);
                bytes = readBytes(pos, record, offset, copy);
                if ( bytes < 0 )
                    throw new EOFException(
                            "Reading " + copy + " bytes at LSN " + lsn +
                            " offset " + offset +
                            " length " + length +
                            " file position " + pos);
                pos += bytes;
            }
            return record;
        }
        catch ( IOException ioe )
        {
            throw new MinetraException(2006, ioe);
        }
    }

    /**
     * Returns the next LSN that will be assigned to a log record.
     * @return The LSN of the next log record
     */
    public long getNextLSN()
    {
        long nextLSN = this.nextLSN;
        // nextLSN stays 0 until prepareOutputBuffer runs during recover; the assert catches
        // earlier calls.
        assert nextLSN != 0;
        return nextLSN;
    }

    public long readCheckpointLSN()
        throws IOException
    {
        // Offset 8, or 0 while the file is shorter than 16 bytes, as after create, which writes
        // only the 8-byte checkpoint LSN. Both accessors lock the file because they share its file
        // pointer with completeCheckpoint.
        synchronized ( this.checkpointFile )
        {
            if ( this.checkpointFile.length() < 16 )
                return 0;
            this.checkpointFile.seek(8L);
            return readLong(this.checkpointFile);
        }
    }

    public void writeCheckpointLSN(long lsn)
        throws IOException
    {
        synchronized ( this.checkpointFile )
        {
            this.checkpointFile.seek(8L);
            writeLong(this.checkpointFile, lsn);
        }
    }

    public void deleteOldLogFiles(long truncateLSN)
    {
        // Deletes files numbered below the smaller of truncateLSN's file and minRetainedFileNo.
        // For example, truncateLSN in file 7 and minRetainedFileNo 5 delete files 0 to 4. A
        // directory that cannot be listed deletes nothing, and failed deletes are ignored.
        int fileno = fileNumberOf(truncateLSN);
        if ( fileno >= this.minRetainedFileNo )
            fileno = this.minRetainedFileNo;
        final File[] files = this.directory.listFiles();
        if ( files == null )
            return;
        for ( File file : files )
        {
            final Matcher matcher =
                LOG_NAME_PATTERN.matcher(file.getName());
            if ( matcher.matches() )
            {
                final int number = Integer.parseInt(matcher.group(1));
                if ( number < fileno )
                    file.delete();
            }
        }
    }

    public long checkpoint()
    {
        // The redo point is the lowest of the minimum prepared LSN, the oldest dirty LSN, each
        // session's index LSN and each plugin's oldest unsaved LSN, with 0 meaning none, and it is
        // capped at the current next LSN. The transaction manager writes the checkpoint record,
        // and completeCheckpoint makes it durable.
        long currentLSN = getNextLSN();

        long systemRedoLSN =
            Math.min(this.server.getTransactionManager().getMinPreparedLSN(),
                    this.server.getBufferPool().getOldestDirtyLSN());
        if ( systemRedoLSN > currentLSN )
            systemRedoLSN = currentLSN;

        for ( ServerSession session : this.sessions )
        {
            long indexUpdateLSN = session.getIndexLsn();
            if ( indexUpdateLSN != 0 && indexUpdateLSN < systemRedoLSN )
                systemRedoLSN = indexUpdateLSN;
        }
        for ( PluginHandle plugin : this.server.getIndexPlugins() )
        {
            long pluginLSN = plugin.getPlugin().getOldestUnsavedLSN();
            if ( pluginLSN != 0 && pluginLSN < systemRedoLSN )
                systemRedoLSN = pluginLSN;
        }

        long checkpointLSN =
            this.server.getTransactionManager().writeCheckpoint(systemRedoLSN);
        completeCheckpoint(checkpointLSN, systemRedoLSN);
        return checkpointLSN;
    }

    public void completeCheckpoint(long checkpointLSN, long systemRedoLSN)
    {
        // Data files are synced and the log is forced through the checkpoint record before offset
        // 0 of the checkpoint file points at it, so recovery never follows it to an unforced
        // record. The buffer pool gets the previous checkpoint LSN, read before checkpointState is
        // replaced. Read handles are closed before old files are deleted, and deletion stops at
        // the lower of the redo point and server.getCurrentLsn.
        try
        {
            this.server.syncDataFiles(false);
            flushTo(checkpointLSN);
            synchronized ( this.checkpointFile )
            {
                this.checkpointFile.seek(0L);
                writeLong(this.checkpointFile, checkpointLSN);
            } 
            this.server.getBufferPool().checkpointCompleted(
                    this.checkpointState.getCheckpointLSN());
            this.checkpointState.set(checkpointLSN, systemRedoLSN);

            this.readFileCache.clear();

            if ( this.server.canDeleteLogs() )
            {
                long globallyOldestUndoLSN = this.server.getCurrentLsn();
                long truncateLSN =
                    Math.min(systemRedoLSN, globallyOldestUndoLSN);
                deleteOldLogFiles(truncateLSN);
            }
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
    }
    
    public CheckpointLSNs getCheckpointState()
    {
        // A copy, so callers cannot change the shared state.
        return this.checkpointState.copy();
    }

    public void addSession(ServerSession session)
    {
        this.sessions.add(session);
    }

    public void removeSession(ServerSession session)
    {
        this.sessions.remove(session);
    }

    public static void create(File dir, int pagesize, long logId)
    {
        try
        {
            // mkdirs' result is ignored; isDirectory decides.
            dir.mkdirs();
            if ( !dir.isDirectory() )
                throw new MinetraException(
                        100,
                        dir.getAbsolutePath() + " is not a directory");
            File idf = new File(dir, "minetra_id.log");
            File cpf = new File(dir, "minetra_checkpoint.log");
            String logfilename0 = fileName(0);
            File lf0 = new File(dir, logfilename0);
            String logfilename1 = fileName(1);
            File lf1 = new File(dir, logfilename1);
            // Each file must be new; an existing one aborts creation, possibly after earlier files
            // were already created.
            if ( !idf.createNewFile() )
                throw new MinetraException(
                        100,
                        "The file " + idf.getAbsolutePath() + " already exists");
            if ( !cpf.createNewFile() )
                throw new MinetraException(
                        100,
                        "The file " + cpf.getAbsolutePath() + " already exists");
            if ( !lf0.createNewFile() )
                throw new MinetraException(
                        100,
                        "The file " + lf0.getAbsolutePath() + " already exists");
            if ( !lf1.createNewFile() )
                throw new MinetraException(
                        100,
                        "The file " + lf1.getAbsolutePath() + " already exists");
            RandomAccessFile idFile = new RandomAccessFile(idf, "rw");
            writeLong(idFile, logId);
            idFile.getChannel().force(true);
            idFile.close();
            // File 0 gets one page: header 8 (the LSN of its only record), length 19, then a
            // version 1 checkpoint record (type 1, 0xff, version 1) with systemRedoLSN 8 and
            // largest transaction id 0. File 1 stays empty, so recovery's advanceFile stops there.
            RandomAccessFile logFile = new RandomAccessFile(lf0, "rw");
            writeLong(logFile, 8L);
            logFile.writeInt(19);
            logFile.writeByte(1);
            logFile.writeByte(-1);
            logFile.writeByte(1);
            writeLong(logFile, 8L);
            writeLong(logFile, 0L);
            logFile.setLength(pagesize); // expand the empty file to a full page
            logFile.getChannel().force(true);
            logFile.close();
            RandomAccessFile checkpointFile =
                new RandomAccessFile(cpf, "rw");
            // Checkpoint LSN 8 means file 0, offset 8: the record written above.
            writeLong(checkpointFile, 8L);
            checkpointFile.getChannel().force(true);
            checkpointFile.close();
        }
        catch ( IOException e )
        {
            throw new MinetraException(2006, e);
        }
    }

    public void setMinRetainedFileNo(int oldest)
    {
        this.minRetainedFileNo = oldest;
    }

    public long firstLSNAfterPage(long lsn)
    {
        // Returns 0 for an LSN past the end of the log; otherwise the first LSN after its page's
        // header, so (2L << 32) + 5000 with 4096-byte pages gives (2L << 32) + 4104.
        final long masterNextLSN = getNextLSN();
        if ( lsn > masterNextLSN )
            return 0L;
        return alignDownLSN(lsn) + 8;
    }

    public long readChunk(long lsn, byte[] record)
    {
        // Fills record with one chunk for a replica (a short length at 0, a start LSN at 2, the
        // page header LSN at 10 and data from 18) and returns the LSN to request next. Length 0
        // marks an empty chunk. Only forced bytes are sent; if none lie past lsn, it waits up to
        // 10 seconds for flushTo or a rotation. record needs room for pageSize + 10 bytes.
        Page.writeShort(record, 0, 0);
        final long last;
        synchronized ( this )
        {
            if ( lsn >= this.firstNonForcedLSN )
            {
                try
                {
                    wait(10 * 1000);
                }
                catch ( InterruptedException e )
                {
                }
            }
            if ( lsn >= this.firstNonForcedLSN )
                return lsn; // nothing to do
            last = this.firstNonForcedLSN; 
        }
        synchronized ( this.buffer )
        {
            // Buffer case: the chunk runs from lsn to the end of forced data or to the page end,
            // whichever comes first, and reaching the page end makes the next LSN skip the
            // following header. For example, with 4096-byte pages, lsn at buffer offset 4200 and
            // last at offset 5000 give length 800 and next LSN lsn + 800.
            if ( lsn >= this.bufferStartLSN )
            {
                final int posInBuf = (int)(lsn - this.bufferStartLSN);
                final int pageStart = alignDown(posInBuf);
                final int pageEnd = pageStart + this.pageSize;
                final int lastInBuf = (int)(last - this.bufferStartLSN);
                final int length;
                final long nextLSN;
                if ( lastInBuf < pageEnd )
                {
                    length = lastInBuf - posInBuf;
                    nextLSN = lsn + length;
                }
                else
                {
                    length = pageEnd - posInBuf;
                    nextLSN = lsn + length + 8;
                }
                assert length > 0 : length;
                final long pageLSN = this.buffer.getLong(pageStart);
                Page.writeShort(record, 0, length);
                Page.writeLong(record, 2, lsn);
                Page.writeLong(record, 10, pageLSN);
                final int oldpos = this.buffer.position();
                if ( oldpos < posInBuf + length )
                    throw new MinetraException(2,
                                             "Reading log records from lsn " +
                                             Long.toHexString(lsn) +
                                             " with length " +
                                             Integer.toHexString(length) +
                                             " beyond current buffer position at " +
                                             Long.toHexString(this.bufferStartLSN) +
                                             " + " + 
                                             Integer.toHexString(oldpos));
                try
                {
                    this.buffer.position(posInBuf);
                    this.buffer.get(record, 18, length);
                }
                finally
                {
                    this.buffer.position(oldpos);
                }
                return nextLSN;
            }
        }
        try
        {
            // File case: the page is read from its start into record at 10, so its header lands at
            // 10 and its data at 18, the same layout as above. Whatever lsn was, the length is the
            // page bytes minus the header and the start LSN is the page start + 8.
            final long pageStart = alignDownLSN(lsn);
            final long pageEnd = pageStart + this.pageSize;
            final int length;
            final long nextLSN;
            if ( last < pageEnd )
            {
                length = (int)(last - pageStart);
                nextLSN = last;
            }
            else
            {
                length = this.pageSize;
                nextLSN = pageEnd + 8;
            }
            final long pos = LogFiles.offsetOf(pageStart);
            final int bytes;
            synchronized ( this.readFileCache )
            {
                final RandomAccessFile raf = openFileForLSN(pageStart);
                raf.seek(pos);
                bytes = raf.read(record, 10, length);
            }
            // Nothing left in this file: the empty chunk's next LSN is the first record position
            // of the next file.
            if ( bytes < 0 )
                return ((long)(fileNumberOf(lsn) + 1) << 32) + 8;
            if ( bytes < length )
                throw new EOFException("Reading " + length + " bytes at lsn " + pageStart);
            Page.writeShort(record, 0, length - 8);
            Page.writeLong(record, 2, pageStart + 8);
            return nextLSN;
        }
        catch ( IOException ioe )
        {
            throw new MinetraException(2006, ioe);
        }
    }

    public boolean applyReplicaData(long pageLSN, long lsn, int length,
                                    byte[] record)
    {
        // Appends one received chunk to the buffer. A chunk for another file makes switchFile move
        // one file ahead, the chunk must then match, and true is returned.
        assert length > 0 : length;
        final int fileno = fileNumberOf(lsn);
        boolean usedNewLogFile = false;
        synchronized ( this.buffer )
        {
            waitForDiskWrites();

            if ( fileno != this.currentFileNo )
            {
                switchFile();

                if ( fileno != this.currentFileNo )
                {
                    throw new MinetraException(2,
                            "Attempt to write log of file " + fileno + " to file "
                                + this.currentFileNo);
                }

                usedNewLogFile = true;
            }
            assert lsn >= this.bufferStartLSN + 8 :
                Long.toHexString(lsn);
            assert lsn <= this.bufferStartLSN + this.buffer.limit() - 4 :
                Long.toHexString(lsn);
            final int posInBuf = (int)(lsn - this.bufferStartLSN);
            final int pageStart = alignDown(posInBuf);
            // The header must not name a record beyond the bytes received, so pageLSN is capped;
            // ReplicatedLogReader's header check then waits for more data.
            long endOfKnownContent = lsn + length;
            if ( pageLSN >= endOfKnownContent )
                pageLSN = endOfKnownContent - 1; // last known content LSN
            this.buffer.putLong(pageStart, pageLSN);
            // Bytes already in the buffer past lsn must equal the chunk's first bytes, and only
            // the rest is appended. For example, 100 buffered bytes and length 300 compare 100 and
            // append 200; an overlap above length means this replica is ahead of the master.
            final int overlap = this.buffer.position() - posInBuf;
            assert overlap >= 0 : overlap;
            if ( overlap > length )
                throw new MinetraException(2,
                        "Replica ahead of master at lsn = "
                            + Long.toHexString(lsn) + " length = "
                            + Integer.toHexString(length) + " bufStart = "
                            + Long.toHexString(this.bufferStartLSN)
                            + " bufPos = "
                            + Integer.toHexString(this.buffer.position()));
            this.buffer.position(posInBuf);
            for ( int i = 0; i < overlap; ++i )
            {
                if ( this.buffer.get() != record[i] )
                    throw new MinetraException(2,
                            "Inconsistent log data at lsn "
                                + Long.toHexString(this.bufferStartLSN
                                                   + this.buffer.position())
                                + ", did you run a regular server on this replica?");
            }
            this.buffer.put(record, overlap, length - overlap);

            // A filled page starts a new one, so the position is never left on a page end.
            if ( this.buffer.position() == pageStart + this.pageSize )
                advancePage(false);

            updateNextLSN();
            // the redo reader waits on the buffer for the received bytes
            this.buffer.notifyAll();
        }
        return usedNewLogFile;
    }

    public long getHighWaterLSN()
    {
        // The lock makes the 64-bit read atomic and pairs it with setHighWaterLSN.
        synchronized ( this.highWaterLock )
        {
            return this.highWaterLSN;
        }
    }

    /**
     * Raises the high water LSN, if it is lower than the specified LSN.
     */
    public void setHighWaterLSN(long lsn)
    {
        synchronized ( this.highWaterLock )
        {
            if ( lsn > this.highWaterLSN )
                this.highWaterLSN = lsn;
        }
    }

    final class ReplicatedLogReader
    {
        /**
         * Start LSN of the record being read, set when its length field is read.
         */
        private long recordLSN;
        /**
         * Next LSN to read; readBounded moves it past page headers.
         */
        private long currentLSN;
        private final byte[] lengthBuf =
            new byte[4];
        /**
         * 0 while running, 1 after markEndOfLog, 2 after terminate or markReaderDone.
         */
        private volatile int state;
        private boolean paused;

        public ReplicatedLogReader(long lsn)
        {
            this.currentLSN = lsn;
        }

        /**
         * Reads bytes from the currentLSN, either from the file or the buffer,
         * depending on the location.  It can only read between 0 and len
         * bytes.  It does not advance currentLSN, except to the start of the
         * next file when -1 is returned, or increment bytes read.
         * The caller must ensure that currentLSN is positioned beyond a page
         * header before calling this method.  The return value may be positive,
         * -1 EOF (from file) or 0 EOF (from buffer).  In the latter case, the
         * caller must determine whether more data may become available in the
         * future, and if so, try again.
         * @param buf A buffer to store the bytes
         * @param off The offset within the buffer to store the bytes
         * @param len The number of bytes to read, one to page size
         * @return Either -1 for EOF from a file or >= 0 for bytes read
         */
        private int readInto(byte[] buf, int off, int len, boolean checkEOF)
            throws IOException
        {
            synchronized ( LogFiles.this.buffer )
            {
                if ( this.currentLSN >= LogFiles.this.bufferStartLSN )
                {
                    // Waits while no byte at currentLSN has arrived or, for a length field, while
                    // the page header still names an earlier record, so no record starts here yet.
                    // Once state is non-zero, the wait ends with 0.
                    while ( this.currentLSN >= LogFiles.this.bufferStartLSN +
                                               LogFiles.this.buffer.position() ||
                            checkEOF &&
                            this.currentLSN >= LogFiles.this.bufferStartLSN &&
                            this.currentLSN > LogFiles.this.buffer.getLong(
                                    LogFiles.this.alignDown((int)(
                                            this.currentLSN -
                                                    LogFiles.this.bufferStartLSN))) )
                    {
                        if ( this.state != 0 )
                            return 0;
                        try
                        {
                            LogFiles.this.buffer.wait();
                        }
                        catch ( InterruptedException ie )
                        {
                        }
                    }
                    if ( this.state == 2 )
                        return 0;
                    // Rechecked because bufferStartLSN may have moved during the wait; the bytes
                    // are then in the file.
                    if ( this.currentLSN >= LogFiles.this.bufferStartLSN )
                    {
                        final int oldpos = LogFiles.this.buffer.position();
                        try
                        {
                            final int newpos = (int)(this.currentLSN -
                                                     LogFiles.this.bufferStartLSN);
                            assert newpos < oldpos;
                            LogFiles.this.buffer.position(newpos);
                            final int copy = Math.min(oldpos - newpos, len);
                            LogFiles.this.buffer.get(buf, off, copy);
                            return copy;
                        }
                        finally
                        {
                            LogFiles.this.buffer.position(oldpos);
                        }
                    }
                }
            }
            int bytes;
            synchronized ( LogFiles.this.readFileCache )
            {
                RandomAccessFile raf =
                    LogFiles.this.openFileForLSN(this.currentLSN);
                // For a length field read from a file, a currentLSN past the page's header LSN
                // means this file holds no more records: currentLSN moves to the next file's first
                // record, and -1 asks the caller to retry there. A page missing from the file
                // counts as header 0.
                if ( checkEOF )
                {
                    final long pageStart =
                        LogFiles.this.alignDownLSN(this.currentLSN);
                    raf.seek(LogFiles.offsetOf(pageStart));
                    long pageLSN;
                    try
                    {
                        pageLSN = readLong(raf);
                    }
                    catch ( EOFException eof )
                    {
                        pageLSN = 0;
                    }
                    if ( this.currentLSN > pageLSN )
                    {
                        this.currentLSN =
                            ((long)(fileNumberOf(this.currentLSN) + 1) << 32) + 8;
                        return -1;
                    }
                }
                raf.seek(LogFiles.offsetOf(this.currentLSN));
                bytes = raf.read(buf, off, len);
            }
            if ( bytes < 0 )
                throw new EOFException("Reading " + len + " bytes at LSN " +
                                       this.currentLSN);
            return bytes;
        }

        private int readBounded(byte[] buf, int off, int len, boolean checkEOF)
            throws IOException
        {
            int bytes;
            do
            {
                // Length fields set recordLSN to their own LSN, and data reads are cut at the page
                // end. After the read, landing exactly on a page boundary skips 8 header bytes;
                // with 4096-byte pages, currentLSN at 4000 and len 200 read at most 96 bytes, and
                // currentLSN becomes 4104.
                if ( checkEOF )
                    this.recordLSN = this.currentLSN;
                else
                {
                    final long pageEnd =
                        LogFiles.this.alignUpLSN(this.currentLSN);
                    final int max = (int)(pageEnd - this.currentLSN);
                    if ( len > max )
                        len = max;
                }
                bytes = readInto(buf, off, len, checkEOF);
            }
            while ( bytes == -1 ); // retry in the next file
            this.currentLSN += bytes;
            if ( (this.currentLSN & (LogFiles.this.pageSize - 1)) == 0 )
                this.currentLSN += 8;
            return bytes;
        }

        public byte[] readRecord()
        {
            try
            {
                waitWhilePaused();
                // recordLSN still holds the previous record's start, the last complete one, used
                // if the log ends here.
                final long lastCompleteLSN = this.recordLSN;
                int bytes = readBounded(this.lengthBuf, 0, 4, true);
                // A short length read means no data: state 0 throws, state 1 hands the log over
                // through markReaderDone and falls through to return null, and state 2 just
                // returns null.
                if ( bytes < 4 )
                {
                    switch ( this.state )
                    {
                    case 0:
                        throw new EOFException("Reading length of LSN " +
                                               Long.toHexString(this.currentLSN) +
                                               " found " + bytes + " bytes");
                    case 1:
                        markReaderDone(lastCompleteLSN); // file management
                    default:
                        return null;
                    }
                }
                final int length = Page.readInt(this.lengthBuf, 0);
                // Lengths outside 1 to 2 * pageSize are treated as corruption.
                if ( length <= 0 || length > 2 * LogFiles.this.pageSize )
                    throw new MinetraException(2,
                            "Log record with LSN " +
                                Long.toHexString(this.recordLSN) +
                                " has length " + length);
                final byte[] record = new byte[length];
                for ( int offset = 0; offset < length; offset += bytes )
                {
                    bytes =
                        readBounded(record, offset, length - offset, false);
                    if ( this.state == 2 )
                        return null;
                    if ( bytes == 0 )
                    { // can only happen if there's no end-of-log marker
                        assert this.state == 1 : this.state;
                        markReaderDone(lastCompleteLSN);
                        return null;
                    }
                }
                // The same page-end skip as in append, so currentLSN lands on the next record's
                // length field.
                long pageEnd = LogFiles.this.alignUpLSN(this.currentLSN);
                long remaining = pageEnd - this.currentLSN;
                if ( remaining < 4 ) // too little for another length field
                    this.currentLSN = pageEnd + 8;
                return record;
            }
            catch ( IOException ioe )
            {
                throw new MinetraException(2006, ioe);
            }
        }
        
        /**
         * Stops reading and prepares the log for writing after the last
         * complete record, in a new log file.
         */
        private void markReaderDone(long lastCompleteLSN)
            throws IOException
        {
            this.state = 2;
            // Locks this, then the buffer, as flushTo does. Setting firstNonForcedLSN to the new
            // file's first LSN sends prepareOutputBuffer into its header-only branch, which cuts
            // the new file to zero length; lastCompleteLSN becomes the high-water mark if it is
            // higher.
            synchronized ( LogFiles.this )
            {
                synchronized ( LogFiles.this.buffer )
                {
                    switchFile();
                    LogFiles.this.firstNonForcedLSN =
                        ((long)LogFiles.this.currentFileNo << 32) + 8;
                    LogFiles.this.prepareOutputBuffer(lastCompleteLSN);
                }
            }
        }

        public long getRecordLSN()
        {
            return this.recordLSN;
        }

        public long getCurrentLSN()
        {
            return this.currentLSN;
        }

        public void wakeWaiters()
        {
            synchronized ( LogFiles.this.buffer )
            {
                LogFiles.this.buffer.notifyAll(); // waiting readers re-check their state
            }
        }

        public void terminate()
        {
            synchronized ( LogFiles.this.buffer )
            {
                this.state = 2;
                LogFiles.this.buffer.notifyAll(); // they can continue and discover termination
            }
        }

        /**
         * Blocks readRecord until resume is called.
         */
        public void pause()
        {
            synchronized ( LogFiles.this.buffer )
            {
                this.paused = true;
            }
        }

        public void resume()
        {
            synchronized ( LogFiles.this.buffer )
            {
                this.paused = false;
                LogFiles.this.buffer.notifyAll();
            }
        }

        private void waitWhilePaused()
        {
            synchronized ( LogFiles.this.buffer )
            {
                // An interrupt restores the flag and returns, so readRecord continues even if
                // still paused; terminate also ends the wait.
                while ( this.paused && this.state != 2 )
                {
                    try
                    {
                        LogFiles.this.buffer.wait();
                    }
                    catch ( InterruptedException ie )
                    {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        public void markEndOfLog()
        {
            synchronized ( LogFiles.this.buffer )
            {
                // From then on, a reader that runs out of data hands the log over instead of
                // waiting.
                this.state = 1;
                LogFiles.this.buffer.notifyAll();
            }
        }
    }

    /**
     * Reads records in order from a start LSN through later files with its own read-only handle,
     * without the buffer. It stops at the first sign of an incomplete log (a length of zero or
     * less, a record LSN past its page's header LSN, a short read, or a next file of length zero),
     * and readRecord then returns null.
     */
    private final class RecoveryLogReader
    {
        private long recordLSN;
        private long nextLSN;
        private int fileNo;
        private RandomAccessFile file;
        /**
         * Header LSN of the page the file pointer is in; a record starting beyond it was not
         * written in that file.
         */
        private long fileEndLSN;

        public RecoveryLogReader(long startLSN)
            throws IOException
        {
            // Reads the header of the start page, then returns to startLSN.
            this.nextLSN = startLSN;
            this.fileNo = fileNumberOf(startLSN);
            final File f = logFile(this.fileNo);
            this.file = new RandomAccessFile(f, "r");
            final long pos = offsetOf(startLSN);
            final long pageStart = alignDownLSN(pos);
            this.file.seek(pageStart);
            this.fileEndLSN = readLong(this.file);
            this.file.seek(pos);
        }

        private boolean advanceFile()
            throws IOException
        {
            // A missing or empty next file ends the log. Otherwise the pointer sits after the next
            // file's first header, and recordLSN becomes its offset 8.
            final int nextFileno = this.fileNo + 1;
            final File nextF = logFile(nextFileno);
            if ( nextF.length() == 0 )
                return false;
            final RandomAccessFile nextFile = new RandomAccessFile(nextF, "r");
            this.fileNo = nextFileno;
            this.file.close();
            this.file = nextFile;
            this.fileEndLSN = readLong(this.file);
            this.recordLSN = ((long)this.fileNo << 32) + 8;
            return true;
        }

        public byte[] readRecord()
            throws IOException
        {
            this.recordLSN = this.nextLSN;
            // A start past the header LSN means no record starts here in this file, so each next
            // file is tried.
            while ( this.recordLSN > this.fileEndLSN )
                if ( !advanceFile() )
                {
                    closeFile();
                    return null;
                }
            final int length = this.file.readInt();
            if ( length <= 0 )
            {
                closeFile();
                return null;
            }
            long lsn = this.recordLSN + 4;
            // A length field ending on a page boundary is followed by the next page's header,
            // which becomes fileEndLSN; no next page ends the log.
            if ( alignDownLSN(lsn) == lsn )
            {
                try
                {
                    this.fileEndLSN = readLong(this.file);
                    lsn += 8;
                }
                catch ( EOFException e )
                {
                    closeFile();
                    return null;
                }
            }
            final byte[] record = new byte[length];
            for ( int bytes, offset = 0; offset < length; offset += bytes )
            {
                // A continuation page whose header is older than this record means the record was
                // not completed.
                if ( this.recordLSN > this.fileEndLSN )
                {
                    closeFile();
                    return null;
                }
                final long pageEnd = alignUpLSN(lsn);
                final int copy = Math.min((int)(pageEnd - lsn), length - offset);
                bytes = this.file.read(record, offset, copy);
                if ( bytes < copy )
                {
                    closeFile();
                    return null;
                }
                lsn += bytes;
                // As in append, fewer than 4 bytes before the page end are skipped along with the
                // next header; a missing next page leaves fileEndLSN 0, so the next check moves
                // on. With 4096-byte pages, a record at 4000 of length 200 reads 92 bytes to 4096,
                // skips the header, and ends at 4212.
                int remaining = (int)(alignUpLSN(lsn) - lsn);
                if ( remaining < 4 )
                {
                    final int skipped = this.file.skipBytes(remaining);
                    if ( skipped < remaining )
                    {
                        closeFile();
                        return null;
                    }
                    lsn += remaining;
                    try
                    {
                        this.fileEndLSN = readLong(this.file);
                    }
                    catch ( EOFException e )
                    {
                        this.fileEndLSN = 0L;
                    }
                    lsn += 8;
                }
            }
            this.nextLSN = lsn;
            return record;
        }

        public long getRecordLSN()
        {
            return this.recordLSN;
        }

        private void closeFile()
            throws IOException
        {
            if ( this.file != null )
            {
                this.file.close();
                this.file = null;
            }
        }

        public void close()
            throws IOException
        {
            closeFile();
        }
    }

    /**
     * Cache of opened log files, indexed by file number.
     */
    private static final class ReadFileCache
    {
        /**
         * Array indexed by fileno - offset, with null slots between opened files. getFile and
         * putFile take no lock of their own; clear is synchronized on the cache, the monitor the
         * read paths hold.
         */
        private RandomAccessFile[] files;
        private int offset;

        public RandomAccessFile getFile(int fileno)
        {
            int index = fileno - this.offset;
            if ( this.files == null || index < 0 || index >= this.files.length )
                return null;
            return this.files[index];
        }

        public void putFile(int fileno, RandomAccessFile raf)
            throws IOException
        {
            if ( this.files == null )
            {
                this.files = new RandomAccessFile[] { raf };
                this.offset = fileno;
            }
            else if ( fileno < this.offset )
            {
                // Growing downward: offset 5 holding files 5 and 6, plus file 3, gives [3, null,
                // 5, 6] with offset 3.
                int extra = this.offset - fileno;
                final int len = this.files.length + extra;
                RandomAccessFile[] newfiles = new RandomAccessFile[len];
                System.arraycopy(this.files, 0, newfiles, extra, this.files.length);
                newfiles[0] = raf;
                this.files = newfiles;
                this.offset = fileno;
            }
            else if ( fileno >= this.offset + this.files.length )
            {
                final int len = fileno - this.offset + 1;
                RandomAccessFile[] newfiles = new RandomAccessFile[len];
                System.arraycopy(this.files, 0, newfiles, 0, this.files.length);
                newfiles[len - 1] = raf;
                this.files = newfiles;
            }
            else
            {
                // Replacing a slot closes the old handle.
                final int index = fileno - this.offset;
                if ( this.files[index] != null )
                    this.files[index].close();
                this.files[index] = raf;
            }
        }

        public synchronized void clear()
            throws IOException
        {
            // Closes every handle and drops the array, so the next putFile starts afresh with
            // offset at its file.
            if ( this.files != null )
            {
                for ( int i = 0; i < this.files.length; ++i )
                    if ( this.files[i] != null )
                        this.files[i].close();
                this.files = null;
            }
        }
    }

    /**
     * Waits for disk writes to be enabled again.
     * Assumes that this.buffer is locked, so this will cause the
     * thread to suspend.
     */
    private void waitForDiskWrites()
    {
        assert Thread.holdsLock(this.buffer);

        boolean interrupted = false;
        // wait releases the buffer lock, so other threads may change buffer state before this
        // returns, and callers read that state afterwards. An interrupt does not end the wait; it
        // is restored once writes resume.
        while ( this.diskWritesSuspended )
        {
            try
            {
                this.buffer.wait();
            }
            catch ( InterruptedException ie )
            {
                interrupted = true;
            }
        }
        if ( interrupted )
            Thread.currentThread().interrupt();
    }

    public void suspendDiskWrites(boolean checkpoint)
    {
        // The writer is told before the flag is set, and on resume the flag is cleared first.
        // While it is set, flushes, rotation (and so append) and replica writes block in
        // waitForDiskWrites.
        if ( this.logWriter != null )
            this.logWriter.suspendDiskWrites(checkpoint);
        synchronized ( this.buffer )
        {
            this.diskWritesSuspended = true;
        }
    }

    public void resumeDiskWrites()
    {
        synchronized ( this.buffer )
        {
            this.diskWritesSuspended = false;
            this.buffer.notifyAll();
        }
        if ( this.logWriter != null )
            this.logWriter.resumeDiskWrites();
    }

    public void setWriterEnabled(boolean value)
    {
        this.logWriter.setEnabled(value);
    }

    public void waitForWriterIdle()
    {
        this.logWriter.setWaitingForIdle(true);
        this.logWriter.setActive(false);
        // Polls every 100 ms; interrupts do not stop the polling.
        while ( !this.logWriter.isIdle() )
        {
            try
            {
                Thread.sleep(100);
            }
            catch ( InterruptedException e )
            {
            }
        }
        this.logWriter.setWaitingForIdle(false);
    }

    public void drainWriter()
    {
        this.logWriter.drain();
    }

    /**
     * Stops the writer and closes the files without a final checkpoint; the next open recovers
     * from the log.
     */
    public void abort()
    {
        try
        {
            stopWriter();
        }
        finally
        {
            try
            {
                closeFiles();
            }
            catch ( IOException e )
            {
                // closing after a failure: nothing more to do
            }
        }
    }

    /**
     * Checkpoint of a replica: the replica writes no log records of its own, so the last
     * checkpoint received from the master is completed (data files synced, checkpoint file
     * updated).
     */
    public void replicaCheckpoint()
    {
        final CheckpointLSNs state = this.checkpointState.copy();
        // A checkpoint LSN of 0 means no checkpoint has been received yet, so nothing is done.
        if ( state.getCheckpointLSN() != 0 )
            completeCheckpoint(state.getCheckpointLSN(), state.getSystemRedoLSN());
    }

    /**
     * Writes a checkpoint, keeping the log files from the given file number on, which replicators
     * still read. A replica writes no record: it completes the master's last checkpoint (0 if none).
     */
    public long writeCheckpoint(int oldestOpenFileNo)
    {
        // Set first, so the deletion inside this very checkpoint keeps those files.
        setMinRetainedFileNo(oldestOpenFileNo);
        if ( this.server.isReplica() )
        {
            replicaCheckpoint();
            return this.checkpointState.copy().getCheckpointLSN();
        }
        return checkpoint();
    }

    /**
     * Frees log space: writes the changed pages to the data files and checkpoints, so that log
     * files before the new redo point can be deleted.
     */
    public void compact()
    {
        // Pages are written first, so the buffer pool's oldest dirty LSN holds the redo point back
        // less.
        this.server.getBufferPool().flushAll();
        checkpoint();
    }

    /**
     * Same as compact, and the current log file is closed so that the next records start a new
     * one.
     */
    public void defragment()
    {
        compact();
        // The rotation follows rotateFileIfNeeded's steps and lock order, without its size and
        // time limits.
        synchronized ( this.buffer )
        {
            waitForDiskWrites();
            switchFile();
            this.lastFileSwitchTime = System.currentTimeMillis();
        }
        // As in rotateFileIfNeeded: the old file was forced by the switch.
        final long newFirstNonForcedLSN =
            ((long)this.currentFileNo << 32) + 8;
        synchronized ( this )
        {
            if ( newFirstNonForcedLSN > this.firstNonForcedLSN )
            {
                this.firstNonForcedLSN = newFirstNonForcedLSN;
                notifyAll();
            }
        }
    }

    /**
     * The end of the log, after all buffered records were forced to disk.
     */
    public long getLastLSN()
    {
        // flushTo gets the next LSN, which lies at or past firstNonForcedLSN unless it is already
        // forced, so every buffered record is forced.
        final long end = getNextLSN();
        if ( end != 0 )
            flushTo(end);
        return end;
    }

    /**
     * Ends a backup of the log: every record up to the end of the log is on disk.
     */
    public void finishBackup()
    {
        getLastLSN();
    }

}
