/*
 * Gives a federation set on a remote server through a small request protocol: each request is one
 * serialized header and argument list, answered by one serialized object. Simple operations go
 * through call, which opens a fresh socket from the configured factory, sends one request and
 * closes the socket. A restore uses two sockets at once: a control connection that registers the
 * restore and answers path-mapping queries, and a data connection fed by a daemon copy thread.
 * Member federations and federation sets come back as new clients whose socket factories wrap this
 * one with a request code, the name, the path mapper and the replicator settings.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class RemoteFederationSet extends AbstractFederationSet
{
   private final String host;
   private final int port;
   private final boolean useSsl;
   /**
    * Resolved once in the constructor, which throws UnknownHostException if host cannot be
    * resolved. Sockets connect to this address, while host is kept for driver URLs and copies.
    */
   private final InetAddress address;

   public RemoteFederationSet(String host, int port, boolean useSsl, MinetraPageCacheIf pc) throws IOException
   {
      super(pc);
      this.host = host;
      this.port = port;
      this.useSsl = useSsl;
      address = InetAddress.getByName(host);
      SocketFactory sf;
      // These default factories are what call uses; getFederationSet replaces the factory on its
      // copies with a wrapping one.
      if(useSsl)
         sf = SSLSocketFactory.getDefault();
      else
         sf = SocketFactory.getDefault();
      setSocketFactory(sf);
   }



   /**
    * Wire format: an int protocol version 2, the request byte, the argument count, then each
    * argument as a serialized object, flushed before the single reply object is read. New object
    * streams are made on every call, so each request and each reply begins with its own stream
    * header. closeArg asks for the socket to be closed after a normal reply; it is closed anyway
    * when the reply is an error or of an unknown class.
    */
   public static Object sendRequest(Socket sock, boolean closeArg, byte request, Object... args) throws IOException
   {
      boolean close = closeArg;
      OutputStream os = sock.getOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(os);
      ObjectOutputStream out = new ObjectOutputStream(bos);
      // protocol version
      out.writeInt(2);
      out.writeByte(request);
      out.writeInt(args.length);
      for(int i = 0; i < args.length; ++i)
         out.writeObject(args[i]);
      out.flush();
      InputStream is = sock.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      ObjectInputStream in = new ObjectInputStream(bis);
      try
      {
         Object res = in.readObject();
         if(res instanceof Throwable)
         {
            // the server reported an error: append the local stack to the remote one and rethrow it
            close = true;
            Throwable t = (Throwable) res;
            StackTraceElement[] clientStack = t.getStackTrace();
            StackTraceElement[] thisStack = new Throwable().getStackTrace();
            StackTraceElement[] combined = new StackTraceElement[clientStack.length + thisStack.length];
            System.arraycopy(clientStack, 0, combined, 0, clientStack.length);
            System.arraycopy(thisStack, 0, combined, clientStack.length, thisStack.length);
            t.setStackTrace(combined);
            rethrow(t);
         }
         return res;
      }
      catch(ClassNotFoundException cnfe)
      {
         // The socket is closed here too, since the rest of the reply is left unread.
         close = true;
         IOException ioe = new IOException("Returned unknown class");
         ioe.initCause(cnfe);
         throw ioe;
      }
      finally
      {
         if(close)
            sock.close();
      }
   }



   /**
    * IOException and unchecked throwables are rethrown as they are; any other checked throwable is
    * wrapped in a RuntimeException, so callers only need to declare IOException.
    */
   private static void rethrow(Throwable e) throws IOException
   {
      if(e instanceof IOException)
         throw (IOException) e;
      else if(e instanceof RuntimeException)
         throw (RuntimeException) e;
      else if(e instanceof Error)
         throw (Error) e;
      else
         throw new RuntimeException(e);
   }



   private Object call(byte request, Object... args) throws IOException
   {
      Socket sock = openSocket();
      // Uses one socket per request, closed by sendRequest once the reply has been read or has
      // failed.
      return sendRequest(sock, true, request, args);
   }



   private Socket openSocket() throws IOException
   {
      Socket sock = getSocketFactory().createSocket(address, port);
      // Disables Nagle's algorithm so a short request is sent at once instead of being held back
      // to be coalesced.
      sock.setTcpNoDelay(true);
      return sock;
   }



   public void createFederationSet(String newFilename) throws IOException
   {
      // Request codes used in this class: 1 creates a set, 2 deletes one, 3 creates a federation,
      // 11 deletes one, 4 reads a type map and 5 sets a property. Codes 8, 9 and 10 serve a
      // restore, and 6 and 7 go to the replicating factories.
      call((byte) 1, newFilename);
   }



   public void deleteFederationSet(String filename) throws IOException
   {
      call((byte) 2, filename);
   }



   public void createFederation(String bootstrapFilename, 
                                String logDirectory,
                                int pagesize,
                                String superUserPassword) throws IOException
   {
      // The page size is boxed so that all four values travel as objects.
      call((byte) 3,
           new Object[] { bootstrapFilename,
                          logDirectory,
                          Integer.valueOf(pagesize),
                          superUserPassword });
   }



   public void deleteFederation(String bootstrapFilename) throws IOException
   {
      call((byte) 11, bootstrapFilename);
   }



   public void restoreFederation(ReadableByteChannel src,
                                 String bootstrapFilename,
                                 MinetraFederationFactoryIf.PathMapper mapper) throws IOException
   {
      // control connection: registers the restore and answers path mapping queries
      Socket ctrl = openSocket();
      // The reply is the id that ties the data connection to this restore. The flag tells the
      // server whether a mapper will answer path queries.
      Integer id = (Integer) sendRequest(ctrl, false, (byte) 8, new Object [] { bootstrapFilename, Boolean.valueOf(mapper != null) });
      // data connection: streams the backup to the server
      Socket data = openSocket();
      sendRequest(data, false, (byte) 9, new Object[] { id });
      // Copying runs on its own thread, so the backup keeps flowing while this thread answers path
      // queries on the control connection.
      RestoreThread restorer = new RestoreThread(src, data);
      restorer.start();
      // Holds the answer to the previous query. The first request carries null, and each later one
      // carries what resolve returned for the last MapperData.
      String previous = null;
      while(true)
      {
         RemotePathMapper.MapperData next = (RemotePathMapper.MapperData) sendRequest(ctrl, false, (byte) 10,
                                                    new Object[] { previous });
         // A null reply ends the query loop.
         if(next == null)
            break;
         previous = next.resolve(mapper);
      }
      // The control connection is closed before the join, while the data socket stays open until
      // the copy thread has finished writing.
      ctrl.close();
      try
      {
         restorer.join();
      }
      catch(InterruptedException e)
      {
         InterruptedIOException err = new InterruptedIOException("Interrupted wait for restore thread");
         err.initCause(e);
         throw err;
      }
      data.close();
      // An error from the copy thread is raised only after both sockets are closed. The join makes
      // the field written by that thread visible here.
      Throwable cause = restorer.getError();
      if(cause != null)
         rethrow(cause);
   }


   public Map<String, String> getFederationMap()
   {
      return new BooleanFlagExpression(this);
   }



   public MinetraDriverIf getFederation(String name)
   {
      // A name missing from the server's federation map gives null instead of a driver.
      if(getFederationMap().get(name) == null)
         return null;
      // The driver URL is "minetra", plus 's' when SSL is used, then "://", host, ':', port, '/'
      // and the federation name.
      StringBuilder buf = new StringBuilder("minetra");
      if(useSsl)
         buf.append('s');
      buf.append("://");
      buf.append(host);
      buf.append(':');
      buf.append(port);
      buf.append('/');
      buf.append(name);
      MinetraDriverIf xd = MinetraDriverFactory.getDriver(buf.toString());
      // An already initialized driver keeps its earlier page cache and socket factory; only the
      // first initialization installs the replicating factory.
      if(!xd.isInitialized())
      {
         SocketFactory sf = new ReplicatingSocketFactory(getSocketFactory(),
                                                         (byte) 6,
                                                         name,
                                                         getPathMapper(),
                                                         getReplicatorMaster(),
                                                         getReplicatorId());
         xd.init(requirePageCache(), sf);
      }
      return xd;
   }



   public Map<String, String> getFederationSetMap()
   {
      return new FederationSetMapView(this);
   }



   public MinetraFederationSetIf getFederationSet(String name) throws IOException
   {
      if(getFederationSetMap().get(name) == null)
         return null;
      SocketFactory sf = new ReplicatingSocketFactory(getSocketFactory(),
                                                      (byte) 7,
                                                      name,
                                                      getPathMapper(),
                                                      getReplicatorMaster(),
                                                      getReplicatorId());
      // The new set resolves the host again and starts with a default factory, which the next line
      // replaces.
      RemoteFederationSet result = new RemoteFederationSet(host, port, useSsl, getPageCache());
      result.setSocketFactory(sf);
      result.setPathMapper(getPathMapper());
      result.configureReplicator(getReplicatorMaster(), getReplicatorId());
      return result;
   }



   public Map<String, String> getTypeMap(byte ofType) throws IOException
   {
      // Only the Map type is checked at this cast; the types of its entries are not checked.
      return (Map<String, String>) call((byte) 4, ofType);
   }



   public String setProperty(byte type, String attribute, String value) throws IOException
   {
      return (String) call((byte) 5, new Object[] { type, attribute, value });
   }



   private static final class RestoreThread extends Thread
   {
      private final ReadableByteChannel input;
      private final WritableByteChannel output;
      /**
       * An 8192-byte direct buffer, reused for every chunk.
       */
      private final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
      private Throwable error;

      public RestoreThread(ReadableByteChannel input, Socket output) throws IOException
      {
         super("Federation restore thread");
         // A daemon thread does not keep the JVM running if the restore is abandoned.
         setDaemon(true);
         this.input = input;
         // getChannel is non-null only for sockets created through a SocketChannel; in any other
         // case the output stream is wrapped as a channel.
         WritableByteChannel wbc = output.getChannel();
         if(wbc == null)
         {
            OutputStream os = output.getOutputStream();
            wbc = Channels.newChannel(os);
         }
         this.output = wbc;
      }



      /**
       * Fills the buffer until it is full or the input ends, then writes all of it, looping
       * because one write may take only part of it. A 20000-byte input goes out as chunks of 8192,
       * 8192 and 3616 bytes; the last chunk is written before the end-of-stream check breaks the
       * loop.
       */
      private void copyData() throws IOException
      {
         while(true)
         {
            buffer.clear();
            int count;
            do
            {
               count = input.read(buffer);
            } while(buffer.hasRemaining() && count >= 0);
            buffer.flip();
            while(buffer.hasRemaining())
               output.write(buffer);
            if(count < 0)
               break;
         }
      }



      @Override
      public void run()
      {
         try
         {
            copyData();
         }
         catch(Throwable t)
         {
            // Every failure, errors included, is kept for restoreFederation to rethrow instead of
            // being lost with the thread.
            error = t;
         }
      }



      public Throwable getError()
      {
         return error;
      }
   }
}
