/*
 * Serves one client socket on its own thread. The client sends a request type byte and its
 * arguments; the receiver runs the request against its session or the federation and answers with
 * a status byte, 0 for success or 1 for a serialized exception, followed by any results. run loops
 * over handleRequest. Each handler reads all of its arguments, calls done() to mark the request
 * consumed, does the work, and calls writeOkStatus before writing results. Result sets larger than
 * 8 entries are kept in per-connection maps under ids the client uses to fetch later batches. An
 * IO error ends the loop and, unless closeForcibly was called, rolls back and terminates the
 * session.
 */
package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexQueryResultIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Receiver thread for MinetraSession-Server connection.
 */
public final class RemoteRequestReceiver implements Runnable
{
    private static final Logger logger = Logger.getLogger(RemoteRequestReceiver.class.getName());

    /** The classes a request may carry: the JDK's, Lucene's queries, the engine's and the API's. */
    private static final ObjectInputFilter REQUEST_CLASSES =
            ObjectInputFilter.Config.createFilter("java.base/*;org.apache.lucene.**;xDB_9_0_1.*;com.minetra.**;!*");

    /** Also the callbacks of a login module, which the client fills in and sends back. */
    private static final ObjectInputFilter REQUEST_FILTER = info -> info.serialClass() != null
            && Callback.class.isAssignableFrom(info.serialClass())
            ? ObjectInputFilter.Status.ALLOWED : REQUEST_CLASSES.checkInput(info);

    private final AbstractFederation server;
    /**
     * Created in the constructor but not started there; start() must be called to run the receive
     * loop.
     */
    private final Thread thread;
    private final ConnectionListener listener;
    private final Socket socket;
    /**
     * Buffered stream for the socket's input; only the receiver thread and getStackTrace read from
     * it.
     */
    private final DataInputStream input;
    /**
     * Buffered stream for the socket's output; nothing reaches the client until flush, which run
     * calls once after each request.
     */
    private final DataOutputStream output;
    /**
     * Taken from server.getServerInfo in the constructor and left there; run joins it on the
     * receiver thread before any request is handled.
     */
    private final AbstractSession session;
    /**
     * Set by done() once every byte of the current request is consumed; run resets it before each
     * request and closes the socket if it stays false, because the position in the input would be
     * unknown.
     */
    private boolean requestRead;
    /**
     * Set by writeOkStatus; once true, part of a success reply is already written, so run can no
     * longer send status 1 with an exception and rethrows instead.
     */
    private boolean responseStarted;

    // Iterators whose results did not fit into the first batch of 8 are kept by id,
    // so that the client can fetch the following batches with later requests.

    // iterators over btree values
    private final Map<Integer, IdIterator> openIterators = new HashMap<Integer, IdIterator>();
    /**
     * Pre-incremented before use, so the first kept iterator gets id 1 and the id 0 sent to the
     * client means nothing was kept; reset to 0 by clearIterators.
     */
    private int nextIteratorId;
    // iterators over found values, together with whether scores are requested
    private final Map<Integer, Pair<IndexResult, Boolean>> openResultIterators = new HashMap<Integer, Pair<IndexResult, Boolean>>();
    /**
     * Works like nextIteratorId, but for the result iterators kept by writeValuesBatch.
     */
    private int nextResultIteratorId;
    // iterators over keys found by the external index plugins
    private final Map<Integer, Iterator<List<?>>> openKeyIterators = new HashMap<Integer, Iterator<List<?>>>();
    /**
     * Works like nextIteratorId, but for the key iterators kept by writeKeysBatch.
     */
    private int nextKeyIteratorId;

    // set when the connection was closed forcibly; suppresses the rollback on the resulting IO error
    private volatile boolean shuttingDown;
    // set when a shutdown request was handled; ends the receive loop
    private boolean stopped;

    /**
     * Creates new receiver for a client connection
     * @param server
     * @param listener the listener that manages this receiver
     * @param socket connection to client
     */
    public RemoteRequestReceiver(AbstractFederation server, ConnectionListener listener, Socket socket) throws IOException
    {
        this.server = server;
        // The thread name includes the socket's string form, which usually shows the client
        // address.
        this.thread = server.newThread(this, "request handler " + socket);
        this.listener = listener;
        this.socket = socket;

        // Both streams are opened here, so a failure to get the socket's streams makes the
        // constructor throw before a session is taken.
        this.output = openOutput(socket);
        this.input = openInput(socket);

        // The session registers this receiver for stack trace requests and is then left here; run
        // joins it on the receiver thread, so the session is only bound to the thread that serves
        // the requests.
        session = server.getServerInfo();
        session.setStackTraceReceiver(this);
        session.leave();
    }

    public void start()
    {
        thread.start();
    }

    // Closes the socket; interrupts the receiver thread if closing fails.
    private void closeSocket()
    {
        // Closing the socket makes a read blocked on it in the receiver thread fail with an
        // IOException, which ends run; if close itself fails, interrupting the thread is the
        // fallback.
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            thread.interrupt();
        }
    }

    private Object readObject() throws IOException
    {
        // The int length prefix written by writeObject is read first, then the whole payload, so
        // the input stays aligned with the next request even when deserialization fails. A
        // negative length makes new byte[] throw NegativeArraySizeException.
        int size = input.readInt();
        byte[] data = new byte[size];
        input.readFully(data);

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        // The filter is checked for each class met while reading the object graph; a rejected
        // class makes readObject throw an InvalidClassException, which is an IOException.
        ois.setObjectInputFilter(REQUEST_FILTER);
        try
        {
            return ois.readObject();
        }
        catch (ClassNotFoundException cnfe)
        {
            // The ClassNotFoundException is wrapped so that callers only see IOException; in
            // handleRequest any IOException reaches run's outer catch and ends the connection.
            IOException ioe = new IOException();
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    /** The socket's output stream, buffered to the socket's send buffer size. */
    static DataOutputStream openOutput(Socket socket) throws IOException
    {
        // The buffer matches the socket's send buffer size, so a flush typically fills one send
        // buffer.
        OutputStream out = socket.getOutputStream();
        try {
            // getSendBufferSize can throw SocketException, for example on a socket that is already
            // closed; the catch then falls back to the default size.
            int size = socket.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException se) {
            // use the default buffer size
            out = new BufferedOutputStream(out);
        }
        // DataOutputStream supplies the writeInt, writeLong and writeUTF calls that make up the
        // reply format.
        return new DataOutputStream(out);
    }

    /** The socket's input stream, buffered to the socket's receive buffer size. */
    static DataInputStream openInput(Socket socket) throws IOException
    {
        InputStream in = socket.getInputStream();
        try {
            // Mirrors openOutput, using the receive buffer size for the read buffer.
            int size = socket.getReceiveBufferSize();
            in = new BufferedInputStream(in, size);
        } catch (SocketException se) {
            // use the default buffer size
            in = new BufferedInputStream(in);
        }
        return new DataInputStream(in);
    }

    private void writeObject(Object object) throws IOException
    {
        // Writes to this receiver's own output; the static overload lets other code frame objects
        // the same way.
        writeObject(output, object);
    }

    /** Writes the object as an int length followed by its serialized form. */
    static void writeObject(DataOutputStream output, Object object) throws IOException
    {
        // The object is serialized into memory first so its length is known before any byte goes
        // out; an object that serializes to 120 bytes is sent as the int 120 followed by those 120
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        // Closing the ObjectOutputStream flushes its buffered block data into bos; without it
        // bos.size() could be too small.
        oos.close();
        output.writeInt(bos.size());
        bos.writeTo(output);
    }

    public void run()
    {
        try
        {
            logger.log(Level.FINE, "Starting receiver thread for socket {0}", socket);
            // Binds the session to the receiver thread before any request touches it.
            session.join();

            // stopped is only set by the shutdown request (type 54), so the loop otherwise ends
            // only through an exception, usually the IOException from a closed socket.
            while (!stopped)
            {
                try
                {
                    requestRead = false; // error handler checks if the request was read completely
                    responseStarted = false; // error handler can only write an exception if the response has not been started
                    handleRequest();
                }
                catch (RuntimeException rte)
                {
                    // Status 0 and part of a reply are already out, so an exception can no longer
                    // be framed for the client; rethrowing ends the loop, and the finally block
                    // closes the socket.
                    if (responseStarted)
                    {
                        throw rte;
                    }
                    // Status 1 tells the client that a serialized exception follows instead of a
                    // result; if the exception cannot be serialized, writeObject throws an
                    // IOException and the connection ends.
                    output.writeByte(1);
                    writeObject(rte); // send exception to caller
                }
                // One flush per request sends the whole reply at once, including an exception
                // reply.
                output.flush();
                if (!requestRead)
                { // the request was not read completely, so the stream is out of sync
                    // After the socket is closed, the next readUnsignedByte in handleRequest fails
                    // with an IOException, which leads to the rollback in the catch below.
                    closeSocket();
                }
            }
        }
        catch (IOException e)
        {
            // closeForcibly sets shuttingDown before closing the socket, so a forced close skips
            // the rollback and termination; any other IO error rolls back an open transaction.
            if(!shuttingDown)
            {
                try
                {
                    // rollback is only tried on an open session, but terminate always runs, so the
                    // session is ended either way.
                    if (session.isOpen())
                    {
                        session.rollback();
                    }
                    session.terminate();
                }
                catch (RuntimeException rte)
                {
                    // The failure is logged before it is rethrown, and the finally block below
                    // still closes the socket and unregisters the receiver.
                    logger.log(Level.SEVERE, "RuntimeException in receiver rollback", rte);
                    throw rte;
                }
                catch (Error err)
                {
                    logger.log(Level.SEVERE, "Error in receiver rollback", err);
                    throw err;
                }
            }
        }
        catch (RuntimeException rte)
        {
            // A runtime exception outside the IO path, such as one rethrown after a response had
            // started, is logged here and rethrown; the thread then ends.
            logger.log(Level.SEVERE, "RuntimeException in receiver", rte);
            throw rte;
        }
        catch (Error err)
        {
            logger.log(Level.SEVERE, "Error in receiver", err);
            throw err;
        }
        finally
        {
            // Cleanup runs for every way out of the loop. Catching Throwable keeps a cleanup
            // failure from replacing an exception already on its way out.
            try
            {
                logger.log(Level.FINE, "Ending receiver thread for socket {0}", socket);
                // The socket may already be closed at this point; closing it again has no effect.
                closeSocket();
                // Removes this receiver from the server's bookkeeping, so it is no longer found by
                // address or listed among the connections.
                server.removeReceiver(this);
            }
            catch (Throwable t)
            {
                logger.log(Level.WARNING, "Exception in receiver cleanup", t);
            }

        }
    }

    /**
     * Gets the address of the connected client.
     * @return the address of the connected client
     */
    public SocketAddress getRemoteAddress()
    {
        // Also the key under which the server finds this receiver for requests 49, 55 and 96,
        // which carry a serialized SocketAddress.
        return socket.getRemoteSocketAddress();
    }

    /**
     * Whether the calling thread is the thread of this receiver.
     */
    public boolean isCurrentThread()
    {
        // Compares with the thread created in the constructor, so the answer is false before
        // start() as well.
        return thread == Thread.currentThread();
    }

    /**
     * Interrupts the session of this receiver and closes the socket.
     */
    public void abort()
    {
        // The session is interrupted first so that work running in it can stop; closing the socket
        // then makes the receiver thread's next read fail and end run.
        session.interrupt();
        closeSocket();
    }

    /**
     * Passes an interrupt on to the session used by this receiver.
     */
    public void resetSession()
    {
        // Unlike abort, this only informs the session and leaves the connection open.
        session.onInterrupt();
    }

    /**
     * Gets the call stack of this receiver thread.
     */
    public StackTraceElement[] getStackTrace()
    {
        // Writes byte 2 straight to the output, bypassing writeOkStatus so responseStarted is left
        // unchanged. The byte differs from the status bytes 0 and 1, and the client answers with a
        // serialized StackTraceElement array. Any failure, including an IO error or a reply of
        // another type, returns null.
        try
        {
            output.writeByte(2);
            output.flush();
            Object stackTrace = readObject();
            return (StackTraceElement[]) stackTrace;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Terminates the connection.
     */
    public void terminate()
    {
        // After a shutdown request the loop ends by itself, so only the server's bookkeeping needs
        // updating; otherwise closing the socket ends the loop through an IOException, and run's
        // finally block unregisters the receiver.
        if (stopped)
        {
            server.removeReceiver(this);
        }
        else
        {
            closeSocket();
        }
    }

    /**
     * Closes client connection without rolling back any active transaction.
     */
    public void closeForcibly()
    {
        // The flag is volatile because another thread sets it, and it is set before the socket is
        // closed so that the receiver thread sees it when its read fails.
        shuttingDown = true;
        closeSocket();
    }

    private Segment readSegment() throws IOException
    {
        // The first byte selects how the segment is given: 0 names an existing segment by page id;
        // 1 and 2 create one from a database page and an id. readSegment calls done() itself, so a
        // handler must read all its other arguments before calling it.
        int type = input.readUnsignedByte();
        switch (type)
        {
            case 0:
                long pageid = input.readLong();
                done();
                return session.getSegmentRef(pageid);
            case 1: case 2:
                long dbPage = input.readLong();
                // If this lookup throws, the id string is still unread; requestRead stays false,
                // and run sends the exception and then closes the socket.
                Database dbRef = session.getDatabaseAt(dbPage);
                String id = input.readUTF();
                done();
                // Type 2 asks createSegment to use its default; type 1 passes false.
                boolean useDefault = type == 2;
                return session.createSegment(dbRef, id, useDefault);
            default:
                // An unknown type is reported as an IOException, which ends the connection,
                // because the length of the remaining arguments is unknown.
                throw new IOException("Unknown remote segment type " + type);
        }
    }

    private void done()
    { // to simplify determining if the request was read completely for exception errors
        // The assertion checks that done() runs only once per request; a second call means a
        // handler marked the request consumed twice, for example after readSegment already did.
        assert !requestRead;
        requestRead = true;
    }

    private void writeOkStatus() throws IOException
    {
        // From here on an exception can no longer be reported in band, which is why handlers
        // compute their results before calling this method.
        responseStarted = true;
        output.writeByte(0); // first write success byte so client knows success or not
    }

    private void handleRequest() throws IOException
    {
        // The request type is read as an unsigned byte, 0 to 255. Each case reads its own
        // arguments, so an unknown type leaves the stream position unknown, and the default case
        // throws before done().
        final int type = input.readUnsignedByte();
        switch (type)
        {
            case 0:
            {
                // Handshake: the version is read and marked consumed before it is checked, so a
                // wrong version is answered with MinetraException 100 and the socket stays open.
                int version = input.readInt();
                done();
                if (version != 1)
                {
                    throw new MinetraException(100, "Unexpected protocol version " + version);
                }
                // A successful handshake resets the session and replies with its read-only mode.
                session.resetSession();
                boolean readonly = session.getReadOnlyMode();
                writeOkStatus();
                output.writeBoolean(readonly);
                break;
            }
            case 1:
            {
                // Replies with the page size, which is the number of raw bytes that request 14
                // sends and that requests 11 and 12 return for a page.
                done();
                int pagesize = session.getPageSize();
                writeOkStatus();
                output.writeInt(pagesize);
                break;
            }
            case 2:
            {
                done();
                // Starts a transaction and replies with the session's open page id, which the
                // client receives as the transaction id.
                session.begin();
                long transId = session.getOpenPageId();
                writeOkStatus();
                output.writeLong(transId);
                break;
            }
            case 3:
            {
                boolean downgradelocks = input.readBoolean();
                int commitOption = input.readInt();
                done();
                // Checkpoints with the given lock downgrade flag and commit option and replies
                // with the open page id that holds afterwards.
                session.checkpoint(downgradelocks, commitOption);
                long transId = session.getOpenPageId();
                writeOkStatus();
                output.writeLong(transId);
                break;
            }
            case 4:
            {
                int commitOption = input.readInt();
                done();
                // Commit ends the transaction, so all kept iterators are dropped and their ids
                // reset; a later fetch with an old id fails with error 111.
                session.commit(commitOption);
                clearIterators();
                writeOkStatus();
                break;
            }
            case 5:
            { //cleanup iterators
                done();
                // Rollback drops the kept iterators just like commit.
                session.rollback();
                clearIterators();
                writeOkStatus();
                break;
            }
            case 6:
            {
                // 'prechecked' is only used in case 'authSession' is true
                boolean authSession = input.readBoolean();
                boolean prechecked = input.readBoolean();
                String username = input.readUTF();
                String password = input.readUTF();
                // Optional strings use a presence flag: true is followed by the UTF string, and
                // false yields null without reading more.
                String databaseName = input.readBoolean() ? input.readUTF() : null;
                done();
                // A session login connects the session itself and uses prechecked; otherwise the
                // credentials only set a server security property.
                if (authSession)
                {
                    session.doConnect(username, password, databaseName, prechecked);
                }
                else
                {
                    assert !prechecked;
                    server.setSecurityProperty(username, password, databaseName);
                }
                writeOkStatus();
                if (authSession)
                {
                    // The login reply sends the database page and the user id, followed by a group
                    // list only for a non-zero user id; user 5 in groups 2 and 7 is sent as the
                    // long, then 5, 2, 2, 7.
                    output.writeLong(session.getDbPage());
                    int userId = session.getUserId();
                    output.writeInt(userId);
                    if (userId != 0)
                    {
                        int[] groupIds = session.getGroupIds();
                        output.writeInt(groupIds.length);
                        for (int i = 0; i < groupIds.length; ++i)
                        {
                            output.writeInt(groupIds[i]);
                        }
                    }
                }
                break;
            }
            case 7:
            {
                boolean temporaryPage = input.readBoolean();
                long ownerId = input.readLong();
                done();
                // Allocates a page id for the given owner, possibly temporary, and replies with
                // it.
                long pageid = session.allocatePageId(ownerId, temporaryPage);
                writeOkStatus();
                output.writeLong(pageid);
                break;
            }
            case 8:
            {
                boolean temporaryPage = input.readBoolean();
                // The temporary flag must come before the segment descriptor, because readSegment
                // ends the request with done().
                Segment segment = readSegment();
                long pageid = session.allocateSegmentPageId(segment, temporaryPage);
                writeOkStatus();
                output.writeLong(pageid);
                break;
            }
            case 9:
            {
                long pageid = input.readLong();
                done();
                session.releasePageById(pageid);
                writeOkStatus();
                break;
            }
            case 10:
            {
                long pageid = input.readLong();
                done();
                // Resolves the segment that holds the page and replies with the page id of its
                // database.
                Segment segRef = session.getSegmentRef(pageid);
                Database dbRef = segRef.getDatabase();
                long dbPage = dbRef.getPageId();
                writeOkStatus();
                output.writeLong(dbPage);
                break;
            }
            case 11:
            {
                long pageid = input.readLong();
                int lockType = input.readInt();
                done();
                Page page = session.getPage(pageid);
                // The raw page bytes go out without a length prefix, so the client must already
                // know how long they are.
                byte[] data = page.getData(lockType);
                writeOkStatus();
                output.write(data);
                break;
            }
            case 12:
            {
                long pageid = input.readLong();
                int lockType = input.readInt();
                long receivedLSN = input.readLong();
                done();
                Page page = session.getPage(pageid);
                byte[] data = page.getData(lockType);
                // The LSN stored in the page data is compared with the client's; equal values mean
                // the client's copy is current, and only then are the page bytes left out of the
                // reply.
                long requiredLSN = Page.getPageLsn(data);
                boolean uptodate = receivedLSN == requiredLSN;
                writeOkStatus();
                output.writeBoolean(uptodate);
                if (!uptodate)
                {
                    output.write(data);
                }
                break;
            }
            case 13:
            {
                long ownerId = input.readLong();
                int lockType = input.readInt();
                done();
                // Replies whether the session holds the page of this owner with the given lock
                // type.
                boolean add = session.hasPage(ownerId, lockType);
                writeOkStatus();
                output.writeBoolean(add);
                break;
            }
            case 14:
            {
                long pageid = input.readLong();
                boolean updated = input.readBoolean();
                // The client always sends a whole page after the header. Until reading into the
                // page buffer starts, any failure leaves those bytes unread, and the finally block
                // drains them.
                boolean startedReading = false;
                try
                {
                    // updated selects an existing page; otherwise the page is created under that
                    // id.
                    Page page = updated ? session.getPage(pageid) : session.createPage(pageid);
                    byte[] data = page.getDataForUpdate(false);
                    startedReading = true;
                    // The client's bytes are read directly into the page's update buffer, so the
                    // transfer is as long as that buffer.
                    input.readFully(data);
                    done();
                    // The page is unlocked only after the whole buffer is filled, so the page is
                    // not released half written.
                    page.unlock();
                }
                finally
                {
                    if (!startedReading)
                    {
                        int pageSize = server.getPageSize();
                        // Drains exactly server.getPageSize() bytes, so after a failed lookup the
                        // input is positioned at the next request and run can report the exception
                        // without closing the socket.
                        for (int i = 0; i < pageSize; ++i)
                        {
                            input.readByte();
                        }
                        done(); // the page data of the request has been consumed
                    }
                }
                writeOkStatus();
                break;
            }
            case 15:
            {
                boolean mode = input.readBoolean();
                done();
                session.setReadOnlyMode(mode);
                // Replies with the mode actually in effect, which may differ from the requested
                // one.
                boolean actual = session.getReadOnlyMode();
                writeOkStatus();
                output.writeBoolean(actual);
                break;
            }
            case 16:
            {
                long dbpage = input.readLong();
                done();
                final Database dbref = session.getDatabaseAt(dbpage);
                // The ids are collected before writeOkStatus, so an exception during the lookup
                // can still be sent as status 1.
                ArrayList<String> segments = new ArrayList<String>();
                for (Segment seg : dbref.getSegments())
                {
                    segments.add(seg.getId());
                }
                int num = segments.size();
                writeOkStatus();
                output.writeInt(num);
                for (int i = 0; i < num; ++i)
                {
                    output.writeUTF(segments.get(i));
                }
                break;
            }
            case 17:
            {
                long dbpage = input.readLong();
                String id = input.readUTF();
                String path = input.readBoolean() ? input.readUTF() : null;
                long maxSize = input.readLong();
                done();
                Database dbref = session.getDatabaseAt(dbpage);
                // Creates a segment with the given id in the database at that page, with an
                // optional path and a maximum size.
                session.createNamedSegment(dbref, id, path, maxSize);
                writeOkStatus();
                break;
            }
            case 18:
            {
                done();
                // Replies with the session's current wait option; request 19 sets it.
                int wait = session.getWaitOption();
                writeOkStatus();
                output.writeInt(wait);
                break;
            }
            case 19:
            {
                int wait = input.readInt();
                done();
                session.setWaitOption(wait);
                writeOkStatus();
                break;
            }
            case 20:
            {
                String databaseName = input.readUTF();
                String dbaPassword = input.readUTF();
                String path = input.readBoolean() ? input.readUTF() : null;
                long maxSize = input.readLong();
                done();
                // The database is created through the federation, not the session, and the reply
                // carries its db page for later requests.
                Database dbref = session.getFederation().createDatabase(databaseName, dbaPassword, path, maxSize);
                long dbpage = dbref.getDbPage();
                writeOkStatus();
                output.writeLong(dbpage);
                break;
            }
            case 21:
            {
                String databaseName = input.readUTF();
                done();
                session.getFederation().deleteDatabase(databaseName);
                writeOkStatus();
                break;
            }
            case 22:
            {
                done();
                ArrayList<String> names = new ArrayList<String>();
                // The names are copied into a list before writeOkStatus so the count written
                // equals the number of names sent.
                for (String name : server.getDatabaseNames())
                {
                    names.add(name);
                }
                int num = names.size();
                writeOkStatus();
                output.writeInt(num);
                for (int i = 0; i < num; ++i)
                {
                    output.writeUTF(names.get(i));
                }
                break;
            }
            case 23:
            {
                done();
                String key = server.getLicenseKey();
                writeOkStatus();
                // The presence flag lets the reply tell a missing license key, null, apart from
                // any string.
                output.writeBoolean(key != null);
                if (key != null)
                {
                    output.writeUTF(key);
                }
                break;
            }
            case 24:
            {
                String name = input.readUTF();
                done();
                boolean result = session.getFederation().hasDatabase(name);
                writeOkStatus();
                output.writeBoolean(result);
                break;
            }
            case 25:
            {
                String newPassword = input.readUTF();
                done();
                session.getFederation().setSuperUserPassword(newPassword);
                writeOkStatus();
                break;
            }
            case 26:
            {
                String key = input.readUTF();
                done();
                session.getFederation().setLicenseKey(key);
                writeOkStatus();
                break;
            }
            case 27:
            {
                String name = input.readUTF();
                done();
                Database dbref = session.getFederation().openDatabase(name);
                long dbpage = dbref.getDbPage();
                writeOkStatus();
                output.writeLong(dbpage);
                break;
            }
            case 28:
            {
                long pageid = input.readLong();
                boolean path = input.readBoolean();
                done();
                FileBase file = session.getSegmentInfo(pageid);
                // path selects the full path name; otherwise only the file name is sent, and a
                // null name is sent as a false flag.
                String name = path ? file.getPathName() : file.getFileName();
                writeOkStatus();
                output.writeBoolean(name != null);
                if (name != null)
                {
                    output.writeUTF(name);
                }
                break;
            }
            case 29:
            {
                long pageid = input.readLong();
                done();
                FileBase file = session.getSegmentInfo(pageid);
                long maxSize = file.getMaxFileSize();
                writeOkStatus();
                output.writeLong(maxSize);
                break;
            }
            case 30:
            {
                long pageid = input.readLong();
                long maxSize = input.readLong();
                done();
                FileBase file = session.getSegmentInfo(pageid);
                // Sets the maximum size of the file holding the given page.
                file.setMaxFileSize(maxSize);
                writeOkStatus();
                break;
            }
            case 31:
            {
                // The optional path and the size are read before readSegment, which ends the
                // request.
                String path = input.readBoolean() ? input.readUTF() : null;
                long maxSize = input.readLong();
                Segment segment = readSegment();
                FileBase file = segment.addFile(path, maxSize);
                // Replies with getLength() of the new file; requests 32 and 33 report files the
                // same way.
                long pageid = file.getLength();
                writeOkStatus();
                output.writeLong(pageid);
                break;
            }
            case 32:
            {
                Segment segment = readSegment();
                FileBase file = segment.getDefaultFile();
                long pageid = file.getLength();
                writeOkStatus();
                output.writeLong(pageid);
                break;
            }
            case 33:
            {
                Segment segment = readSegment();
                ArrayList<Long> files = new ArrayList<Long>();
                for (FileBase file : segment.getFiles())
                {
                    // Each file is reported by its getLength() value, collected before the status
                    // byte is written.
                    long id = file.getLength();
                    files.add(id);
                }
                int num = files.size();
                writeOkStatus();
                output.writeInt(num);
                for (int i = 0; i < num; ++i)
                {
                    output.writeLong(files.get(i));
                }
                break;
            }
            case 34:
            {
                Segment segment = readSegment();
                // Deletes the segment that readSegment resolved or created.
                segment.delete();
                writeOkStatus();
                break;
            }
            case 35:
            {
                Segment segment = readSegment();
                String id = segment.getId();
                writeOkStatus();
                output.writeUTF(id);
                break;
            }
            case 36:
            {
                long pageid = input.readLong();
                done();
                FileBase file = session.getSegmentInfo(pageid);
                long curSize = file.getCurrentFileSize();
                writeOkStatus();
                output.writeLong(curSize);
                break;
            }
            case 37:
            {
                done();
                // Replies with the federation's keep-log-files setting; request 38 sets it.
                boolean keepLogFiles = session.getFederation().getKeepLogFiles();
                writeOkStatus();
                output.writeBoolean(keepLogFiles);
                break;
            }
            case 38:
            {
                boolean keepLogFiles = input.readBoolean();
                done();
                session.getFederation().setKeepLogFiles(keepLogFiles);
                writeOkStatus();
                break;
            }
            case 39:
            {
                done();
                // Hands out a connection id; requests 40 and 140 use such an id to find a second
                // socket from the same client through the listener.
                int id = listener.nextConnectionId();
                writeOkStatus();
                output.writeInt(id);
                break;
            }
            case 40:
            {
                int id = input.readInt();
                int options = input.readInt();
                String[] segmentIds;
                int segments = input.readInt();
                // A count of 0 or less sends no ids and passes null to backup.
                if (segments > 0)
                {
                    segmentIds = new String[segments];
                    for (int i = 0; i < segmentIds.length; i++)
                    {
                        segmentIds[i] = input.readUTF();
                    }
                }
                else
                {
                    segmentIds = null;
                }
                done();
                // The backup is streamed over the other connection, not this one.
                Socket backupSocket = listener.getSocket(id);
                try
                {
                    // A socket that was not created from a channel returns null here, and its
                    // output stream is then wrapped in a channel.
                    WritableByteChannel channel = backupSocket.getChannel();
                    if (channel == null)
                    {
                        OutputStream stream = backupSocket.getOutputStream();
                        channel = Channels.newChannel(stream);
                    }
                    session.getFederation().backup(channel, options, segmentIds);
                }
                finally
                {
                    // The backup socket is closed whether the backup succeeds or fails; this
                    // connection gets its status byte only after the backup ends.
                    backupSocket.close();
                }
                writeOkStatus();
                break;
            }
            case 41:
            {
                // Here the transaction id lengths are unsigned bytes, 0 to 255, unlike readXid,
                // which reads int lengths.
                int gtridLen = input.readUnsignedByte();
                byte[] gtrid = new byte[gtridLen];
                input.readFully(gtrid);
                int bqualLen = input.readUnsignedByte();
                byte[] bqual = new byte[bqualLen];
                input.readFully(bqual);
                int formatId = input.readInt();

                done();

                XaTransactionId xid = new XaTransactionId(gtrid, bqual, formatId);
                // The status returned by the session's prepare is sent as an int after the success
                // byte.
                int status = session.prepare(xid);
                writeOkStatus();
                output.writeInt(status);
                break;
            }
            case 42:
            {
                done();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The text is collected in memory as UTF-8, so its byte length can be sent before
                // it.
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8"))
                {
                    @Override
                    public void println()
                    { // Unix-style newlines
                        // println is overridden so every line ends in a single '\n' whatever the
                        // platform's line separator is.
                        print('\n');
                    }
                };
                server.printSessionInformation(pw);
                pw.flush();
                writeOkStatus();
                // Sent as an int byte count followed by the UTF-8 bytes, the same framing that
                // writeObject uses.
                output.writeInt(bos.size());
                bos.writeTo(output);
                break;
            }
            case 43:
            {
                done();
                final String version = server.getStoreName();
                writeOkStatus();
                output.writeUTF(version);
                break;
            }
            case 44:
            {
                done();
                // Replies whether the server uses Java authentication, which is what request 45
                // relies on.
                final boolean enabled = server.usesJavaAuthentication();
                writeOkStatus();
                output.writeBoolean(enabled);
                break;
            }
            case 45:
            {
                String databaseName = input.readBoolean() ? input.readUTF() : null;
                done();
                // During authenticateUser the JaasCallbackHandler may exchange callbacks with the
                // client in the middle of this request; each exchange writes a status byte and
                // false, and resets responseStarted.
                String userName = session.authenticateUser(databaseName, new JaasCallbackHandler());
                writeOkStatus();
                // true marks the end of the callback exchange: the login result follows, in the
                // same layout as the session login of request 6 plus the user name.
                output.writeBoolean(true);
                output.writeUTF(userName);
                output.writeLong(session.getDbPage());
                int userId = session.getUserId();
                output.writeInt(userId);
                if (userId != 0)
                {
                    int[] groupIds = session.getGroupIds();
                    output.writeInt(groupIds.length);
                    for (int i = 0; i < groupIds.length; ++i)
                    {
                        output.writeInt(groupIds[i]);
                    }
                }
                break;
            }
            case 46:
            {
                Segment segment = readSegment();
                // Replies with the free space of the segment.
                long freeSpace = segment.getFreeSpace();
                writeOkStatus();
                output.writeLong(freeSpace);
                break;
            }
            case 47:
            {
                boolean objectLevel = input.readBoolean();
                done();
                session.setEventLogging(objectLevel);
                writeOkStatus();
                break;
            }
            case 48:
            {
                long dbpage = input.readLong();
                String id = input.readUTF();
                String path = input.readBoolean() ? input.readUTF() : null;
                long maxSize = input.readLong();
                done();
                final Database dbref = session.getDatabaseAt(dbpage);
                session.openNamedSegment(dbref, id, path, maxSize);
                writeOkStatus();
                break;
            }
            case 49:
            {
                // The address arrives as a serialized object and passes through the request
                // filter.
                SocketAddress address = (SocketAddress) readObject();
                done();
                // Replies whether the server closed a connection from that address.
                boolean result = server.closeRemoteConnection(address);
                writeOkStatus();
                output.writeBoolean(result);
                break;
            }
            case 50:
            {
                done();
                int numFiles = server.getMaxOpenDataFiles();
                writeOkStatus();
                output.writeInt(numFiles);
                break;
            }
            case 51:
            {
                int numFiles = input.readInt();
                done();
                server.setMaxOpenDataFiles(numFiles);
                writeOkStatus();
                break;
            }
            case 52:
            {
                boolean register = input.readBoolean();
                String id = input.readUTF();
                done();
                if (register)
                {
                    session.getFederation().registerReplicator(id);
                } else
                {
                    session.getFederation().unregisterReplicator(id);
                }
                writeOkStatus();
                break;
            }
            case 53:
            {
                done();
                Iterator<String> replicators = session.getFederation().getReplicators();
                writeOkStatus();
                // The list is streamed as true plus an id for each replicator and ends with false,
                // so no count is needed in advance.
                while (true)
                {
                    boolean next = replicators.hasNext();
                    output.writeBoolean(next);
                    if (!next)
                    {
                        break;
                    }
                    output.writeUTF(replicators.next());
                }
                break;
            }
            case 54:
            {
                int n = input.readInt();
                String[] replicatorIds = new String[n];
                for (int i = 0; i < n; i++)
                {
                    replicatorIds[i] = input.readUTF();
                }

                done();
                // stopped is set before shutdown is called, so the loop ends after this request
                // even if shutdown throws and an exception is sent instead.
                stopped = true;
                session.getFederation().shutdown(replicatorIds);
                writeOkStatus();
                break;
            }
            case 55:
            {
                SocketAddress address = (SocketAddress) readObject();
                done();
                // Suspends the remote connection from that address.
                server.suspendRemoteConnection(address);
                writeOkStatus();
                break;
            }
            case 56:
            {
                done();
                // Aborts the session's state without closing the connection.
                session.abortSessionState();
                writeOkStatus();
                break;
            }
            case 57:
            {
                done();
                Iterator<SocketAddress> connections = server.getRemoteConnections().iterator();
                writeOkStatus();
                while (true)
                {
                    boolean next = connections.hasNext();
                    output.writeBoolean(next);
                    if (!next)
                    {
                        break;
                    }
                    // Each address is written as a length-prefixed serialized object after a true
                    // flag.
                    writeObject(connections.next());
                }
                break;
            }
            case 58:
            {
                done();
                MinetraSessionIf.TimeStamp timeStamp = session.getUpdateTimeStamp();
                // The cast assumes the session returns its own TimeStamp implementation; longValue
                // gives the LSN sent to the client.
                AbstractSession.TimeStampImpl ts = (AbstractSession.TimeStampImpl) timeStamp;
                long lsn = ts.longValue();
                writeOkStatus();
                output.writeLong(lsn);
                break;
            }
            case 59:
            {
                long lsn = input.readLong();
                long timeout = input.readLong();
                done();
                // Rebuilds the timestamp from the client's LSN; the reply says whether
                // waitForTimeStamp saw it reached within the timeout.
                MinetraSessionIf.TimeStamp timeStamp = new AbstractSession.TimeStampImpl(lsn);
                boolean result = session.waitForTimeStamp(timeStamp, timeout);
                writeOkStatus();
                output.writeBoolean(result);
                break;
            }
            case 60:
            {
                boolean suspend = input.readBoolean();
                int options = input.readInt();
                done();
                // suspend stops disk writes with the given options; false resumes them, and the
                // options are read but not used.
                if (suspend)
                {
                    session.getFederation().suspendDiskWrites(options);
                } else
                {
                    session.getFederation().resumeDiskWrites();
                }
                writeOkStatus();
                break;
            }
            case 61:
            {
                int valuesize = input.readInt();
                int options = input.readInt();
                Segment segment = readSegment();
                // The value size and options are read before readSegment; the reply is the root
                // page that identifies the new tree in later requests.
                long rootpage = session.createBTree(segment, valuesize, options);
                writeOkStatus();
                output.writeLong(rootpage);
                break;
            }
            case 62:
            {
                long rootpage = input.readLong();
                // Keys are sent as an int length and that many bytes.
                int len = input.readInt();
                byte[] searchKey = new byte[len];
                input.readFully(searchKey);
                done();
                session.openBTree(rootpage).insert(searchKey);
                writeOkStatus();
                break;
            }
            case 63:
            {
                long rootpage = input.readLong();
                int len = input.readInt();
                byte[] searchKey = new byte[len];
                input.readFully(searchKey);
                done();
                session.openBTree(rootpage).remove(searchKey);
                writeOkStatus();
                break;
            }
            case 66:
            {
                long rootpage = input.readLong();
                int len = input.readInt();
                byte[] key;
                // A length of -1 passes a null key to the lookup.
                if (len == -1)
                {
                    key = null;
                }
                else
                {
                    key = new byte[len];
                    input.readFully(key);
                }
                int lockType = input.readInt();
                done();
                IdIterator iterator = session.openBTree(rootpage).lookup(key, lockType);
                // writeLongBatch writes the status byte itself and sends up to 8 ids, plus an id
                // for the rest.
                writeLongBatch(iterator);
                break;
            }
            case 67:
            {
                long rootpage = input.readLong();
                done();
                session.openBTree(rootpage).compact();
                writeOkStatus();
                break;
            }
            case 68:
            {
                // The iterator's state is read from the request and, after reset, written back as
                // the reply.
                BTreeIterator iterator = BTreeIterator.readFrom(session, input);
                done();
                iterator.reset();
                writeOkStatus();
                iterator.writeTo(output);
                break;
            }
            case 69:
            { // next batch of values of an open iterator
                int id = input.readInt();
                done();
                IdIterator iterator = openIterators.get(id);
                // An unknown id, or one dropped by commit or rollback, is reported as error 111
                // with the iterator's class name; the request is already consumed, so the
                // connection stays usable.
                if (iterator == null)
                {
                    throw new MinetraException(111, IdIterator.class.getName());
                }
                int n = 0;
                long[] values = null;
                // Up to 8 values are taken per request, and the iterator stays in the map even
                // after it runs out, so a further fetch answers with count 0.
                if (iterator.hasNext())
                {
                    values = new long[8];
                    do
                    {
                        values[n++] = iterator.nextId();
                    }
                    while (n < values.length && iterator.hasNext());
                }
                writeOkStatus();
                output.writeInt(n);
                for (int i = 0; i < n; ++i)
                {
                    output.writeLong(values[i]);
                }
                break;
            }
            case 70:
            {
                done();
                Map<String, Number> stats = server.getStatistics();
                writeOkStatus();
                // Only the statistic names are sent; request 71 fetches a value by name.
                output.writeInt(stats.size());
                for (String key : stats.keySet())
                {
                    output.writeUTF(key);
                }
                break;
            }
            case 71:
            {
                String key = input.readUTF();
                done();
                // The value is converted from whatever Number type the map holds to a long.
                long value = server.getStatistics().get(key).longValue();
                writeOkStatus();
                output.writeLong(value);
                break;
            }
            case 72:
            {
                String key = input.readUTF();
                long oldValue = input.readLong();
                done();
                // Map.put returns the value previously stored under the key, so the reply carries
                // that previous value while the client's long becomes the new one.
                long newValue = server.getStatistics().put(key, oldValue).longValue();
                writeOkStatus();
                output.writeLong(newValue);
                break;
            }
            case 73:
            {
                Segment segment = readSegment();
                boolean temporary = segment.isTemporary();
                writeOkStatus();
                output.writeBoolean(temporary);
                break;
            }
            case 74:
            {
                long rootpage = input.readLong();
                int startLen = input.readInt();
                byte[] startKey;
                if (startLen == -1)
                {
                    startKey = null;
                }
                else
                {
                    startKey = new byte[startLen];
                    input.readFully(startKey);
                }
                boolean startPrefix = input.readBoolean();
                boolean startExclusive = input.readBoolean();
                boolean descending = input.readBoolean();
                done();
                // The iteration starts at the given key with no end key; only its start bounds and
                // direction come from the client.
                BTreeIterator iterator = session.openBTree(rootpage).iterate(startKey, null, startPrefix, false, startExclusive, false, descending);
                writeOkStatus();
                // The iterator's state is written back to the client, which continues with request
                // 68.
                iterator.writeTo(output);
                break;
            }
            case 75:
            {
                Segment segment = readSegment();
                // Replies with the first two entries of the array the session returns for the
                // segment.
                long[] result = session.getSegmentPageIds(segment);
                writeOkStatus();
                output.writeLong(result[0]);
                output.writeLong(result[1]);
                break;
            }
            case 76:
            {
                long rootpage = input.readLong();
                String name = input.readUTF();
                boolean assignWhenMissing = input.readBoolean();
                done();
                // With assignWhenMissing, an unknown name may get a new code; request 77 maps a
                // code back to its name.
                int code = session.getPageBuffer(rootpage).internName(name, assignWhenMissing);
                writeOkStatus();
                output.writeInt(code);
                break;
            }
            case 77:
            {
                long rootpage = input.readLong();
                int code = input.readInt();
                done();
                String name = session.getPageBuffer(rootpage).get(code);
                writeOkStatus();
                output.writeUTF(name);
                break;
            }
            case 78:
            {
                long rootpage = input.readLong();
                done();
                // Clears the page buffer at the given root page.
                session.getPageBuffer(rootpage).clear();
                writeOkStatus();
                break;
            }
            case 79:
            {
                long rootpage = input.readLong();
                done();
                // Replies with the number of entries in the page buffer.
                int capacity = session.getPageBuffer(rootpage).getNumEntries();
                writeOkStatus();
                output.writeInt(capacity);
                break;
            }
            case 80:
            {
                long rootpage = input.readLong();
                done();
                long id = session.openBTree(rootpage).getDepth();
                writeOkStatus();
                output.writeLong(id);
                break;
            }
            case 81:
            {
                long rootpage = input.readLong();
                done();
                long id = session.openBTree(rootpage).getLeafCount();
                writeOkStatus();
                output.writeLong(id);
                break;
            }
            case 82:
            {
                long rootpage = input.readLong();
                long id = input.readLong();
                done();
                // Sets the tree's root to the id read from the request.
                session.openBTree(rootpage).setRoot(id);
                writeOkStatus();
                break;
            }
            case 83:
            {
                done();
                String[] replicationMasterAndId = server.getReplicatorIds();
                String master = replicationMasterAndId[0];
                String id = replicationMasterAndId[1];

                writeOkStatus();
                // The master and the id are each sent as a presence flag and a string, so either
                // may be null.
                output.writeBoolean(master != null);
                if (master != null) {
                    output.writeUTF(master);
                }
                output.writeBoolean(id != null);
                if (id != null) {
                    output.writeUTF(id);
                }
                break;
            }
            case 84:
            {
                String master = input.readBoolean() ? input.readUTF() : null;
                String replicatorId = input.readBoolean() ? input.readUTF() : null;
                done();
                // Either value may be null, which the presence flags encode.
                session.getFederation().reconfigureReplicator(master, replicatorId);
                writeOkStatus();
                break;
            }
            case 85:
            {
                long dbpage = input.readLong();
                done();
                final Database dbref = session.getDatabaseAt(dbpage);
                String name = dbref.getName();
                writeOkStatus();
                output.writeUTF(name);
                break;
            }
            case 86:
            {
                long dbpage = input.readLong();
                String newDatabaseName = input.readUTF();
                done();
                Database dbref = session.getDatabaseAt(dbpage);
                // Renames the database found at the given page.
                dbref.renameDatabase(newDatabaseName);

                writeOkStatus();
                break;
            }
            case 87:
            {
                done();
                boolean storeStackTraceInLock = server.getStoreStackTraceInLock();
                writeOkStatus();
                output.writeBoolean(storeStackTraceInLock);
                break;
            }
            case 88:
            {
                boolean storeStackTraceInLock = input.readBoolean();
                done();
                server.setStoreStackTraceInLock(storeStackTraceInLock);
                writeOkStatus();
                break;
            }
            case 89:
            {
                long rootpage = input.readLong();
                int lockType = input.readInt();
                long timeout = input.readLong();
                done();
                // Replies with the tree's page id for the given lock type, waiting up to the
                // timeout.
                long value = session.openBTree(rootpage).getPageId(lockType, timeout);
                writeOkStatus();
                output.writeLong(value);
                break;
            }
            case 90:
            {
                done();
                final String name = session.getSessionName();
                writeOkStatus();
                output.writeBoolean(name != null);
                if (name != null)
                {
                    output.writeUTF(name);
                }
                break;
            }
            case 91:
            {
                // A false flag passes null as the session name.
                String name = input.readBoolean() ? input.readUTF() : null;
                done();
                session.setSessionName(name);
                writeOkStatus();
                break;
            }
            case 92:
            {
                long rootpage = input.readLong();
                done();
                long pages = session.openBTree(rootpage).getStoragePages();
                writeOkStatus();
                output.writeLong(pages);
                break;
            }
            case 93:
            {
                long rootpage = input.readLong();
                done();
                final long[] statistics = session.openBTree(rootpage).getFreePages();
                writeOkStatus();
                // The reply sends the first three entries of the array that getFreePages returns.
                output.writeLong(statistics[0]);
                output.writeLong(statistics[1]);
                output.writeLong(statistics[2]);
                break;
            }
            case 94:
            {
                long rootpage = input.readLong();
                done();
                int pages = session.getPageBuffer(rootpage).getSize();
                writeOkStatus();
                output.writeInt(pages);
                break;
            }
            case 95:
            {
                long rootpage = input.readLong();

                // The key type list is an int count followed by that many ints.
                final int keyTypeListSize = input.readInt();
                final List<Integer> keyTypeList = Lists.newArrayListWithExpectedSize(keyTypeListSize);
                for (int i = 0; i < keyTypeListSize; ++i)
                {
                    keyTypeList.add(input.readInt());
                }

                // The query object must be readable through the request filter.
                Query query = (Query) readObject();

                int ftiIndex = input.readInt();
                int size = input.readInt();
                final List<Object> fixedKeys;
                // A key count of 0 passes null. Otherwise the slot at ftiIndex stays null and is
                // not sent; with 3 keys and ftiIndex 1, objects are read for slots 0 and 2.
                if (size == 0)
                {
                    fixedKeys = null;
                }
                else
                {
                    fixedKeys = Lists.newArrayListWithExpectedSize(size);
                    for (int i = 0; i < size; ++i)
                    {
                        if (i == ftiIndex)
                        {
                            fixedKeys.add(null);
                        }
                        else
                        {
                            fixedKeys.add(readObject());
                        }
                    }
                }
                long numberOfIndexedValues = input.readLong();
                done();

                IndexResult iterator = session.openBTree(rootpage).query(keyTypeList, query, fixedKeys, ftiIndex, numberOfIndexedValues);
                // Whether scores are sent is taken from the query, and writeValuesBatch remembers
                // that choice for later fetches of the same result.
                writeValuesBatch(iterator, query.isCalculateScores());
                break;
            }
            case 96:
            {
                SocketAddress address = (SocketAddress) readObject();
                done();
                // The other receiver is looked up by its client address, and its session's state
                // is copied into this one; the reply reports the read-only mode and open page id
                // that result.
                AbstractSession source = server.getReceiver(address).session;
                session.copyStateFrom(source);
                boolean readonly = session.getReadOnlyMode();
                long transactionId = session.getOpenPageId();
                writeOkStatus();
                output.writeBoolean(readonly);
                output.writeLong(transactionId);
                break;
            }
            case 121:
            {
                done();
                // Server-wide maintenance requests such as this one take no arguments and only
                // report success or an exception.
                server.checkpoint();
                writeOkStatus();
                break;
            }
            case 120:
            {
                boolean dm = input.readBoolean();
                done();
                // Sets the server's online state from the flag.
                server.setOnline(dm);
                writeOkStatus();
                break;
            }
            case 116:
            {
                long rootpage = input.readLong();
                done();
                // Replies with the tree's entry count.
                long count = session.openBTree(rootpage).getEntryCount();
                writeOkStatus();
                output.writeLong(count);
                break;
            }
            case 122:
            {
                done();
                server.flush();
                writeOkStatus();
                break;
            }
            case 130:
            {
                done();
                server.recover();
                writeOkStatus();
                break;
            }
            case 131:
            {
                done();
                server.compact();
                writeOkStatus();
                break;
            }
            case 132:
            {
                done();
                server.defragment();
                writeOkStatus();
                break;
            }
            case 133:
            {
                String usage = input.readUTF();
                Segment segment = readSegment();
                // valueOf expects the exact constant name of the enum; any other string throws
                // IllegalArgumentException after the request is consumed, so it is sent as status
                // 1.
                segment.setUsage(MinetraSegmentIf.SegmentUsage.valueOf(usage));
                writeOkStatus();
                break;
            }
            case 134:
            {
                Segment segment = readSegment();
                // The enum constant's name is sent, which request 133 accepts back.
                String usage = segment.getUsage().toString();
                writeOkStatus();
                output.writeUTF(usage);
                break;
            }
            case 135:
            {
                String state = input.readUTF();
                Segment segment = readSegment();
                // State names follow the same rule as the usage names of request 133.
                segment.setState(MinetraSegmentIf.SegmentState.valueOf(state));
                writeOkStatus();
                break;
            }
            case 136:
            {
                Segment segment = readSegment();
                String state = segment.getState().toString();
                writeOkStatus();
                output.writeUTF(state);
                break;
            }
            case 137:
            {
                boolean requireDetachPoint = input.readBoolean();
                boolean alreadyDetached = input.readBoolean();
                // Both flags are read first; for a DetachableSegment they set its detach point
                // state, while other segments are detached using only requireDetachPoint.
                Segment segment = readSegment();
                if (segment instanceof DetachableSegment)
                {
                    ((DetachableSegment) segment).setDetachPointState(requireDetachPoint, alreadyDetached);
                }
                else
                {
                    segment.detach(requireDetachPoint);
                }
                writeOkStatus();
                break;
            }
            case 138:
            {
                boolean isDetachPoint = input.readBoolean();
                Segment segment = readSegment();
                // Sets or clears the segment's detach point.
                segment.setDetachPoint(isDetachPoint);
                writeOkStatus();
                break;
            }
            case 139:
            {
                Segment segment = readSegment();
                // Replies with the segment's size.
                long pageid = segment.getSegmentSize();
                writeOkStatus();
                output.writeLong(pageid);
                break;
            }
            case 140:
            {
                final int connectionId = input.readInt();
                final long pageId = input.readLong();
                done();

                // Like request 40, the data goes over the second socket named by the connection
                // id, which is closed afterwards in every case.
                Socket backupSocket = listener.getSocket(connectionId);
                try
                {
                    WritableByteChannel channel = backupSocket.getChannel();
                    if (channel == null)
                    {
                        OutputStream stream = backupSocket.getOutputStream();
                        channel = Channels.newChannel(stream);
                    }
                    // The page and the slot within it are both derived from the one page id the
                    // client sent.
                    final Page page = PersistentNode.pageOf(session, pageId);
                    final int slot = PersistentNode.toSlot(pageId);
                    Library library = new Library(page, slot);
                    library.backup(channel);
                }
                finally
                {
                    backupSocket.close();
                }
                writeOkStatus();
                break;
            }
            case 141:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                done();
                // The index order is looked up by plugin factory class name, plugin federation
                // name and index name.
                MinetraExternalIndexIf.OrderedBy order = session.getIndexOrder(pluginFactoryClassname, pluginFederationName, indexName);
                if (order == null)
                {
                    throw new MinetraException(2, "should not have null ordering value");
                }
                writeOkStatus();
                // The order is sent as one byte: 1 for descending score, 0 for ascending value,
                // and 2 for unordered or any other value.
                if (order == MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE)
                {
                    output.writeByte(1);
                }
                else if (order == MinetraExternalIndexIf.OrderedBy.ASCENDING_VALUE)
                {
                    output.writeByte(0);
                }
                else if (order == MinetraExternalIndexIf.OrderedBy.UNORDERED)
                {
                    output.writeByte(2);
                }
                else
                {
                    output.writeByte(2);
                }
                break;
            }
            case 142:
            {
                boolean detachable = input.readBoolean();
                boolean isParentDetachable = input.readBoolean();
                boolean isParentOnDetachableSeg = input.readBoolean();
                boolean inParent = input.readBoolean();
                boolean notInAncestor = input.readBoolean();
                Segment segment = readSegment();
                // All five flags are read before readSegment, which ends the request.
                segment.updateDetachState(detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor);
                writeOkStatus();
                break;
            }
            case 143:
            {
                boolean detachable = input.readBoolean();
                boolean isOnDetachableSeg = input.readBoolean();
                boolean inSelf = input.readBoolean();
                boolean hasAncestor = input.readBoolean();
                boolean inAncestor = input.readBoolean();
                Segment segment = readSegment();
                // Validation failures are thrown before writeOkStatus, so they reach the client as
                // status 1.
                segment.validateDetachState(detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor);
                writeOkStatus();
                break;
            }
            case 111:
            {
                try
                {
                    // The XA requests answer in their own way: the status byte is written in a
                    // finally block, so it goes out even when an XAException is thrown. The
                    // following true or false, plus the error code, tells the client whether the
                    // operation succeeded.
                    Xid xid = readXid();
                    done();
                    try
                    {
                        server.prepareTransaction(xid);
                    }
                    finally
                    {
                        // A RuntimeException from the server call also passes through this finally
                        // block; the status is then already out, so run rethrows and the
                        // connection ends.
                        writeOkStatus();
                    }
                    output.writeBoolean(true);
                }
                catch (XAException xa)
                {
                    output.writeBoolean(false);
                    output.writeInt(xa.errorCode);
                }
                break;
            }
            case 112:
            {
                try
                {
                    // Same reply layout as request 111, for starting an XA transaction.
                    Xid xid = readXid();
                    done();
                    try
                    {
                        server.startTransaction(xid);
                    }
                    finally
                    {
                        writeOkStatus();
                    }
                    output.writeBoolean(true);
                }
                catch (XAException xa)
                {
                    output.writeBoolean(false);
                    output.writeInt(xa.errorCode);
                }
                break;
            }
            case 113:
            {
                try
                {
                    // Same reply layout as request 111, for ending an XA transaction.
                    Xid xid = readXid();
                    done();
                    try
                    {
                        server.endTransaction(xid);
                    }
                    finally
                    {
                        writeOkStatus();
                    }
                    output.writeBoolean(true);
                }
                catch (XAException xa)
                {
                    output.writeBoolean(false);
                    output.writeInt(xa.errorCode);
                }
                break;
            }
            case 110:
            {
                done();
                // Each Xid is sent as an int length and the global transaction id bytes, an int
                // length and the branch qualifier bytes, then the format id, the layout readXid
                // expects.
                Xid[] xids = server.recoverXids();
                writeOkStatus();
                output.writeInt(xids.length);
                for (int i = 0; i < xids.length; ++i)
                {
                    byte[] gtrid = xids[i].getGlobalTransactionId();
                    byte[] bqual = xids[i].getBranchQualifier();
                    int formatId = xids[i].getFormatId();
                    output.writeInt(gtrid.length);
                    output.write(gtrid, 0, gtrid.length);
                    output.writeInt(bqual.length);
                    output.write(bqual, 0, bqual.length);
                    output.writeInt(formatId);
                }
                break;
            }
            case 108:
            {
                done();
                // Replies whether the session has pending work.
                final boolean xa = session.hasPendingWork();
                writeOkStatus();
                output.writeBoolean(xa);
                break;
            }
            case 109:
            {
                final boolean xa = input.readBoolean();
                done();
                // Closes the session's store, passing the flag from the request.
                session.closeStore(xa);
                writeOkStatus();
                break;
            }
            case 103:
            {
                final int id = input.readInt();
                done();
                final Pair<IndexResult, Boolean> pair = openResultIterators.get(id);
                // A missing entry gives a null iterator and needScore false, and the null iterator
                // leads to error 111.
                final IndexResult iterator = pair == null ? null : pair.first;
                final boolean needScore = pair != null && pair.second;
                if (iterator == null)
                {
                    throw new MinetraException(111, MinetraIndexQueryResultIf.class.getName());
                }
                int n = 0;
                long[] values = null;
                double[] scores = null;
                // Up to 8 ids per fetch; when scores were requested with the first batch, each id
                // is followed by its score as a double.
                if (iterator.hasNext())
                {
                    values = new long[8];
                    if(needScore)
                    {
                        scores = new double[8];
                    }
                    do
                    {
                        values[n] = iterator.nextId();
                        if(needScore)
                        {
                            scores[n] = iterator.getScore();
                        }
                        ++n;
                    }
                    while (n < values.length && iterator.hasNext());
                }
                writeOkStatus();
                output.writeInt(n);
                for (int i = 0; i < n; ++i)
                {
                    output.writeLong(values[i]);
                    if(needScore)
                    {
                        output.writeDouble(scores[i]);
                    }
                }
                break;
            }
            case 104:
            {
                done();
                Set<MinetraIndexPluginConfigurationIf> plugins = session.getPluginConfigurations();
                writeOkStatus();
                // Each plugin is sent as true, its factory class name and its name; a final false
                // ends the list.
                for (MinetraIndexPluginConfigurationIf plugin : plugins)
                {
                    output.writeBoolean(true);
                    output.writeUTF(plugin.getFactoryClassname());
                    output.writeUTF(plugin.getName());
                }
                output.writeBoolean(false);
                break;
            }
            case 105:
            {
                final boolean add = input.readBoolean();
                final String factory = input.readUTF();
                final String name = input.readUTF();
                done();
                // The set comes from the federation, and the reply is the result of Set.add or
                // remove: false when the configuration was already present or absent.
                Set<MinetraIndexPluginConfigurationIf> plugins = session.getFederation().getPluginConfigurations();
                MinetraIndexPluginConfigurationIf plugin = new IndexPluginConfig(factory, name);
                final boolean result;
                if (add)
                {
                    result = plugins.add(plugin);
                }
                else
                {
                    result = plugins.remove(plugin);
                }
                writeOkStatus();
                output.writeBoolean(result);
                break;
            }
            case 102:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                final boolean needScore = input.readBoolean();
                // The query arrives as a serialized list and must pass the request filter.
                List<?> query = (List<?>) readObject();
                done();

                IndexResult results = session.queryIndex(pluginFactoryClassname, pluginFederationName, indexName, query, needScore);
                // writeValuesBatch writes the status byte, up to 8 ids with optional scores, and
                // an id for the rest.
                writeValuesBatch(results, needScore);
                break;
            }
            case 98:
            {
                // The options object must pass the request filter; the reply is the index name the
                // session derives from it.
                MinetraExternalIndexOptionsIf indexOptions = (MinetraExternalIndexOptionsIf) readObject();
                done();
                final String indexName = session.getIndexName(indexOptions);
                writeOkStatus();
                output.writeUTF(indexName);
                break;
            }
            case 99:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                done();
                // Replies whether the named index exists.
                final boolean removeByValue = session.hasIndex(pluginFactoryClassname, pluginFederationName, indexName);
                writeOkStatus();
                output.writeBoolean(removeByValue);
                break;
            }
            case 100:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                // The posting tree arrives as a serialized object and is added under the given
                // node id.
                final CompositePostingNode tree = (CompositePostingNode) readObject();
                final long nodeID = input.readLong();
                done();

                session.addIndexPosting(pluginFactoryClassname, pluginFederationName, indexName, tree, nodeID);
                writeOkStatus();
                break;
            }
            case 101:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                // A false flag passes a null tree to the removal.
                final PostingNode tree = input.readBoolean() ? (PostingNode) readObject() : null;
                final long nodeID = input.readLong();
                done();

                session.removeIndexPosting(pluginFactoryClassname, pluginFederationName, indexName, tree, nodeID);
                writeOkStatus();
                break;
            }
            case 97:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                final byte requestFlag = input.readByte();
                done();
                final long result;
                // The flag selects one index operation; operations without a result reply with 0.
                // An unknown flag throws error 100 after done(), so the connection stays usable.
                if (requestFlag == IndexOperation.NUMBER_OF_KEYS.value)
                {
                    result = session.getIndexEntryCount(pluginFactoryClassname, pluginFederationName, indexName);
                }
                else if (requestFlag == IndexOperation.NUMBER_OF_VALUES.value)
                {
                    result = session.getIndexSize(pluginFactoryClassname, pluginFederationName, indexName);
                }
                else if (requestFlag == IndexOperation.STORAGE_SIZE.value)
                {
                    result = session.getIndexVersion(pluginFactoryClassname, pluginFederationName, indexName);
                }
                else if (requestFlag == IndexOperation.DELETE_INDEX.value)
                {
                    session.dropExternalIndex(pluginFactoryClassname, pluginFederationName, indexName);
                    result = 0;
                }
                else if (requestFlag == IndexOperation.REMOVE_ALL_KEYS.value)
                {
                    session.optimizeIndex(pluginFactoryClassname, pluginFederationName, indexName);
                    result = 0;
                }
                else if (requestFlag == IndexOperation.SET_READONLY.value)
                {
                    session.setIndexState(pluginFactoryClassname, pluginFederationName, indexName, MinetraSegmentIf.SegmentState.READ_ONLY);
                    result = 0;
                }
                else if (requestFlag == IndexOperation.SET_READWRITE.value)
                {
                    session.setIndexState(pluginFactoryClassname, pluginFederationName, indexName, MinetraSegmentIf.SegmentState.READ_WRITE);
                    result = 0;
                }
                else if (requestFlag == IndexOperation.SET_DETACHED.value)
                {
                    session.setIndexState(pluginFactoryClassname, pluginFederationName, indexName, MinetraSegmentIf.SegmentState.DETACHED);
                    result = 0;
                }
                else
                {
                    throw new MinetraException(100, "Unexpected request type for External Index " + requestFlag);
                }
                writeOkStatus();
                output.writeLong(result);
                break;
            }
            case 106:
            {
                final String pluginFactoryClassname = input.readUTF();
                final String pluginFederationName = input.readUTF();
                final String indexName = input.readUTF();
                final List<?> start = (List<?>) readObject();
                final List<?> end = (List<?>) readObject();
                // The cast is unchecked; its element type is only seen when the options are used.
                final EnumSet<MinetraExternalIndexIf.GetKeysOptions> options = (EnumSet<MinetraExternalIndexIf.GetKeysOptions>) readObject();
                done();
                Iterator<List<?>> keys = session.getIndexKeys(pluginFactoryClassname, pluginFederationName, indexName, start, end, options);
                // Unlike the other batch writers, writeKeysBatch does not write the status byte,
                // so it is written here first.
                writeOkStatus();
                writeKeysBatch(keys);
                break;
            }
            case 107:
            {
                final int id = input.readInt();
                done();
                Iterator<List<?>> iterator = openKeyIterators.get(id);
                if (iterator == null)
                {
                    throw new MinetraException(111, MinetraIndexQueryResultIf.class.getName());
                }
                int n = 0;
                final List<List<?>> keys = new ArrayList<List<?>>();
                // Takes up to 8 keys, each sent as a serialized object; as with the other
                // iterators, this one stays kept after it runs out.
                if (iterator.hasNext())
                {
                    do
                    {
                        keys.add(iterator.next());
                    }
                    while (++n < 8 && iterator.hasNext());

                }
                writeOkStatus();
                output.writeInt(n);
                for (int i = 0; i < n; ++i)
                {
                    writeObject(keys.get(i));
                }
                break;
            }
            case 114:
            {
                done();
                long timeout = session.getSnapshotTime();
                writeOkStatus();
                output.writeLong(timeout);
                break;
            }
            case 115:
            {
                long timeout = input.readLong();
                done();
                session.setSnapshotTime(timeout);
                writeOkStatus();
                break;
            }
            default:
            {
                // Thrown before done(), so run sends the exception and then closes the socket,
                // because the arguments of an unknown request cannot be skipped.
                throw new MinetraException(100, "Unexpected request type " + type);
            }
        }
    }

    private Xid readXid() throws IOException
    {
        // Lengths here are ints, unlike the unsigned byte lengths of request 41; the bytes are
        // read into arrays of those sizes.
        int gtridLen = input.readInt();
        byte[] gtrid = new byte[gtridLen];
        input.readFully(gtrid);

        int bqualLen = input.readInt();
        byte[] bqual = new byte[bqualLen];
        input.readFully(bqual);

        int formatId = input.readInt();
        return new XaTransactionId(gtrid, bqual, formatId);
    }

    private void writeKeysBatch(Iterator<List<?>> iterator) throws IOException
    {
        // Takes up to 8 keys. When all 8 slots are filled, the iterator is kept under a new id
        // even if nothing remains; id 0 means nothing was kept. The id follows the keys only when
        // at least one key was sent, and a null iterator yields count 0.
        int n = 0;
        int id = 0;
        final List<List<?>> keys = new ArrayList<List<?>>();
        if(iterator != null && iterator.hasNext())
        {
            do
            {
                keys.add(iterator.next());
            }
            while (++n < 8 && iterator.hasNext());

            // Reaching 8 only means the batch is full; the client finds out whether more keys
            // exist by fetching with request 107.
            if (n == 8)
            {
                id = ++nextKeyIteratorId;
                openKeyIterators.put(id, iterator);
            }
        }
        output.writeInt(n);
        for (int i = 0; i < n; ++i)
        {
            writeObject(keys.get(i));
        }
        if (n > 0)
        {
            output.writeInt(id);
        }
    }

    private void writeValuesBatch(IndexResult oidIter, boolean needScore) throws IOException
    {
        // Like writeKeysBatch, but with ids and optional scores. With 10 results, 8 are sent with
        // id 1 and the pair is kept; request 103 with id 1 then returns the last 2.
        int n = 0;
        long[] values = null;
        double[] scores = null;
        int id = 0;
        if (oidIter != null && oidIter.hasNext())
        {
            values = new long[8];
            if(needScore)
            {
                scores = new double[8];
            }
            do
            {
                values[n] = oidIter.nextId();
                if(needScore)
                {
                    scores[n] = oidIter.getScore();
                }
                ++n;
            }
            while (n < values.length && oidIter.hasNext());
            // A full batch keeps the iterator together with needScore, so later fetches send
            // scores in the same way.
            if (n == values.length)
            {
                id = ++nextResultIteratorId;
                openResultIterators.put(id, new Pair<IndexResult, Boolean>(oidIter, needScore));
            }
        }
        // The status byte is written only after the first batch is taken, so a failure while
        // iterating can still be sent as status 1.
        writeOkStatus();
        output.writeInt(n);
        // With no values the reply is status and count only; the client must not expect an id.
        if (n == 0)
        {
            return;
        }

        for (int i = 0; i < n; ++i)
        {
            output.writeLong(values[i]);
            if(needScore)
            {
                output.writeDouble(scores[i]);
            }
        }
        if (n > 0)
        {
            output.writeInt(id);
        }
    }

    private void clearIterators()
    {
        // Drops every kept iterator, and resetting the counters lets ids start again at 1 in the
        // next transaction.
        openIterators.clear();
        openResultIterators.clear();
        openKeyIterators.clear();
        nextIteratorId = 0;
        nextResultIteratorId = 0;
        nextKeyIteratorId = 0;
    }

    private void writeLongBatch(IdIterator iterator) throws IOException
    {
        // Same batching as writeValuesBatch, for plain page ids without scores.
        int n = 0;
        long[] values = null;
        int id = 0;
        if(iterator != null && iterator.hasNext())
        {
            values = new long[8];
            do
            {
                values[n++] = iterator.nextId();
            }
            while (n < values.length && iterator.hasNext());
            if (n == values.length)
            {
                id = ++nextIteratorId;
                // The kept iterator keeps its position, so request 69 continues right after the 8
                // ids already sent.
                openIterators.put(id, iterator); // keep iterator around for later requests
            }
        }
        writeOkStatus();
        output.writeInt(n);
        for (int i = 0; i < n; ++i)
        {
            output.writeLong(values[i]);
        }
        if (n > 0)
        {
            output.writeInt(id);
        }
    }

    public void printSessionInformation(PrintWriter pw)
    {
        // The line is written into the text that request 42 sends to the client.
        pw.println("Remote connection from " + socket);
    }

    /**
     * Sent to the login during request 45: it forwards the login's callbacks to the client and
     * copies the client's answers back into them.
     */
    private class JaasCallbackHandler implements CallbackHandler
    {
        private JaasCallbackHandler()
        {
        }

        /**
         * The client returns its own copies of the callbacks, so their values must be copied into
         * the local instances that the login reads.
         */
        private void copyFields(Object src, Object dst) throws IllegalAccessException
        {
            // the platform's own callbacks keep their fields closed to reflection: use their setters
            if (dst instanceof NameCallback)
            {
                ((NameCallback) dst).setName(((NameCallback) src).getName());
                // The setter fully handles these two callback types, so reflection is skipped for
                // them.
                return;
            }
            if (dst instanceof PasswordCallback)
            {
                ((PasswordCallback) dst).setPassword(((PasswordCallback) src).getPassword());
                return;
            }
            // walk up the class hierarchy so that inherited fields are copied too
            Class<?> clazz = dst.getClass();
            // Declared fields of each class up the hierarchy are visited, so fields inherited from
            // superclasses are copied as well.
            while (clazz != null)
            {
                Field[] fields = clazz.getDeclaredFields();
                // Opening all fields at once lets private fields be read and written; this call
                // may throw if the class lives in a module that does not open its package.
                AccessibleObject.setAccessible(fields, true);
                for (int i = 0; i < fields.length; ++i)
                {
                    Field field = fields[i];
                    int modifiers = field.getModifiers();
                    // Static fields belong to the class, not to the callback, and final fields
                    // cannot be set this way, so both are left alone.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers))
                    {
                        field.set(dst, field.get(src));
                    }
                }
                clazz = clazz.getSuperclass();
            }
        }

        /**
         * Runs inside handleRequest for request 45. It writes status 0, false and the serialized
         * callbacks, then flushes, because the client must answer before the login can go on.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            // request a login module callback on the client
            writeOkStatus();
            output.writeBoolean(false); // false: a callback request follows instead of the login result
            writeObject(callbacks);

            output.flush();
            // Resetting the flag lets the later login result write a new status byte, and lets a
            // failure after this point still be sent as status 1.
            responseStarted = false;

            // The client answers true with its filled callbacks, or false with a serialized
            // UnsupportedCallbackException.
            if (input.readBoolean())
            {
                Callback[] newCallbacks = (Callback[]) readObject();
                // Callbacks are matched by position, and null local entries are skipped; the
                // client's array is expected in the same order.
                for (int i = 0; i < callbacks.length; ++i)
                {
                    if (callbacks[i] != null)
                    {
                        try
                        {
                            copyFields(newCallbacks[i], callbacks[i]);
                        }
                        catch (IllegalAccessException iae)
                        {
                            // An access failure is reported as UnsupportedCallbackException for
                            // that callback, which the login receives as the callback's failure.
                            UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
                            uce.initCause(iae);
                            throw uce;
                        }
                    }
                }
            }
            else
            {
                // The client's exception is thrown back into the login, which decides how
                // authentication ends.
                UnsupportedCallbackException uce = (UnsupportedCallbackException) readObject();
                throw uce;
            }
        }
    }
}
