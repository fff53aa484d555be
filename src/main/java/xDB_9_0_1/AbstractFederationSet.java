/*
 * Picks between a local and a remote federation set from a URL string, and holds settings that
 * both kinds share. create runs the string through parseUrl: a string without either remote scheme
 * becomes a FederationManager, otherwise the parsed host, port and SSL flag become a
 * RemoteFederationSet. Each instance keeps the page cache given at construction, plus a socket
 * factory, path mapper and replicator master and id that are set later through setters.
 * acceptConnection and startListenerThread each start a new thread that gets this set.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * xDB's internal class representing a federation set. {@link #create(String, MinetraPageCacheIf)} yields a
 * local or a remote implementation, depending on the form of the federation set URL.
 */
public abstract class AbstractFederationSet implements MinetraFederationSetIf {

  /**
   * Tells whether a URL is a remote (minetra:// or minetras://) URL.
   */
  public static boolean isRemoteUrl (final String url) {
      return
          url.startsWith("minetra://") ||
          url.startsWith("minetras://");
  }

  public static boolean isSslUrl (final String url) {
      return url.startsWith("minetras://");
  }

  /**
   * May be null when the constructor was given null; requirePageCache turns that case into an
   * exception, while getPageCache returns it as is.
   */
  private MinetraPageCacheIf pageCache;
  private SocketFactory socketFactory;
  private String replicatorMaster;
  private String replicatorId;
  private MinetraFederationFactoryIf.PathMapper pathMapper;

  /**
   * Creates a new federation set with the given page cache.
   */
  public AbstractFederationSet(final MinetraPageCacheIf pageCache) {
    this.pageCache = pageCache;
  }

  /**
   * Immutable result of parseUrl; its accessors are static and take the instance as an argument.
   */
  private static final class URLInfo {
    private final String host;
    private final int port;
    private final boolean ssl;

    private URLInfo(String host, int port, boolean ssl) {
      this.host = host;
      this.port = port;
      this.ssl = ssl;
    }

    public static String getHost(URLInfo urlInfo) {
      return urlInfo.host;
    }

    public static int getPort(URLInfo urlInfo) {
      return urlInfo.port;
    }

    public static boolean getSsl(URLInfo urlInfo) {
      return urlInfo.ssl;
    }
  }

  private static URLInfo parseUrl(String url) {
      final boolean remote = url.startsWith("minetra://");
      final boolean remotessl = url.startsWith("minetras://");
      if (!remote && !remotessl) {
          return null;
      }
      final String address = remotessl ? url.substring("minetras://".length()) : url.substring("minetra://".length());
      int colon = address.indexOf(':');
      if (colon == -1) {
          throw new IllegalArgumentException("Address " + address + " is not of the form host:port");
      }
      final String host = address.substring(0, colon);
      // The slash is searched for only after the colon, so any path after the port is dropped and
      // does not reach URLInfo.
      int slash = address.indexOf('/', colon);
      final String portstring = slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);
      final int port;
      try {
          // A non-numeric port, or an empty one as in "host:", becomes an IllegalArgumentException
          // instead of a NumberFormatException.
          port = Integer.parseInt(portstring);
      } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Port in " + address + " is not an integer");
      }
      return new URLInfo(host, port, remotessl);
  }

  public static AbstractFederationSet create(final String federationSet, final MinetraPageCacheIf pageCache) throws IOException {
    final URLInfo info = parseUrl(federationSet);
    if (info == null) {
      return new FederationManager(federationSet, pageCache);
    }
    return new RemoteFederationSet(URLInfo.getHost(info), URLInfo.getPort(info), URLInfo.getSsl(info), pageCache);
  }


  public final MinetraPageCacheIf getPageCache () {
    return pageCache;
  }

  /**
   * Use this where a page cache is needed; it throws IllegalStateException instead of returning
   * null.
   */
  public final MinetraPageCacheIf requirePageCache () {
    if (pageCache == null) {
      throw new IllegalStateException("No page cache set on federation set");
    }
    return pageCache;
  }

  public final SocketFactory getSocketFactory () {
    return socketFactory;
  }

  public void setSocketFactory (final SocketFactory socketFactory) {
    this.socketFactory = socketFactory;
  }

  /**
   * Every accepted socket gets its own server thread, and the thread starts before this method
   * returns.
   */
  public final void acceptConnection (final Socket socket) {
    new FederationSetServerThread(this, socket).start();
  }

  public final void startListenerThread (final ServerSocket serverSocket) {
    new ListenerThread(this, serverSocket).start();
  }

  public final MinetraFederationFactoryIf.PathMapper getPathMapper () {
    return pathMapper;
  }

  public final void setPathMapper (final MinetraFederationFactoryIf.PathMapper mapper) {
    pathMapper = mapper;
  }
  
  public final String getReplicatorMaster() {
    return replicatorMaster;
  }

  public final String getReplicatorId() {
    return replicatorId;
  }

  /**
   * Sets master and id together, so the two values always come from the same call.
   */
  public final void configureReplicator(String master, String replicatorId) {
    this.replicatorMaster = master;
    this.replicatorId = replicatorId;
  }
}
