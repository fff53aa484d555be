/*
 * Client-side session that forwards storage work to a remote server over one ServerConnection. The
 * work covers page allocation, reads and writes, transactions, segments and files, B-trees, name
 * tables, external index plugins, XA branches, backups and server settings. A request writes an
 * opcode byte and its arguments, then readResponse flushes and checks a status byte, and the
 * caller reads the typed results in exactly the order the server writes them. I/O failures go
 * through abort, which closes the connection, rolls back and notifies observers, and are then
 * rethrown as MinetraException 2006. Setter-style methods first reconnect once through
 * reconnectSession. It replays the cached session name, read-only mode, wait option, XA flag,
 * snapshot time and login, so a new connection looks like the old one.
 */
package xDB_9_0_1;

import com.google.common.collect.ObjectArrays;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.Xid;

/**
 * Remote counterpart of AbstractSession: almost every operation is a synchronous round trip on the
 * single connection field. No overlapping requests may be in flight, because replies are read
 * positionally from the same stream.
 */
public final class RemoteSession extends AbstractSession
{
   /**
    * Remote endpoint that opens connections and sockets and receives returned or removed
    * connections. Set to null by clearServerAndConnection, which terminate and finalize treat as
    * already finished.
    */
   private RemoteClient server;
   /**
    * Live link to the server, or null when no link is held (after abort, closeConnection or
    * termination). Methods with reconnect logic test for null before writing.
    */
   private ServerConnection connection;
   /**
    * Last session name the server accepted; reconnectSession replays it on a new connection.
    */
   private String sessionName;
   /**
    * Last wait option the server accepted, replayed on reconnect.
    */
   private int waitOption;
   /**
    * Last XA option the server accepted through closeStore, replayed on reconnect.
    */
   private boolean xa;
   /**
    * Last timeout sent through setSnapshotTime and accepted, replayed on reconnect.
    */
   private long timeout;

   /**
    * Connects and handshakes at once, so a constructed session always holds a working connection
    * and a read-only flag from the server.
    */
   public RemoteSession(RemoteClient server)
   {
      // Stays false if initialize throws, which lets the finally block tell success from failure
      // without catching the exception.
      boolean ok = false;
      try {
         this.server = server;
         initialize();
         ok = true;
      } finally {
         // closeAndRelease also clears server, so a later finalize or terminate on the half-built
         // object returns early.
         if (!ok) {
            // Handshake did not complete, socket is in
            // invalid state, so close it.
            closeAndRelease();
         }
      }
   }

   /** Connects to the server again and repeats the handshake.
    */
   @Override
   public void releaseResources()
   {
      // Reuses the current connection if one is still held; connectAndHandshake falls back to a
      // fresh one only when the handshake on it fails.
      initialize();
   }

   /** Initialize the RemoteSession, must be called from the constructor and from
    * reset.
    */
   private void initialize()
   {
      try {
          // The read-only flag is whatever the server reports in its handshake reply, not a client
          // setting.
          boolean readonly = connectAndHandshake();
          setReadOnlyFlag(readonly); 
      } catch(IOException e) {
        // abort runs before wrapping so the half-open connection is dropped and any local
        // transaction state is rolled back.
        abort();
        throw new MinetraException(2006, e);
      }
   }

   /** Connect to the server, and exchange handshake information. 
    * @throws IOException if the connection cannot be established.
    */
   private boolean connectAndHandshake() throws IOException
   {
      try {
          // A null connection means nothing is held yet, as on first construction.
          if(connection == null) {
              connection = server.openConnection();
          } 
          return handshake();
      } catch(IOException ioe) {
          // The held connection may be stale, so it is discarded and one more attempt is made on a
          // brand-new connection; a second IOException propagates to the caller.
          closeConnection();
          connection = server.openConnection();
          return handshake();
      }
   }

   /**
    * Send request 0 (handshake) to server, get read-only flag. Used when 
    * (re)connecting.
    * @throws IOException if the connection is invalid or an I/O error occurs
    */
   private boolean handshake() throws IOException
   {
       // Handshake frame: opcode 0 followed by the int 1, then the usual status byte and one
       // boolean.
       connection.writeByte(0);
       connection.writeInt(1);
       // A connection timeout of 0 means none is configured and the socket keeps its current
       // setting.
       int connectionTimeout = server.getDriver().getConnectionTimeout();
       if(connectionTimeout != 0) {
          // The timeout bounds only the wait for the handshake reply.
          connection.setSoTimeout(connectionTimeout);
       }
       readResponse();
       if(connectionTimeout != 0) {
         // Put back to 0 (no timeout) so ordinary requests, which may block for long lock waits,
         // are not cut off.
         connection.setSoTimeout(0);
       }
       // Read after readResponse because the boolean follows the status byte on the wire.
       return connection.readBoolean();
   }

   @Override
   public RemoteClient getStorage()
   {
      return server;
   }

   /** Restore the connection to the server and the state of this RemoteSession.
    * Re-establishes a connection to the server, restores connection status and
    * read-only flag.
    * @throws IOException if the reconnect failed.
    */
   private void reconnectSession() throws IOException
   {
      // Drops the old link before opening the new one; connectAndHandshake then finds a non-null
      // connection and handshakes on it.
      closeConnection();
      connection = server.openConnection();
      boolean serverReadonly = connectAndHandshake();

      // The replay below runs on the new connection; if any of these setters hits an IOException
      // it calls reconnectSession again for its own single retry.
      setSessionName(sessionName);
      boolean clientReadonly = getReadOnlyMode();
      // Only when client and server disagree is read-only mode sent, and the flag is then set to
      // what the server actually applied.
      if(clientReadonly != serverReadonly) {
        boolean actual = sendReadOnly(clientReadonly);
        setReadOnlyFlag(actual);
      }
      setWaitOption(waitOption);
      // Replays the cached XA option; closeStore throws MinetraException if a transaction is open
      // at this point.
      closeStore(xa);
      setSnapshotTime(timeout);
      // Logs in again as the current user and database with both authSession and prechecked set,
      // so the server restores user id and group ids via setConnection.
      if(isConnected()) {
          sendLogin(getUserName(),"",getCurrentDatabaseName(),true,true);
      }
      // Observers get event code 5 with the session name once the replay has finished.
      server.getDriver().notifyObservers(5,sessionName);
   }

   /** Send a request to the server, and handles any communication problems.
    * @param request Request code.
    * @throws IOException If an i/o error occurs.
    */
   private void sendRequest(int request) throws IOException
   {
      // Used only for requests with no arguments, so resending just the opcode after a reconnect
      // is enough to repeat the request.
      if(connection == null) {
        reconnectSession();
      }
      try {
         connection.writeByte(request);
         readResponse();
      } catch(IOException e) {
         // One retry only: an IOException from the second attempt propagates, and callers turn it
         // into abort plus MinetraException 2006.
         reconnectSession();
         connection.writeByte(request);
         readResponse();
      }
   }

   /** Closes the connection and rollback the database.
    * Used when the database is in an inconsistent state.
    */
   private void abort()
   {
      // Closing comes first so the connection is already null while rollback runs; observers then
      // get event code 4 with the session name.
      closeConnection();
      rollback();
      server.getDriver().notifyObservers(4,sessionName);
   }

   /** Is called immediately after every request. Reads status code and throws exception
    * if applicable, or sends the current stack trace when the server asks for it.
    */
   private void readResponse() throws IOException
   {
      // Requests are written without an explicit flush, so each response read starts by pushing
      // the buffered request to the server.
      connection.flush();
      int status = connection.readUnsignedByte();
      switch(status) {
         // Status 0: success, and the request-specific results follow on the stream.
         case 0:
            break;
         // Status 1: the server sends a serialized RuntimeException that is rethrown here, so no
         // results follow.
         case 1:
            RuntimeException rte =
                  (RuntimeException) connection.readObject();
            if(rte instanceof MinetraInterruptedException) {
               // A server-side interrupt also clears the local interrupt state and rolls back
               // before the exception is thrown.
               clearInterruptAndRollback();
            }
            // The trace is joined as server frames first, then this client's frames; for example 3
            // server frames plus 5 local frames give an 8-element trace with the server frames at
            // indices 0 to 2.
            StackTraceElement[] top = rte.getStackTrace();
            StackTraceElement[] bottom = new Throwable().getStackTrace();
            StackTraceElement[] total =
                        ObjectArrays.concat(top,bottom,StackTraceElement.class);
            rte.setStackTrace(total);
            throw rte;
         // Status 2: the server asks for this session's stack trace, and the real status for the
         // request follows only after it is sent.
         case 2:
            StackTraceElement[] stackTrace = getStackTrace();
            connection.writeObject(stackTrace);
            // Recursive so that a server asking more than once, or ending with an error, is
            // handled the same way.
            readResponse();
            break;
         default:
            // Any other status byte means the stream is out of step, and is reported as an
            // IOException so callers abort.
            throw new IOException("Invalid status code " + status);
      }
   }

   /** Internal method to reset the session to its initial state.
    */
   @Override
   public void abortSessionState()
   {
      try {
         // Opcode 56 has no arguments and no results, so sendRequest's resend-on-reconnect
         // applies.
         sendRequest(56);
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   /** Request the version of the remote server.
    * @throws MinetraException if the version cannot be obtained.
    */
   public int getServerVersion()
   {
      try {
         sendRequest(1);
         // The version int follows the status byte.
         return connection.readInt();
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
      }
   }

   /**
    * Wire layout: opcode 6, authSession, prechecked, user name, password, a presence flag with the
    * optional database name, then the status byte.
    */
   private void sendLogin(String userName,
                          String password,
                          String databaseName,
                          boolean authSession,
                          boolean prechecked)
         throws IOException
   {
      connection.writeByte(6); // login
      connection.writeBoolean(authSession);
      connection.writeBoolean(prechecked);
      connection.writeUTF(userName);
      connection.writeUTF(password);
      connection.writeBoolean(databaseName != null);
      if(databaseName != null) {
          connection.writeUTF(databaseName);
      }
      readResponse();
      // Only an authenticating login gets identity data back; otherwise the reply is the status
      // byte alone.
      if(authSession) {
         long databasePage = connection.readLong();
         int userId = connection.readInt();
         int[] groupIds = null;
         // A user id of 0 comes with no group list and leaves groupIds null; for example user id 7
         // with a count of 2 reads two more ints as the group ids.
         if(userId != 0) {
             int groups = connection.readInt();
             groupIds = new int[groups];
             for(int i=0;i<groups;i++) {
                groupIds[i] = connection.readInt();
             }
         }
         setConnection(databasePage,userId,groupIds);
      }
   }

   /** Tries to set-up a physical connection with the server, logging in with the
    * specified user credentials.
    */
   public void loginSession(String userName, String password, String databaseName, boolean authSession, boolean prechecked)
   {
      try {
        // Opens a connection first when none is held; the login then gets one reconnect-and-retry
        // like the other setters.
        if (connection == null)
          reconnectSession();
        try {
          sendLogin(userName,password,databaseName,authSession,prechecked);
        } catch(IOException ioe) {
          reconnectSession();
          sendLogin(userName, password, databaseName,authSession,prechecked);
        }
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
      }
   }

   @Override
   public long allocatePageId(long ownerId, boolean temporaryPage)
   {
      // No reconnect here: a page id only makes sense inside the current server-side transaction,
      // so failure goes straight to abort.
      try {
         connection.writeByte(7);
         // The temporary flag is written before the owner id; the server reads fields in this
         // order.
         connection.writeBoolean(temporaryPage);
         connection.writeLong(ownerId);
         readResponse();
         return connection.readLong();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public long allocateSegmentPageId(Segment segmentRef, boolean temporaryPage)
   {
       try {
         connection.writeByte(8);
         connection.writeBoolean(temporaryPage);
         // The segment reference writes its own encoding directly onto the connection stream.
         segmentRef.write(connection);
         readResponse();
         return connection.readLong();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public void freePage(long id)
   {
      try {
         connection.writeByte(9);
         connection.writeLong(id);
         readResponse();
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public BufferFrame readPageImpl(long pageid, int lockType)
   {
      try {
      // A cached frame lets the request carry its LSN so the server can skip sending page data.
      BufferFrame p = getBufferPool().getCachedPage(pageid);
      if(p == null) {
         // Opcode 11: no cached copy, so the full page always follows the status byte.
         connection.writeByte(11);
         connection.writeLong(pageid);
         connection.writeInt(lockType);
         readResponse();
      } else {
         long lsn = p.getPageLsn();
         // Opcode 12 adds the cached LSN, and the server answers with an up-to-date flag.
         connection.writeByte(12);
         connection.writeLong(pageid);
         connection.writeInt(lockType);
         connection.writeLong(lsn);
         readResponse();
         boolean uptodate = connection.readBoolean();
         // Up to date means no page bytes follow, so the cached frame is returned as it is.
         if(uptodate) {
           return p;
         }
      }

      byte[] data;
      try {
         // Reached on a cache miss or a stale cache; in both cases page bytes follow on the
         // stream.
         p = getBufferPool().createPage(pageid,null);
         data = p.getData();
      } catch(Error error) {
         try {
            int pageSize = server.getPageSize();
            // Skips exactly getPageSize bytes, the length of a page image on the wire.
            for(int i=0;i<pageSize;i++) {
               connection.readByte();
            }
         } catch(Throwable t) {
            // Ignore any trouble skipping the page data, the
            // original error is rethrown below
         }
         throw error;
      }
      // Reads the page straight into the frame's backing array.
      connection.readFully(data);
      long reclsn = p.getPageLsn();
      // Only pages with a nonzero LSN after the read are put back into the buffer pool; a page
      // with LSN 0 is returned but not cached.
      if(reclsn != 0) {
         getBufferPool().putPage(pageid,p);
      }
      return p;
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public boolean hasPage(long ownerId, int lockType)
   {
      try {
         // The server answers with one boolean.
         connection.writeByte(13);
         connection.writeLong(ownerId);
         connection.writeInt(lockType);
         readResponse();
         return connection.readBoolean();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public void writePage(BufferFrame pageImpl, boolean updated)
   {
      try {
         // Update the buffer pool with the contents of the page.
         getBufferPool().updatePage(this,pageImpl);
         // prepareWrite runs before getData, so the bytes sent reflect the prepared page.
         pageImpl.prepareWrite();
         long pageid = pageImpl.getPageId();
         byte[] data = pageImpl.getData();
         connection.writeByte(14);
         connection.writeLong(pageid);
         connection.writeBoolean(updated);
         // The whole backing array is sent after the page id and updated flag, with no length
         // prefix; the server reads a fixed page size.
         connection.write(data);
         readResponse();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public Segment getSegmentRef(long pageid)
   {
      // Builds a local reference only; no request is sent until the reference is used.
      return new PersistentRef(this,pageid);
   }

   @Override
   public Segment createSegment(Database database, String id, boolean useDefault)
   {
      // Local object only; any server work happens when the segment is used.
      return new RemoteSegment(this,database,id,useDefault);
   }

   @Override
   public FileBase getSegmentInfo(long pageid)
   {
      // Local handle only; server calls happen through SessionFile's own methods.
      return new SessionFile(this,pageid);
   }

   public Database getDatabaseOfPage(long pageid)
   {
      try {
         // The server maps a page id to its database page, which is resolved locally through
         // getDatabaseAt.
         connection.writeByte(10);
         connection.writeLong(pageid);
         readResponse();
         long dbPage = connection.readLong();
         return getDatabaseAt(dbPage);
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public IterableIterator<RemoteSegmentBase> listSegments(final Database database)
   {
      try {
        // All segment names are read before the iterator is returned, so iteration sends no
        // requests and the connection stays free for other calls.
        final long dbpage = database.getPageId();
        connection.writeByte(16);
        connection.writeLong(dbpage);
        readResponse();
        final int num = connection.readInt();
        final String[] names = new String[num];
        for(int i=0;i<num;i++) {
            names[i] = connection.readUTF();
        }
        return new IterableIteratorBase<RemoteSegmentBase>() {
            // Position of the next name; it runs from 0 up to num.
            private int index;

            public boolean hasNext() {
                return index < num;
            }

            public RemoteSegmentBase next() {
                // The end is reached when index equals num; an empty list (num 0) throws on the
                // first call.
                if(index == num) {
                    throw new NoSuchElementException();
                }
                String name = names[index++];
                // Each step builds a new RemoteSegment for the name with useDefault false; nothing
                // is cached between calls.
                return new RemoteSegment(RemoteSession.this,database,name,false);
            }
        };
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public String getDatabaseName(Database database)
   {
      try {
         long dbpage = database.getPageId();
         // Read side of the rename pair; the name comes back as a UTF string.
         connection.writeByte(85);
         connection.writeLong(dbpage);
         readResponse();
         return connection.readUTF();
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public void setDatabaseName(Database database, String newDatabaseName)
   {
      try {
         long dbpage = database.getPageId();
         // Renames the database on the server; only the status byte is returned.
         connection.writeByte(86);
         connection.writeLong(dbpage);
         connection.writeUTF(newDatabaseName);
         readResponse();
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public void onBegin()
   {
      try {
         // Opcode 2 has no arguments, so it can use sendRequest's resend after reconnect.
         sendRequest(2);
         long transId = connection.readLong();
         // The server-assigned transaction id becomes the open page id that marks an active
         // transaction.
         setOpenPageId(transId);
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public void doCheckpoint(boolean downgradeLocks, int commitOption)
   {
      try {
         // The checkpoint flags go with the request, and the server returns the id of the
         // transaction that continues after it.
         connection.writeByte(3);
         connection.writeBoolean(downgradeLocks);
         connection.writeInt(commitOption);
         readResponse();
         long transId = connection.readLong();
         setOpenPageId(transId);
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006,e);
      }
   }

   @Override
   public void doCommit(boolean commit, int commitOption)
   {
      try {
         // Commit sends opcode 4 with the commit option; it has no null check, so it needs a live
         // connection.
         if(commit) {
            connection.writeByte(4);
            connection.writeInt(commitOption);
            readResponse();
         } else {
            // The rollback request is skipped when no connection is held, as after abort; the
            // local segment detach below still runs.
            if(connection != null) {
               connection.writeByte(5);
               readResponse();
            }
            SegmentDetachManager.getInstance().detachSegments(this);
         }
         // Clearing the open page id marks the session as no longer in a transaction, for both
         // commit and rollback.
         setOpenPageId(0);
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006,e);
      }
   }

   @Override
   public void openConnection(String userName, String password, String databaseName, boolean prechecked)
   {
      // Always an authenticating login, so the user id and group ids are set from the server's
      // reply.
      loginSession(userName,password,databaseName,true,prechecked);
   }

   @Override
   public String authenticateUser(String databaseName, CallbackHandler callbackHandler) 
   {
      try {
        // The optional database name is encoded as a presence flag followed by the string.
        connection.writeByte(45);
        connection.writeBoolean(databaseName != null);
        if(databaseName != null) {
            connection.writeUTF(databaseName);
        }
        // The server may ask for credentials any number of times; each round ends in readResponse,
        // and the loop exits only on success or an exception.
        while(true) {
          readResponse();
          // A true flag means authentication finished, and the identity follows in the same layout
          // as an authenticating login plus the user name first.
          if(connection.readBoolean()) {
            String userName = connection.readUTF();
            long databasePage = connection.readLong();
            int userId = connection.readInt();
            int[] groupIds = null;
            if(userId != 0) {
                int groups = connection.readInt();
                groupIds = new int[groups];
                for(int i=0;i<groups;i++) {
                   groupIds[i] = connection.readInt();
                }
            }
            setConnection(databasePage,userId,groupIds);
            return userName;
          } else {
            // A false flag carries a serialized Callback array that is filled in locally by the
            // handler.
            Callback[] callbacks = (Callback[]) connection.readObject();
            try {
              callbackHandler.handle(callbacks);
              // Success is reported as true plus the filled callbacks, so the server sees the
              // user's answers.
              connection.writeBoolean(true);
              connection.writeObject(callbacks);
            } catch(UnsupportedCallbackException uce) {
              // An unsupported callback is sent back as false plus the exception, and the loop
              // then waits for the server's next step.
              connection.writeBoolean(false);
              connection.writeObject(uce);
            }
          }
        }
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006,e);
      }
   }

   @Override
   public void onRollback()
   {
      // No action needed
   }

   @Override
   public Segment createNamedSegment(Database database, String id, String path, long maxSize)
   {
      try {
        connection.writeByte(17);
        connection.writeLong(database.getPageId());
        connection.writeUTF(id);
        connection.writeBoolean(path != null);
        if(path != null) {
           connection.writeUTF(path);
        }
        connection.writeLong(maxSize);
        readResponse();
        return new RemoteSegment(this,database,id,false);
      } catch(IOException e) {
         abort();
         throw new MinetraException(
            2006, e);
      }
   }

   @Override
   public Segment openNamedSegment(Database database, String id, String path,long maxSize)
   {
      try {
        connection.writeByte(48);
        connection.writeLong(database.getPageId());
        connection.writeUTF(id);
        connection.writeBoolean(path != null);
        if(path != null) {
           connection.writeUTF(path);
        }
        connection.writeLong(maxSize);
        readResponse();
        return new RemoteSegment(this,database,id,false);
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public void copyStateFrom(AbstractSession sourceSession)
   {
      // Throws ClassCastException if the source session is not a RemoteSession.
      RemoteSession source = (RemoteSession) sourceSession;
      // hasPendingWork is itself a server round trip; pending work blocks the clone.
      if(hasPendingWork()) {
         throw new MinetraException(2,
                                  "The clone operation is not allowed for " +
                                  "XA transactions");
      }
      // The cached settings are copied before contacting the server, so a later reconnect replays
      // the source's values.
      sessionName = source.sessionName;
      waitOption = source.waitOption;
      xa = source.xa;
      timeout = source.timeout;
      try {
         connection.writeByte(96);
         // The server finds the source session by the source connection's local socket address.
         connection.writeObject(source.connection.getLocalSocketAddress());
         readResponse();
         boolean readonly = connection.readBoolean();
         // The read-only flag and transaction id come from the server; the open transaction id is
         // then set from that reply.
         long transactionId = connection.readLong();

         setReadOnlyFlag(readonly);
         setOpenPageId(transactionId);
     } catch(IOException e) {
        abort();
        throw new MinetraException(2006,e);
     }
   }

   @Override
   public AdminBase getFederation()
   {
      // Rejected while a transaction is active; the returned object is built locally around this
      // session.
      checkNoTransaction();
      return new RemoteDatabaseAdministration(this);
   }

   public int getWaitOption()
   {
      try {
         // Queries the server instead of returning the cached field.
         sendRequest(18);
         return connection.readInt();
       } catch(IOException e) {
          abort();
          throw new MinetraException(2006, e);
       }
   }

   private void sendWaitOption(int option)
      throws IOException
   {
     connection.writeByte(19);
     connection.writeInt(option);
     readResponse();
     // The cache is updated only after the server accepts, so reconnectSession never replays a
     // rejected value.
     waitOption = option;
   }

   public void setWaitOption(int option)
   {
      // checkJoined runs before any I/O.
      checkJoined();
      try {
        // With a transaction open the request is sent once, with no reconnect, so a failure aborts
        // instead of moving to a new connection.
        if(isOpen()) {
          sendWaitOption(option);
        } else {
          if(connection == null) {
            reconnectSession();
          }
          try {
            sendWaitOption(option);
          } catch(IOException ioe) {
            reconnectSession();
            sendWaitOption(option);
          }
        }
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006,e);
      }
   }

    private void sendXa(boolean option)
        throws IOException
    {
        connection.writeByte(109);
        connection.writeBoolean(option);
        readResponse();
        // Cached only on success, like the other replayed settings.
        xa = option;
    }

    @Override
    public void closeStore(boolean option)
    {
        checkJoined();
        try {
            if(isOpen()) {
                // The XA option may only change between transactions; this check runs before any
                // connection work.
                throw new MinetraException(2,
                                         "To set XA option for opened " +
                                         "transaction is not allowed");
            }

            if(connection == null) {
                reconnectSession();
            }
            try {
                sendXa(option);
            } catch(IOException ioe) {
                reconnectSession();
                sendXa(option);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006,e);
        }
    }


    @Override
    public boolean hasPendingWork()
    {
        try {
            // Opcode 108 takes no arguments and returns one boolean.
            sendRequest(108);
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private void sendTimeout(long timeout)
        throws IOException
    {
        connection.writeByte(115);
        connection.writeLong(timeout);
        readResponse();
        // Stored in the field replayed by reconnectSession.
        this.timeout = timeout;
    }

    @Override
    public void setSnapshotTime(long timeout)
    {
        checkJoined();
        try {
            // Like closeStore, refused while a transaction is open.
            if(isOpen()) {
                throw new MinetraException
                    (2,
                     "To set prepared transactions timeout is not allowed " +
                     "when the transaction is opened");
            }

            if(connection == null) {
                reconnectSession();
            }
            try {
                sendTimeout(timeout);
            } catch(IOException ioe) {
                reconnectSession();
                sendTimeout(timeout);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006,e);
        }
    }


    @Override
    public long getSnapshotTime()
    {
        try {
            // Reads the current value back from the server, not the cached timeout field.
            sendRequest(114);
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

   public Xid[] recover()
   {
       try {
           // Each entry is length-prefixed global id bytes, length-prefixed branch qualifier
           // bytes, then the format id.
           sendRequest(110);
           ArrayList<Xid> xids = new ArrayList<Xid>();
           int size = connection.readInt();
           // A count of 0 returns an empty array, not null.
           for(int i = 0; i < size; i++) {
               int gtridLen = connection.readInt();
               byte[] gtrid = new byte[gtridLen];
               connection.readFully(gtrid);
               int bqualLen = connection.readInt();
               byte[] bqual = new byte[bqualLen];
               connection.readFully(bqual);
               int formatId = connection.readInt();
               xids.add(new XaTransactionId(gtrid,bqual,formatId));
           }
           return xids.toArray(new Xid[xids.size()]);
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

    /**
     * Shared by prepare, commit and rollback: the work argument is the opcode, followed by the Xid
     * with int length prefixes.
     */
    private Pair<Boolean, Integer> xaOperation(Xid xid, int work)
    {
        try {
            connection.writeByte(work);
            connection.writeInt(xid.getGlobalTransactionId().length);
            connection.write(xid.getGlobalTransactionId());
            connection.writeInt(xid.getBranchQualifier().length);
            connection.write(xid.getBranchQualifier());
            connection.writeInt(xid.getFormatId());
            readResponse();
            boolean success = connection.readBoolean();
            // The error code is on the wire only when success is false; on success 0 is returned
            // without reading further.
            int errorCode = 0;
            if(success == false) {
                errorCode = connection.readInt();
            }
            return new Pair<>(success, errorCode);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public Pair<Boolean, Integer> xaPrepare(Xid xid)
    {
        // The pair holds the server's success flag and, on failure, its error code.
        return xaOperation(xid, 111);
    }

    public Pair<Boolean, Integer> xaCommit(Xid xid)
    {
        return xaOperation(xid, 112);
    }

    public Pair<Boolean, Integer> xaRollback(Xid xid)
    {
        return xaOperation(xid, 113);
    }

    private boolean sendReadOnly(boolean mode)
        throws IOException
    {
        // Returns the mode the server actually applied, which may differ from the one requested.
        connection.writeByte(15);
        connection.writeBoolean(mode);
        readResponse();
        return connection.readBoolean();

    }

    @Override
    public boolean applyReadOnlyMode(boolean mode)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                return sendReadOnly(mode);
            } catch(IOException ioe) {
                reconnectSession();
                return sendReadOnly(mode);
            }
        }catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public void onInterrupt()
    {
        // Tells the server object to drop this connection's local address; it needs a live
        // connection.
        server.removeAddress(connection.getLocalSocketAddress());
    }

    private void sendAddress(SocketAddress address)
        throws IOException
    {
        // The address is sent as a serialized object.
        connection.writeByte(55);
        connection.writeObject(address);
        readResponse();
    }

    public void registerAddress(SocketAddress address)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                sendAddress(address);
            } catch(IOException ioe) {
                reconnectSession();
                sendAddress(address);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public MinetraSessionIf.TimeStamp getUpdateTimeStamp()
    {
        try {
            sendRequest(58);
            // The returned LSN is wrapped locally as a TimeStamp for later use with
            // waitForTimeStamp.
            long lsn = connection.readLong();
            return new AbstractSession.TimeStampImpl(lsn);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private boolean sendWaitForTimeStamp(long lsn, long timeout)
        throws IOException
    {
        connection.writeByte(59);
        connection.writeLong(lsn);
        // The server answers with a boolean after waiting up to the given timeout.
        connection.writeLong(timeout); 
        readResponse();
        return connection.readBoolean();
    }

    public boolean waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp, long timeout)
    {
        // Throws ClassCastException unless the stamp is a TimeStampImpl such as the one from
        // getUpdateTimeStamp.
        AbstractSession.TimeStampImpl ts = (AbstractSession.TimeStampImpl)timeStamp;
        long lsn = ts.longValue();
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                return sendWaitForTimeStamp(lsn, timeout);
            } catch(IOException ioe) {
                reconnectSession();
                return sendWaitForTimeStamp(lsn, timeout);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }            
    }

    public Database createDatabase(String databaseName, String dbaPassword, String path, long maxSize)
   {
       try {
           connection.writeByte(20);
           connection.writeUTF(databaseName);
           connection.writeUTF(dbaPassword);
           // An optional path uses the same presence-flag encoding as the other optional strings.
           connection.writeBoolean(path != null);
           if(path != null) {
               connection.writeUTF(path);
           }
           connection.writeLong(maxSize);
           readResponse();
           // The new database is identified by its page id and resolved locally.
           long dbpage = connection.readLong();
           return getDatabaseAt(dbpage);
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public void deleteDatabase(String databaseName)
   {
       try {
           connection.writeByte(21);
           connection.writeUTF(databaseName);
           readResponse();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public IterableIterator<String> getDatabaseNames()
   {
       try {
           sendRequest(22);
           // The names are read eagerly and wrapped as an iterator over a fixed list.
           final int num = connection.readInt();
           final String[] names = new String[num];
           for(int i=0;i<num;i++) {
               names[i] = connection.readUTF();
           }
           return IterableIterators.wrap(Arrays.asList(names).iterator());
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public String getLicenseKey()
   {
       try {
           sendRequest(23);
           // A false flag means no key is stored, and null is returned with no string read.
           return connection.readBoolean() ? connection.readUTF() : null;
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public boolean hasDatabase(String name)
   {
       try {
           connection.writeByte(24);
           connection.writeUTF(name);
           readResponse();
           // The existence check is a single server boolean.
           return connection.readBoolean();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public void setSuperUserPassword(String newPassword)
   {
       try {
           connection.writeByte(25);
           connection.writeUTF(newPassword);
           readResponse();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public void setLicenseKey(String key)
   {
       try {
           connection.writeByte(26);
           connection.writeUTF(key);
           readResponse();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public Database openDatabase(String name)
   {
       try {
           connection.writeByte(27);
           connection.writeUTF(name);
           readResponse();
           long dbpage = connection.readLong();
           // Resolves the database from the returned page id, as createDatabase does.
           return getDatabaseAt(dbpage);
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   /*
    * internal file management
    */
   public String getPageName(long pageid, boolean path)
   {
       try {
           connection.writeByte(28);
           connection.writeLong(pageid);
           connection.writeBoolean(path);
           readResponse();
           // The path flag picks what the server returns; an absent name comes back as null.
           return connection.readBoolean() ? connection.readUTF() : null;
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public long getPageMaxSize(long pageid)
   {
       try {
           connection.writeByte(29);
           connection.writeLong(pageid);
           readResponse();
           return connection.readLong();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }

   }

   public void setPageMaxSize(long pageid, long maxSize)
   {
       try {
           connection.writeByte(30);
           connection.writeLong(pageid);
           connection.writeLong(maxSize);
           readResponse();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public FileBase createFileAtPath(Segment segment, String path, long maxSize)
   {
       try {
           connection.writeByte(31);
           // Field order here is path flag, path, maxSize and then the segment, and the server
           // reads them in that order.
           connection.writeBoolean(path != null);
           if(path != null) {
               connection.writeUTF(path);
           }
           connection.writeLong(maxSize);
           segment.write(connection);
           readResponse();
           long pageid = connection.readLong();
           // The file is identified by the page id the server returns.
           return new SessionFile(this,pageid);
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public FileBase createFile(Segment segment)
   {
       try {
           connection.writeByte(32);
           segment.write(connection);
           readResponse();
           long pageid = connection.readLong();
           return new SessionFile(this,pageid);
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }

   public IterableIterator<SessionFile> getFiles(Segment segment)
   {
         try {
            connection.writeByte(33);
            segment.write(connection);
            readResponse();
            final int num = connection.readInt();
            // All file page ids are read up front and turned into local SessionFile handles.
            SessionFile[] files = new SessionFile[num];
            for(int i=0;i<num;i++) {
                long pageid = connection.readLong();
                files[i] = new SessionFile(this,pageid);
            }
            return IterableIterators.wrap(Arrays.asList(files).iterator());
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
   }

   public long getSegmentSize(Segment segment)
   {
         try {
             connection.writeByte(46);
             segment.write(connection);
             readResponse();
             // Size in the unit the server reports, read as a long.
             return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
   }

    public void deleteSegment(Segment segment)
    {
        try {
            connection.writeByte(34);
            segment.write(connection);
            // Only the status byte is returned; errors arrive as a server exception through
            // readResponse.
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public String getSegmentName(Segment segment)
    {
        try {
            connection.writeByte(35);
            segment.write(connection);
            readResponse();
            // The name comes back as one UTF string.
            return connection.readUTF();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public boolean isSegmentValid(Segment segment)
    {
        try {
            connection.writeByte(73);
            segment.write(connection);
            readResponse();
            // The validity check is a single server boolean.
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public long getCurrentPageSize(long pageid)
    {
        try {
            connection.writeByte(36);
            connection.writeLong(pageid);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public boolean getKeepLogFiles()
    {
        try {
            // No arguments but also no reconnect retry, unlike methods built on sendRequest.
            connection.writeByte(37);
            readResponse();
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void setKeepLogFiles(boolean keepLogFiles)
    {
        try {
            connection.writeByte(38);
            connection.writeBoolean(keepLogFiles);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }

    }

    /**
     * Copies until the input reaches end of stream, in chunks of up to 8192 bytes.
     */
    private static void copyChannel(ReadableByteChannel in, WritableByteChannel out)
        throws IOException
    {
        int bufsize = 8192;
        // A direct buffer is allocated on each call and dropped when the copy ends.
        ByteBuffer buf = ByteBuffer.allocateDirect(bufsize);
        while(true) {
            buf.clear();
            int bytes = 0;
            // Fills the buffer until it is full or the input ends, so partial reads are merged;
            // for example 20000 bytes are written as 8192, 8192 and 3616.
            do {
                bytes = in.read(buf);
            } while(buf.hasRemaining() && bytes >= 0);

            buf.flip();
            // write may take fewer bytes than remain, so it repeats until the buffer is drained.
            while(buf.hasRemaining()) {
                out.write(buf);
            }
            // The end is checked after writing, so the final partial buffer is never lost.
            if(bytes < 0) {
                break;
            }
        }
    }

    @Override
    public void dumpToChannel(Library library, WritableByteChannel out)
   {
       // The position is captured before any server traffic and sent later with the dump request.
       long ps = library.getPosition();
       checkUserSession();
       try {
         // Opcode 39 returns an id that links the separate data socket to this session.
         connection.writeByte(39);
         readResponse();
         int id = connection.readInt();
         
         Socket backupSocket = server.openSocket();
         try {
             // The data socket's 5-byte header is the byte 2 followed by the id as a 4-byte int
             // written at offset 1.
             byte[] buf = new byte[1+4];
             buf[0] = 2;
             Page.writeInt(buf,1,id);
             backupSocket.getOutputStream().write(buf);
             InputStream backupStream = backupSocket.getInputStream();
             // Blocks until the server sends one byte, so the dump request below is sent only
             // after the data socket is accepted.
             backupStream.read();
             connection.writeByte(140);
             connection.writeInt(id);
             connection.writeLong(ps);
             // Only a flush here: the data arrives on the data socket, and the final status is
             // read after the copy.
             connection.flush();
             // Sockets created without a channel return null, so the stream is wrapped in a
             // channel instead.
             ReadableByteChannel channel = backupSocket.getChannel();
             if(channel == null) {
                channel = Channels.newChannel(backupStream);
             }
             copyChannel(channel,out);
         } finally {
            // The data socket is closed even when copying fails.
            backupSocket.close();
         }
         // The final status on the main connection reports whether the server finished the dump
         // without error.
         readResponse();
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }

   }

    public void backup(WritableByteChannel out, int options,String[] segmentIds)
    {
        try {
            // Same two-socket handshake as dumpToChannel, with opcode 40 and backup options in
            // place of the position.
            connection.writeByte(39);
            readResponse();
            int id = connection.readInt();

            Socket backupSocket = server.openSocket();
            try {
                byte[] buf = new byte[1+4];
                buf[0] = 2;
                Page.writeInt(buf, 1, id);
                backupSocket.getOutputStream().write(buf);
                InputStream backupStream = backupSocket.getInputStream();
                backupStream.read();
                connection.writeByte(40);
                connection.writeInt(id);
                connection.writeInt(options);
                int segments = 0;
                // A null segment list is sent as a count of 0, the same encoding as an empty
                // array.
                if(segmentIds != null) {
                    segments = segmentIds.length;
                }
                connection.writeInt(segments);
                if(segments > 0) {
                  for(int i=0;i<segmentIds.length;i++) {
                    connection.writeUTF(segmentIds[i]);
                  }
                }
                connection.flush();
                ReadableByteChannel channel = backupSocket.getChannel();
                if(channel == null) {
                   channel = Channels.newChannel(backupStream);
                }
                copyChannel(channel,out);
            } finally {
               backupSocket.close();
            }
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }


   private void setReplicatorRegistered(boolean register, String id)
   {
      // A null id fails the assertion before any bytes are sent.
      Assert.paramNotNull(id,"id");
      try {
          connection.writeByte(52);
          connection.writeBoolean(register);
          connection.writeUTF(id);
          readResponse();
       } catch(IOException e) {
          abort();
          throw new MinetraException(2006, e);
       }
   }

   public void registerReplicator(String id)
   {
       setReplicatorRegistered(true,id);
   }

   public void unregisterReplicator(String id)
   {
       setReplicatorRegistered(false,id);
   }

   public IterableIterator<String> getReplicators()
   {
     try {
       sendRequest(53);
       ArrayList<String> replicators = new ArrayList<String>();
       // The list ends with a false flag instead of a count.
       while(connection.readBoolean()) {
           replicators.add(connection.readUTF());
       }
       return IterableIterators.wrap(replicators.iterator());
     } catch(IOException e) {
      abort();
      throw new MinetraException(2006, e);
     }
   }

   public void shutdown(String[] replicatorIds )
   {
      // No active transaction and no open session are allowed before shutdown is sent.
      checkNoTransaction();
      checkNotOpen();
      try {
        connection.writeByte(54);
        // A null id array is sent as a count of 0.
        if (replicatorIds == null) {
            connection.writeInt(0);
        } else {
            connection.writeInt(replicatorIds.length);
            for(int i=0;i<replicatorIds.length;i++) {
                    connection.writeUTF(replicatorIds[i]);
            }
        }
        readResponse();
      } catch(IOException ioe) {
        abort();
        throw new MinetraException(2006,ioe);
      }
   }

    private void sendDiskWrites(boolean suspend, int options)
        throws IOException
    {
        connection.writeByte(60);
        connection.writeBoolean(suspend);
        connection.writeInt(options);
        readResponse();
    }


    private void setDiskWritesSuspended(boolean suspend, int options)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                sendDiskWrites(suspend, options);
            } catch(IOException ioe) {
                reconnectSession();
                sendDiskWrites(suspend, options);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void suspendDiskWrites(int options)
    {
        // Suspend and resume both require that no transaction is active; resume always sends
        // options 0.
        checkNoTransaction();
        setDiskWritesSuspended(true, options);
    }

    public void resumeDiskWrites()
    {
        checkNoTransaction();
        setDiskWritesSuspended(false, 0);
    }

    private void sendReplicatorConfig(String master, String replicatorId)
        throws IOException
     {
         connection.writeByte(84);
         // Master and replicator id are both optional and use the presence-flag encoding.
         connection.writeBoolean(master != null);
         if(master != null) {
             connection.writeUTF(master);
         }
         connection.writeBoolean(replicatorId != null);
         if (replicatorId != null) {
             connection.writeUTF(replicatorId);
         }
         readResponse();
     }


    public void reconfigureReplicator(String master, String replicatorId)
    {
        checkNoTransaction();
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                sendReplicatorConfig(master,replicatorId);
            } catch(IOException ioe) {
              reconnectSession();
              sendReplicatorConfig(master,replicatorId);
            }
        } catch(IOException e) {
          abort();
          throw new MinetraException(2006, e);
        }
    }

    @Override
    public int doPrepare(Xid xid)
    {
        try {
            // Each Xid part is read once and then written with single-byte length prefixes, unlike
            // xaOperation's int prefixes.
            byte[] gtrid = xid.getGlobalTransactionId();
            byte[] bqual = xid.getBranchQualifier();
            int formatId = xid.getFormatId();
            connection.writeByte(41);
            connection.writeByte(gtrid.length);
            connection.write(gtrid);
            connection.writeByte(bqual.length);
            connection.write(bqual);
            connection.writeInt(formatId);
            readResponse();
            // Returns the int result the server sends after preparing.
            return connection.readInt();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private byte[] readSessionInfo()
        throws IOException
    {
        connection.writeByte(42);
        readResponse();
        // The session information is a length-prefixed byte block.
        int length = connection.readInt();
        byte[] data = new byte[length];
        connection.readFully(data);
        return data;
    }

    public void printSessionInformation(PrintWriter pw)
    {
        try {
            byte[] data;
            if (connection == null) {
                reconnectSession();
            }
            try {
                data = readSessionInfo();
            } catch (IOException ioe) {
                reconnectSession();
                data = readSessionInfo();
            }
            String info;
            try {
                // Decoded as UTF-8; an unsupported encoding becomes MinetraException 2 without
                // abort, since the connection is still in step.
                info =  new String(data,"UTF-8");
            } catch(UnsupportedEncodingException e) {
                throw new MinetraException(2,e);
            }
            // StringTokenizer yields no empty tokens, so blank lines are dropped; for example
            // "a\n\nb" prints two lines.
            StringTokenizer tokenizer = new StringTokenizer(info,"\n");
            while(tokenizer.hasMoreTokens()) {
                pw.println(tokenizer.nextToken());
            }
            // Flushed so the output appears even when the writer buffers.
            pw.flush();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }
    
    public String getServerInfo()
    {
        try {
            sendRequest(43);
            // The server information comes back as one UTF string.
            return connection.readUTF();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public int getMaxOpenDataFiles()
    {
        try {
            // Read-only query with no arguments, so sendRequest can resend it after reconnect.
            sendRequest(50);
            return connection.readInt();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private void sendMaxOpenDataFiles(int numFiles)
        throws IOException
    {
        connection.writeByte(51);
        connection.writeInt(numFiles);
        readResponse();
    }

    public void setMaxOpenDataFiles(int numFiles)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                sendMaxOpenDataFiles(numFiles);
            } catch(IOException ioe) {
                reconnectSession();
                sendMaxOpenDataFiles(numFiles);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public boolean usesJavaAuthentication()
    {
        try {
            // Opcode 44 takes no arguments and returns one boolean.
            sendRequest(44);
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private void readSocketAddresses(List<SocketAddress> result)
        throws IOException
    {
        // Addresses are appended to the caller's list until the server sends a false flag.
        connection.writeByte(57);
        readResponse();
        while(connection.readBoolean()) {
            SocketAddress address =
                (SocketAddress)connection.readObject();
            result.add(address);
        }
    }

    public void collectSocketAddresses(List<SocketAddress> result)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                readSocketAddresses(result);
            } catch(IOException ioe) {
                reconnectSession();
                readSocketAddresses(result);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    private boolean sendCheckAddress(SocketAddress address)
        throws IOException
    {
        connection.writeByte(49);
        // The address goes as a serialized object, and the server answers with a boolean.
        connection.writeObject(address);
        readResponse();
        return connection.readBoolean();
    }

    public boolean checkAddress(SocketAddress address)
    {
        try {
            if(connection == null) {
                reconnectSession();
            }
            try {
                return sendCheckAddress(address);
            } catch(IOException ioe) {
                reconnectSession();
                return sendCheckAddress(address);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }        
    }

    @Override
    public long createBTree(Segment segment, int valuesize, int options)
    {
        try {
            // Value size and options go before the segment; the server returns the new tree's root
            // page id.
            connection.writeByte(61);
            connection.writeInt(valuesize);
            connection.writeInt(options);
            segment.write(connection);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public AbstractBTree openBTree(long rootpage)
    {
        // A local handle only; its operations call back into this session with the root page.
        return new BTreeIndexHandle(this,rootpage);
    }

    /**
    * This method adds a key to a stored collection.
    */
    public void addKey(long rootpage, byte[] searchKey)
    {
        try {
            connection.writeByte(62);
            connection.writeLong(rootpage);
            // The key is length-prefixed raw bytes.
            connection.writeInt(searchKey.length);
            connection.write(searchKey);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void removeKey(long rootpage, byte[] searchKey)
    {
        try {
            connection.writeByte(63);
            connection.writeLong(rootpage);
            connection.writeInt(searchKey.length);
            connection.write(searchKey);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * This method returns the size of a stored collection.
     */
    public long getKeyCount(long rootpage)
    {
        try {
            connection.writeByte(116);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void openIterator(BTreeIterator iterator,
                             long rootpage,
                             byte[] startKey,
                             boolean startPrefix,
                             boolean startExclusive,
                             boolean descending)
    {
        try {
            connection.writeByte(74);
            connection.writeLong(rootpage);
            // A null start key is encoded as length -1 with no bytes, unlike an empty key, which
            // is length 0.
            if(startKey == null) {
                connection.writeInt(-1);
            } else {
                connection.writeInt(startKey.length);
                connection.write(startKey);
            }
            connection.writeBoolean(startPrefix);
            connection.writeBoolean(startExclusive);
            connection.writeBoolean(descending);
            readResponse();
            // The iterator reads its first batch directly off the stream, so the connection must
            // also be a DataInput or a ClassCastException is thrown.
            iterator.readBatch((DataInput) connection);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);            
        }
    }

    public void nextIteratorBatch(BTreeIterator iterator)
    {
        try {
            connection.writeByte(68);
            // The iterator writes its own position, so the server resumes where the last batch
            // ended.
            iterator.writeState(connection);
            readResponse();
            iterator.readBatch((DataInput) connection);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);            
        }       
    }

    public IdIterator lookupKey(long rootpage, byte[] key, int lockType)
    {
        try {
            connection.writeByte(66);
            connection.writeLong(rootpage);
            // Uses the same -1 encoding for a null key as openIterator.
            if(key == null) {
                connection.writeInt(-1);
            } else {
                connection.writeInt(key.length);
                connection.write(key);
            }
            connection.writeInt(lockType);
            readResponse();
            // An empty result gives null, not an empty iterator.
            return readLookupResult();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public IndexResult searchFullText(long rootpage, List<Integer> keyTypeList,
                                       Query query, List<?> fixedKeys,
                                       int ftiIndex,
                                       long numberOfIndexedValues)
    {

        try {
            connection.writeByte(95);
            connection.writeLong(rootpage);
            // Key types are count-prefixed ints, followed by the serialized query and the
            // full-text key's index.
            connection.writeInt(keyTypeList.size());
            for(int keyType: keyTypeList) {
                connection.writeInt(keyType);
            }
            connection.writeObject(query);
            connection.writeInt(ftiIndex);

            if(fixedKeys == null) {
                connection.writeInt(0);
            } else {
                // The count sent is the full list size, but the entry at ftiIndex is skipped; for
                // example size 3 with ftiIndex 1 sends 3 and then entries 0 and 2.
                int size = fixedKeys.size();
                connection.writeInt(size);
                for(int i=0;i<size;i++) {
                    if (i != ftiIndex) {
                        connection.writeObject(fixedKeys.get(i));
                    }
                }
            }
            connection.writeLong(numberOfIndexedValues);
            readResponse();
            // Scores are read only when the query asks for them, which must match what the server
            // writes.
            return readPostings(query.isCalculateScores());
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006,e);
        }
    }

    /**
     * Reads a length-prefixed, self-contained Java serialization block with its own
     * ObjectInputStream, so its stream header does not clash with the connection's.
     */
    private Object readObject()
        throws IOException
    {
        int size = connection.readInt();
        byte[] data = new byte[size];
        connection.readFully(data);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        try {
            return ois.readObject();
        } catch(ClassNotFoundException cnfe) {
            // Wrapped as IOException so callers handle a missing class through their usual abort
            // path.
            IOException ioe = new IOException();
            ioe.initCause(cnfe);
            throw ioe;
        }
    }


    private Iterator<List<?>> readKeyIterator()
        throws IOException
    {
        int n = connection.readInt();
        // A count of 0 means no keys and returns null; otherwise a cursor id follows the keys.
        if(n == 0) {
            return null;
        } else {
            List<List<?>> keys = new ArrayList<List<?>>();
            for(int i=0;i<n;i++) {
                keys.add((List<?>)readObject());
            }
            int id = connection.readInt();
            // The cursor gets the first batch and the id; fetchKeys serves later batches for a
            // nonzero id.
            return new KeyCursor(this,id,keys);
        }
    }


    private RemoteNodeIterator readPostings(boolean needScore)
        throws IOException
    {
        int n = connection.readInt();
        if(n == 0) {
            return null;
        } else {
            // When scores are requested each entry is a long followed by a double; for example n 2
            // reads long, double, long, double, then the cursor id.
            long[] values = new long[n];
            double[] scores = null;
            if (needScore) {
                scores = new double[n];
            }
            for(int i=0;i<n;i++) {
                values[i] = connection.readLong();
                if(needScore) {
                    scores[i] = connection.readDouble();
                }
            }
            int id = connection.readInt();
            // The id lets the iterator fetch more postings later through fetchPostingScores.
            return new RemoteNodeIterator(this,id,values, scores);
        }
    }

    private IdIterator readLookupResult()
       throws IOException
    {
        int n = connection.readInt();
        if(n == 0) {
            return null;
        } else {
            long[] values = new long[n];
            for(int i=0;i<n;i++) {
                values[i] = connection.readLong();
            }
            // The trailing id is passed to LongValueIterator for later fetchValues calls.
            int id = connection.readInt();
            return new LongValueIterator(this,id,values);
        }
    }

    public long[] fetchValues(int id)
    {
        // Id 0 means there is nothing more on the server, so null is returned with no round trip.
        if(id == 0) {
            return null;
        }
        try {
            connection.writeByte(69);
            connection.writeInt(id);
            readResponse();
            int n = connection.readInt();
            // A zero count also returns null, which callers read as the end of results.
            if(n == 0) {
                return null;
            } else {
                long[] values = new long[n];
                for(int i=0;i<n;i++) {
                    values[i] = connection.readLong();
                }
                return values;
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

   public long acquireLock(long rootpage, int lockType, long timeout)
   {
      try {
         connection.writeByte(89);
         connection.writeLong(rootpage);
         connection.writeInt(lockType);
         connection.writeLong(timeout);
         readResponse();
         // The lock call returns the long the server reports.
         return connection.readLong();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   public long[] getIndexStatistics(long rootpage)
   {
       try {
           connection.writeByte(93);
           connection.writeLong(rootpage);
           readResponse();
           long numberOfKeys = connection.readLong();
           long numberOfNodes = connection.readLong();
           long numberOfIndexedNodes = connection.readLong();
           // Order in the array: keys, nodes, indexed nodes, as the server sends them.
           return new long[] {numberOfKeys,numberOfNodes,numberOfIndexedNodes};
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
   }


    public long getNodeCount(long rootpage)
    {
        try {
            connection.writeByte(92);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void clearIndex(long rootpage)
    {
        try {
            connection.writeByte(67);
            connection.writeLong(rootpage);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public long getTreeDepth(long rootpage)
    {
      try {
         connection.writeByte(80);
         connection.writeLong(rootpage);
         readResponse();
         return connection.readLong();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
    }

    public long getTreeLeafCount(long rootpage)
    {
      try {
         connection.writeByte(81);
         connection.writeLong(rootpage);
         readResponse();
         return connection.readLong();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
    }

    public void setTreeRoot(long rootpage,long id)
    {
        try {
          connection.writeByte(82);
          connection.writeLong(rootpage);
          connection.writeLong(id);
          readResponse();
        } catch(IOException e) {
          abort();
          throw new MinetraException(2006, e);
        }
    }

    @Override
    public long[] getSegmentPageIds(Segment segment)
    {
        try {
          connection.writeByte(75);
          segment.write(connection);
          readResponse();
          // Two page ids are returned, in server order, at indices 0 and 1.
          long[] result = new long[2];
          result[0] = connection.readLong();
          result[1] = connection.readLong();
          return result;
        } catch(IOException e) {
          abort();
          throw new MinetraException(2006, e);
        }
    }

    @Override
    public ValueCursor getPageBuffer(long rootpage)
    {
      // Local wrapper only; name lookups go through getNameCode and getNameForCode.
      return new NameTable(this,rootpage);
    }

    public int getNameCode(long rootpage, String name, boolean assignWhenMissing)
    {
       try {
         connection.writeByte(76);
         connection.writeLong(rootpage);
         connection.writeUTF(name);
         // With assignWhenMissing false, an unknown name returns whatever code the server uses for
         // "absent".
         connection.writeBoolean(assignWhenMissing);
         readResponse();
         return connection.readInt();
       } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
       }
    }

    public String getNameForCode(long rootpage,int code)
    {
       try {
         connection.writeByte(77);
         connection.writeLong(rootpage);
         connection.writeInt(code);
         readResponse();
         return connection.readUTF();
       } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
       }
    }

    public void clearNames(long rootpage)
    {
       try {
         connection.writeByte(78);
         connection.writeLong(rootpage);
         readResponse();
       } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
       }
    }

    public int getValueCount(long rootpage)
    {
       try {
        connection.writeByte(94);
        connection.writeLong(rootpage);
        readResponse();
        return connection.readInt();
       } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
       }
    }


    public int getPageCount(long rootpage)
    {
       try {
         connection.writeByte(79);
         connection.writeLong(rootpage);
         readResponse();
         return connection.readInt();
       } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
       }
    }

    public String[] getReplicationInfo()
    {
        try {
            sendRequest(83);
            // Either entry may be null when the server's presence flag is false.
            String replicationMaster =
                connection.readBoolean() ? connection.readUTF() : null;
            String replicationId =
                connection.readBoolean() ? connection.readUTF() : null;
            return new String[] {replicationMaster, replicationId};
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

  public Set<String> getKeys()
   {
      try {
         sendRequest(70);
         int n = connection.readInt();
         // Sized for n entries at load factor 0.5 so filling it needs no rehash; for example n 10
         // asks for capacity 20, which HashMap rounds to 32 with threshold 16. Insertion order
         // follows the server, and duplicates collapse.
         Set<String> keys = new LinkedHashSet<String>(n << 1,0.5f);
         for(int i = 0; i < n; i++) {
            String key = connection.readUTF();
            keys.add(key);
         }
         return keys;
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }

   private long sendGetCounter(String key)
        throws IOException
    {
        connection.writeByte(71);
        connection.writeUTF(key);
        readResponse();
        // Returns the counter's current value as a long.
        return connection.readLong();
   }

   public long getCounter(String key)
   {
      try {
          if(connection == null) {
              reconnectSession();
          }
          try {
              return sendGetCounter(key);
          } catch(IOException ioe) {
              reconnectSession();
              return sendGetCounter(key);
          }
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
      }
   }

   private long sendSetCounter(String key, long newValue)
        throws IOException
   {
      connection.writeByte(72);
      connection.writeUTF(key);
      connection.writeLong(newValue);
      readResponse();
      // The server returns a long after setting the counter.
      return connection.readLong();
   }

   public long setCounter(String key, long newValue)
   {
      try {
          if(connection == null) {
              reconnectSession();
          }
          try {
              return sendSetCounter(key, newValue);
          } catch(IOException ioe) {
              reconnectSession();
              return sendSetCounter(key, newValue);
          }
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
      }
   }

   public boolean getStoreStackTraceInLock()
   {
        try {
            sendRequest(87);
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
   }

   private void sendStoreStackTrace(boolean storeStackTraceInLock)
        throws IOException
    {
        connection.writeByte(88);
        connection.writeBoolean(storeStackTraceInLock);
        readResponse();
    }

    public void setStoreStackTraceInLock(boolean storeStackTraceInLock)
    {
       try {
           if(connection == null) {
               reconnectSession();
           }
           try {
               sendStoreStackTrace(storeStackTraceInLock);
           } catch(IOException ioe) {
               reconnectSession();
               sendStoreStackTrace(storeStackTraceInLock);
           }
       } catch(IOException e) {
           abort();
           throw new MinetraException(2006, e);
       }
    }


    public String getSessionName() 
    {
        try {
            sendRequest(90);
            // Asks the server; null when it reports no name, which may differ from the cached
            // field.
            return connection.readBoolean() ? connection.readUTF() : null;
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

   private void sendSessionName(String name)
        throws IOException
    {
        connection.writeByte(91);
        // A null name is sent as a false flag and is cached as null.
        connection.writeBoolean(name != null);
        if(name != null) {
            connection.writeUTF(name);
        }
        readResponse();
        // Cached only after success, so the replayed name is always one the server accepted.
        sessionName = name;
    }
 
   public void setSessionName(String name)
   {
      try {
          if(connection == null) {
              reconnectSession();
          }
          try {
              sendSessionName(name);
          } catch(IOException ioe) {
              reconnectSession();
              sendSessionName(name);
          }
      } catch(IOException e) {
        abort();
        throw new MinetraException(2006, e);
      }
   }

    @Override
    public void setEventLogging(boolean objectLevel)
   {
      try {
         connection.writeByte(47);
         connection.writeBoolean(objectLevel);
         readResponse();
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }


  public void terminate() 
   {
      // A null server means the session was already terminated or released, so repeated calls do
      // nothing.
      if (server == null) {
        return;
      }

      // Refuses while the session is open, before the connection is handed back.
      checkNotOpen();
      try {
        ServerConnection myConnection = connection;
        if(myConnection != null) {
           // The live connection goes to server.addConnection instead of being closed.
           server.addConnection(myConnection);
        }
      } finally {
        // Runs even if addConnection throws, so the session never keeps a connection it handed
        // back.
        clearServerAndConnection();
      }
   }

   private void clearServerAndConnection()
   {
      server = null;
      connection = null;
   }

    /**
     * Returns the name of the external index defined by the given options.
     */
    @Override
    public String getIndexName(MinetraExternalIndexOptionsIf options)
    {
        try {
            connection.writeByte(98);
            // The options object is serialized whole, and the server returns the name.
            connection.writeObject(options);
            readResponse();
            return connection.readUTF();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Checks whether an MinetraExternalIndexIf exists.
     */
    @Override
    public boolean hasIndex(String pluginFactoryClassname, String pluginFederationName, String indexName)
    {
        try {
            // The index is identified by factory class name, federation name and index name, in
            // that order.
            connection.writeByte(99);
            connection.writeUTF(pluginFactoryClassname);
            connection.writeUTF(pluginFederationName);
            connection.writeUTF(indexName);
            readResponse();
            return connection.readBoolean();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Adds a composite posting for the given node to this MinetraExternalIndexIf.
     */
    @Override
    public void addIndexPosting(final String pluginFactoryClassname, final String pluginFederationName,
                                final String indexName, final CompositePostingNode tree,
                                final long nodeID)
    {
        try {
            connection.writeByte(100);
            connection.writeUTF(pluginFactoryClassname);
            connection.writeUTF(pluginFederationName);
            connection.writeUTF(indexName);
            // The posting tree is serialized before the node id.
            connection.writeObject(tree);
            connection.writeLong(nodeID);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Drops this user defined index.
     */
    @Override
    public void dropExternalIndex(String pluginFactoryClassname,
                                   String pluginFederationName, String indexName)
    {
        // The long result of the operation is read and discarded.
        sendIndexOperation(pluginFactoryClassname, pluginFederationName,
                           indexName, IndexOperation.DELETE_INDEX);
    }

    /**
     * Gets number of keys in this external index.
     */
    @Override
    public long getIndexEntryCount(String pluginFactoryClassname,
                                    String pluginFederationName, String indexName)
    {
        // Returns the server's reply to the NUMBER_OF_KEYS operation.
        return sendIndexOperation(pluginFactoryClassname, pluginFederationName,
                                  indexName, IndexOperation.NUMBER_OF_KEYS);
    }

    /**
     * Gets number of values in this external index.
     */
    @Override
    public long getIndexSize(String pluginFactoryClassname, String pluginFederationName,
                              String indexName)
    {
        // Returns the server's reply to NUMBER_OF_VALUES.
        return sendIndexOperation(pluginFactoryClassname, pluginFederationName, indexName,
                                  IndexOperation.NUMBER_OF_VALUES);
    }

    /**
     * Gets the storage size of this external index.
     */
    @Override
    public long getIndexVersion(String pluginFactoryClassname, String pluginFederationName,
                                 String indexName)
    {
        // Sends STORAGE_SIZE and returns the server's long reply for it.
        return sendIndexOperation(pluginFactoryClassname, pluginFederationName, indexName,
                                  IndexOperation.STORAGE_SIZE);
    }

    /**
     * Removes all keys from this external index.
     */
    @Override
    public void optimizeIndex(String pluginFactoryClassname, String pluginFederationName,
                               String indexName)
    {
        // Sends REMOVE_ALL_KEYS; the long reply is discarded.
        sendIndexOperation(pluginFactoryClassname, pluginFederationName, indexName,
                           IndexOperation.REMOVE_ALL_KEYS);
    }

    private long sendIndexOperation(final String pluginFactoryClassname, final String pluginFederationName,
                               final String indexName, IndexOperation op)
    {
        try {
            connection.writeByte(97);
            connection.writeUTF(pluginFactoryClassname);
            connection.writeUTF(pluginFederationName);
            connection.writeUTF(indexName);
            // Only the operation's value byte is sent, and every operation reads back one long.
            connection.writeByte(op.value);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Gets postings for given key.
     *
     * @param queryParams       the query parameters passed to the plugin
     */
    @Override
    public IndexResult queryIndex(String pluginFactoryClassname, String pluginFederationName,
                                     String indexName, List<?> queryParams,
                                     boolean needScore)
    {
        try {
            connection.writeByte(102);
            connection.writeUTF(pluginFactoryClassname);
            connection.writeUTF(pluginFederationName);
            connection.writeUTF(indexName);
            // needScore goes before the serialized parameters and must match how readPostings
            // decodes the reply.
            connection.writeBoolean(needScore);
            connection.writeObject(queryParams);
            readResponse();
            return readPostings(needScore);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }


    public Pair<long[], double[]> fetchPostingScores(final int id, final boolean needScore)
    {
        // Id 0 means no further postings, so no request is sent.
        if(id == 0) {
            return null;
        }
        try {
            connection.writeByte(103);
            connection.writeInt(id);
            readResponse();
            int n = connection.readInt();
            if(n == 0) {
                return null;
            } else {
                long[] values = new long[n];
                double[] scores = null;
                // The score array stays null when scores are not requested, so the pair then has a
                // null second element.
                if (needScore) {
                    scores = new double[n];
                }
                for(int i = 0; i < n; i++) {
                    values[i] = connection.readLong();
                    if (needScore) {
                        scores[i] = connection.readDouble();
                    }
                }
                return Pair.of(values, scores);
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Removes an external index posting
     */
    @Override
    public void removeIndexPosting(String pluginFactoryClassName, String pluginName,
                                    String nameOnPlugin, CompositePostingNode tree,
                                    long value)
    {
        try {
            connection.writeByte(101);
            connection.writeUTF(pluginFactoryClassName);
            connection.writeUTF(pluginName);
            connection.writeUTF(nameOnPlugin);

            // A null tree is sent as a false flag alone.
            if(tree != null) {
                connection.writeBoolean(true);
                connection.writeObject(tree);
            } else {
                connection.writeBoolean(false);
            }
            connection.writeLong(value);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

   /**
    * @return the current external plugins driving this session
    */
   @Override
   public Set<MinetraIndexPluginConfigurationIf> getPluginConfigurations()
   {
      // Returns a view built around this session instead of a snapshot.
      return new IndexPluginSet(this);
   }

   public Collection<MinetraIndexPluginConfigurationIf> getIndexPluginConfigurations()
   {
      try {
         connection.writeByte(104);
         readResponse();
         Collection<MinetraIndexPluginConfigurationIf> plugins =
            new LinkedList<MinetraIndexPluginConfigurationIf>();
         // Factory and name pairs continue until a false flag.
         while(connection.readBoolean()) {
            String factory = connection.readUTF();
            String name = connection.readUTF();
            plugins.add(new IndexPluginConfig(factory,name));
         }
         return plugins;
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006,e);
      }
   }

    /**
     * Updates the set of current external index plugins
     * @param add true to add plugin, false, remove
     */

    public boolean updateIndexPlugin(MinetraIndexPluginConfigurationIf plugin,
                                                       boolean add)
    {
        try {
          connection.writeByte(105);
          connection.writeBoolean(add);
          connection.writeUTF(plugin.getFactoryClassname());
          connection.writeUTF(plugin.getName());
          readResponse();
          // Returns the server's boolean for the add or remove.
          return connection.readBoolean();
       } catch(IOException e) {
          abort();
          throw new MinetraException(2006,e);
       }
    }

    @Override
    public Iterator<List<?>> getIndexKeys(String pluginFactoryClassName,
                                           String pluginName,
                                           String nameOnPlugin, List<?> startKeys,
                                           List<?> endKeys,
                                           EnumSet<MinetraExternalIndexIf.GetKeysOptions> options)
    {
        try {
            connection.writeByte(106);
            connection.writeUTF(pluginFactoryClassName);
            connection.writeUTF(pluginName);
            connection.writeUTF(nameOnPlugin);
            // Start keys, end keys and options are each sent as serialized objects.
            connection.writeObject(startKeys);
            connection.writeObject(endKeys);
            connection.writeObject(options);
            readResponse();
            return readKeyIterator();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public Iterator<List<?>> fetchKeys(int id)
    {
        // Same zero-id rule as fetchValues.
        if(id == 0) {
            return null;
        }
        try {
            connection.writeByte(107);
            connection.writeInt(id);
            readResponse();
            int n = connection.readInt();
            if(n == 0) {
                return null;
            } else {
                List<List<?>> keys = new ArrayList<List<?>>();
                for(int i=0;i<n;i++) {
                    keys.add((List<?>)readObject());
                }
                return keys.iterator();
            }
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void setSegmentUsage(Segment segment, MinetraSegmentIf.SegmentUsage usage)
    {
        try {
            connection.writeByte(133);
            // The enum goes by its toString name before the segment.
            connection.writeUTF(usage.toString());
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void setSegmentState(Segment segment, MinetraSegmentIf.SegmentState state)
    {
        try {
            connection.writeByte(135);
            connection.writeUTF(state.toString());
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public MinetraSegmentIf.SegmentUsage getSegmentUsage(Segment segment)
    {
        try {
            connection.writeByte(134);
            segment.write(connection);
            readResponse();
            // valueOf throws IllegalArgumentException for an unknown name, which bypasses abort
            // because it is not an IOException.
            return MinetraSegmentIf.SegmentUsage.valueOf(connection.readUTF());
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }


    public long getSegmentPageCount(Segment segment)
    {
        try {
            connection.writeByte(139);
            segment.write(connection);
            readResponse();
            return connection.readLong();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void setDetachPoint(Segment segment, boolean isDetachPoint)
    {
        try {
            // The detach-point flag goes before the segment encoding.
            connection.writeByte(138);
            connection.writeBoolean(isDetachPoint);
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void detachSegment(Segment segment, boolean requireDetachPoint, boolean alreadyDetached)
    {
        try {        
            connection.writeByte(137);
            // Both flags go before the segment, in this order.
            connection.writeBoolean(requireDetachPoint);
            connection.writeBoolean(alreadyDetached);
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
    }
    }

    public MinetraSegmentIf.SegmentState getSegmentState(Segment segment)
    {
        try {
            connection.writeByte(136);
            segment.write(connection);
            readResponse();
            return MinetraSegmentIf.SegmentState.valueOf(connection.readUTF());
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
   }    

    public void endCheckpoint() 
    {
        try {
            // Checkpoint requests carry no arguments, so sendRequest's resend after reconnect
            // applies.
            sendRequest(131);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void startCheckpoint() 
    {
        try {
            sendRequest(130);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }        
    }

    public void forceCheckpoint() 
    {
        try {
            sendRequest(132);
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }        
    }

    @Override
    public void setIndexState(String pluginFactoryClassname, String pluginFederationName,
                               String indexName, MinetraSegmentIf.SegmentState state)
    {
        // Any state other than READ_ONLY or READ_WRITE, null included, maps to SET_DETACHED.
        IndexOperation stateCode = IndexOperation.SET_DETACHED;
        if(state == MinetraSegmentIf.SegmentState.READ_ONLY) {
            stateCode = IndexOperation.SET_READONLY;
        } else if(state == MinetraSegmentIf.SegmentState.READ_WRITE) {
            stateCode = IndexOperation.SET_READWRITE;
        }
        sendIndexOperation(pluginFactoryClassname,pluginFederationName,
                           indexName,stateCode);
    }

    public void updateDetachState(Segment segment, boolean detachable,
                                   boolean isParentDetachable, boolean isParentOnDetachableSeg,
                                   boolean inParent, boolean notInAncestor) 
    {
        try {
            connection.writeByte(142);
            // Five flags precede the segment, and the server reads them in this fixed order.
            connection.writeBoolean(detachable);
            connection.writeBoolean(isParentDetachable);
            connection.writeBoolean(isParentOnDetachableSeg);
            connection.writeBoolean(inParent);
            connection.writeBoolean(notInAncestor);
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void validateDetachState(Segment segment, boolean detachable,
                                     boolean isOnDetachableSeg, boolean inSelf,
                                     boolean hasAncestor, boolean inAncestor)
    {
        try {
            connection.writeByte(143);
            // Same layout as updateDetachState but with opcode 143 and the validation flags.
            connection.writeBoolean(detachable);
            connection.writeBoolean(isOnDetachableSeg);
            connection.writeBoolean(inSelf);
            connection.writeBoolean(hasAncestor);
            connection.writeBoolean(inAncestor);
            segment.write(connection);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }           
    }

    public void setBackupFlag(boolean value)
    {
        try {
            // The flag value is the only argument.
            connection.writeByte(120);
            connection.writeBoolean(value);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }
    }

    public void beginBackup()
    {
        try {
            // No arguments; only the status byte is returned.
            connection.writeByte(121);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        } 
    }

    public void endBackup()
    {
        try {
            connection.writeByte(122);
            readResponse();
        } catch(IOException e) {
            abort();
            throw new MinetraException(2006, e);
        }              
    }
      @Override
      public MinetraExternalIndexIf.OrderedBy getIndexOrder(String pluginFactoryClassname,
                               String pluginFederationName,
                               String indexName)
   {
      try {
         connection.writeByte(141);
         connection.writeUTF(pluginFactoryClassname);
         connection.writeUTF(pluginFederationName);
         connection.writeUTF(indexName);
          readResponse();
         // One byte selects the order: 0 ascending value, 1 descending score, 2 unordered.
         byte flag = connection.readByte();
         switch(flag) {
             case 0:
                return MinetraExternalIndexIf.OrderedBy.ASCENDING_VALUE;
             case 1:
                return MinetraExternalIndexIf.OrderedBy.DESCENDING_SCORE;
             case 2:
                return MinetraExternalIndexIf.OrderedBy.UNORDERED;
             default:
                // An unknown flag raises MinetraException 2 without abort; the stream is still in
                // step since the byte was consumed.
                throw new MinetraException(2, "unknown order flag!");
         }
      } catch(IOException e) {
         abort();
         throw new MinetraException(2006, e);
      }
   }
    @Override
    public void finalize()
   {
      // Already terminated or released sessions do nothing.
      if (server == null) {
        return;
      }

      // An open session has its connection closed and removed; a closed one returns the connection
      // through terminate.
      if(isOpen()) {
         closeAndRelease();
      } else {
         terminate();
      }
   }

    private void closeAndRelease()
   {
      // The fields are cleared even if closing the connection throws.
      try {
        closeConnection();
      } finally {
        clearServerAndConnection();
      }
   }
   private void closeConnection()
   {
      ServerConnection myConnection = connection;
      // Safe to call again after the connection is gone: with no connection it does nothing.
      if(myConnection != null) {
        server.removeConnection(connection);
        // Nulled so the reconnect checks elsewhere see that no link is held.
        connection = null;
      }
   }

}
