package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Wraps a socket factory so it sends additional data when a socket is made.
 */
public final class ReplicatingSocketFactory extends SocketFactory
{
  private final SocketFactory delegate;
  private final byte requestType;
  private final String name;
  private final MinetraFederationFactoryIf.PathMapper pathMapper;
  private final String replicationMasterUrl;
  private final String replicationIdValue;

  // ===========================public===========================

  /**
   * Construct socket factory.
   * @param delegate the real socket factory
   * @param requestType the request type
   * @param name the name which is sent on each new socket
   * @param pathMapper the path mapper which is sent on each new socket
   * @param replicationMaster the replication master (if any)
   * @param replicationId the value of the replication identifier
   */
  public ReplicatingSocketFactory(
    SocketFactory delegate,
    byte requestType,
    String name,
    MinetraFederationFactoryIf.PathMapper pathMapper,
    String replicationMaster,
    String replicationId)
  {
    this.delegate = delegate;
    this.requestType = requestType;
    this.name = name;
    this.pathMapper = pathMapper;
    this.replicationMasterUrl = replicationMaster;
    this.replicationIdValue = replicationId;
  }

  // ===========================private===========================

  private void configureSocket(Socket s) throws IOException
  {
    try
    {
      // Small writes such as the request below are sent without Nagle delay.
      s.setTcpNoDelay(true);
      // Every overload sends this request before returning the socket, so callers always get a
      // socket that has already carried the name, path mapper and replication values. If sending
      // fails, the socket is closed, the IOException propagates and no socket is returned.
      RemoteFederationSet.sendRequest(s, false, requestType, name, pathMapper, replicationMasterUrl, replicationIdValue);
    }
    catch (IOException | RuntimeException e)
    {
      try
      {
        s.close();
      }
      catch (IOException closeFailure)
      {
        e.addSuppressed(closeFailure);
      }
      throw e;
    }
  }

  // ===========================override===========================

  @Override
  public Socket createSocket(String host, int port) throws IOException
  {
    Socket s = delegate.createSocket(host, port);
    configureSocket(s);
    return s;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    Socket s = delegate.createSocket(host, port, localHost, localPort);
    configureSocket(s);
    return s;
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    Socket s = delegate.createSocket(host, port);
    configureSocket(s);
    return s;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    Socket s = delegate.createSocket(address, port, localAddress, localPort);
    configureSocket(s);
    return s;
  }
}
