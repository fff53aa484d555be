/*
 * Serves one client connection. It reads a versioned request of a type byte plus deserialized
 * arguments, runs it against the shared federation set, and replies with the result, or with the
 * Throwable it raised. Requests 6, 7 and 9 reply null and then hand the still-open socket on
 * instead of closing it. A restore pairs two connections through the static pendingSockets map:
 * request 8 returns a fresh id and blocks, and request 9 on another connection parks its socket
 * under that id. The first thread then takes that socket as the data source.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread to handle requests from a client. A federation set server thread waits and processes client
 * method requests in a receive-execute-reply manner.
 */

public final class FederationSetServerThread extends Thread {

	/**
	 * Holds sockets parked by request 9 until the restore thread holding the same id takes them.
	 * Its monitor also guards nextId.
	 */
	private static final HashMap<Integer, Socket> pendingSockets = new HashMap<Integer, Socket>();
	/**
	 * Id handed out by request 8; it is read and incremented only while holding the pendingSockets
	 * lock.
	 */
	private static int nextId;

	/** The classes a request may carry: the JDK's, and the path mapper that a client hands on. */
	private static final ObjectInputFilter JDK_CLASSES = ObjectInputFilter.Config.createFilter("java.base/*;!*");
	/**
	 * Checks that carry no class fall through to JDK_CLASSES, as does every class not assignable
	 * to PathMapper.
	 */
	private static final ObjectInputFilter REQUEST_FILTER = info -> info.serialClass() != null
			&& MinetraFederationFactoryIf.PathMapper.class.isAssignableFrom(info.serialClass())
			? ObjectInputFilter.Status.ALLOWED : JDK_CLASSES.checkInput(info);

	private final AbstractFederationSet federationSet;

	private final Socket socket;
	/**
	 * Set by openOutput. Request 8 closes it and opens a new one, so the final reply still has a
	 * stream to go to.
	 */
	private ObjectOutputStream output;

	/**
	 * Creates a new <code>FederationSetServerThread</code> to handle an incoming
	 * request.
	 *
	 * @param socket the incoming request
	 */
	public FederationSetServerThread(AbstractFederationSet federationSet, Socket socket) {
		super("Federation set server on " + socket);
		this.federationSet = federationSet;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			ObjectInputStream input;
			// A setup failure closes the socket here, because the finally below is not yet in
			// force.
			try {
				input = openInput();
				openOutput();
			}
			catch (IOException e) {
				socket.close();
				throw new RuntimeException(e);
			}
			// Stays true if handleRequest throws, so the socket is closed after the Throwable is
			// sent.
			boolean closeSocket = true;
			try {
				closeSocket = handleRequest(input);
			}
			catch (Throwable t) {
				// The error is the reply. The finally still closes output, which flushes it
				// through the buffer without closing the socket stream.
				output.writeObject(t);
				return;
			}
			finally {
				if (closeSocket) {
					output.close();
					socket.close();
				}
			}
		}
		catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Opens a buffered object input stream on the socket.
	 *
	 * @return an object input stream
	 */
	public ObjectInputStream openInput() throws IOException {
		InputStream inputStream = socket.getInputStream();
		InputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
		// The filter is installed before any object is read, so every argument of the request
		// passes through it.
		objectInputStream.setObjectInputFilter(REQUEST_FILTER);
		return objectInputStream;
	}

	/**
	 * Opens a buffered object output stream on the socket.
	 *
	 * @return an object output stream
	 */
	public ObjectOutputStream openOutput() throws IOException {
		OutputStream outputStream = socket.getOutputStream();
		// closing the object stream must not close the socket's stream
		FilterOutputStream filteredOutputStream = new FilterOutputStream(outputStream) {
			@Override
			public void close() {
			}
		};
		// Each call builds a new ObjectOutputStream, which writes a fresh stream header, so a
		// reopened output begins a new object stream for the client.
		OutputStream bufferedOutputStream = new BufferedOutputStream(filteredOutputStream);
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
		output = objectOutputStream;
		return objectOutputStream;

	}

	/**
	 * The selector arrives as a deserialized Byte: 1 picks the federation map and 2 the federation
	 * set map; any other value raises IOException. Request 4 copies the returned map, while
	 * request 5 puts into it directly.
	 */
	private Map<String, String> getMap(Object typeByte) throws IOException {
		Map<String, String> map;
		switch ((Byte) typeByte) {
			case 1:
				map = federationSet.getFederationMap();
				break;
			case 2:
				map = federationSet.getFederationSetMap();
				break;
			default:
				throw new IOException("Unknown map type " + typeByte);
		}
		return map;
	}

	/**
	 * @return <code>false</code> if the socket must not be closed, because it
	 * will be used for a completely different purpose
	 */
	private boolean handleRequest(ObjectInputStream in) throws IOException {
		// Wire format: an int version that must be 2, one type byte, an int argument count, then
		// that many serialized objects. For example, deleting a federation set is 2, then 2, then
		// 1, then the bootstrap filename.
		int version = in.readInt();
		if (version != 2) {
			throw new IllegalArgumentException("Incorrect protocol version");
		}
		int type = in.readByte();
		int nargs = in.readInt();
		Object[] args = new Object[nargs];
		for (int i = 0; i < nargs; i++) {
			try {
				args[i] = in.readObject();
			}
			catch (ClassNotFoundException e) {
				// Rethrown as an IOException subtype to fit the throws clause, keeping the
				// original as cause.
				InvalidClassException ice = new InvalidClassException(e.getMessage());
				ice.initCause(e);
				throw ice;
			}
		}
		// Stays null for every request except 4, so most replies are a bare null.
		Object result = null;
		switch (type) {
			case 1:
				String bootstrapFilename = (String) args[0];
				federationSet.createFederationSet(bootstrapFilename);
				break;
			case 2:
				bootstrapFilename = (String) args[0];
				federationSet.deleteFederationSet(bootstrapFilename);
				break;
			case 3:
				bootstrapFilename = (String) args[0];
				String logDirectory = (String) args[1];
				int pagesize = (Integer) args[2];
				String superUserPassword = (String) args[3];
				federationSet.createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
				break;
			case 4: {
				Map<String, String> map = getMap(args[0]);
				// Copied into a HashMap so the reply carries a plain JDK map whatever type the
				// federation set returns.
				result = new HashMap<String, String>(map);
				break;
			}
			case 5: {
				Map<String, String> map = getMap(args[0]);
				map.put((String) args[1], (String) args[2]);
				break;
			}
			case 6: {
				String name = prepareFederation(args);
				MinetraDriverIf driver = federationSet.getFederation(name);
				if (driver == null) {
					throw new IllegalArgumentException("Unknown federation " + name);
				}
				// Closing only flushes the null reply, since openOutput's wrapper ignores close.
				// The socket then belongs to the driver, and returning false stops run from
				// closing it.
				output.writeObject(null);
				output.close();
				driver.acceptConnection(socket);
				return false;
			}
			case 7: {
				String name = prepareFederation(args);
				MinetraFederationSetIf fs = federationSet.getFederationSet(name);
				if (fs == null) {
					throw new IllegalArgumentException("Unknown federation set " + name);
				}
				output.writeObject(null);
				output.close();
				fs.acceptConnection(socket);
				return false;
			}
			case 8: {
				bootstrapFilename = (String) args[0];
				boolean hasMapper = (Boolean) args[1];
				Integer id;
				synchronized (pendingSockets) {
					id = nextId++;
				}
				// The client needs this id to send request 9 on a second connection.
				// restoreFederation blocks until that socket arrives, and openOutput then supplies
				// a stream for the closing reply.
				output.writeObject(id);
				output.close();
				restoreFederation(id, bootstrapFilename, hasMapper);
				openOutput();
				break;
			}
			case 9:
				// Parks this connection under the id for the waiting restore thread; returning
				// false keeps it open.
				int id = (Integer) args[0];
				output.writeObject(null);
				output.close();
				putSocket(id, socket);
				return false;
			case 11:
				bootstrapFilename = (String) args[0];
				federationSet.deleteFederation(bootstrapFilename);
				break;
			default:
				throw new IllegalArgumentException("Unknown request type " + type);
		}
		output.writeObject(result);
		return true;
	}

	/**
	 * Expects the arguments name, path mapper, replication master and replication id. The last
	 * three configure the shared federation set before the caller looks up the name.
	 */
	private String prepareFederation(Object[] args) {
		String name = (String) args[0];
		MinetraFederationFactoryIf.PathMapper pathMapper = (MinetraFederationFactoryIf.PathMapper) args[1];
		String replicationMaster = (String) args[2];
		String replicationId = (String) args[3];
		federationSet.setPathMapper(pathMapper);
		federationSet.configureReplicator(replicationMaster, replicationId);
		return name;
	}


	/**
	 * Reads the restore data from the parked data socket. It uses the socket's own channel, or
	 * wraps its input stream when getChannel returns null, as it does for sockets not made from a
	 * channel. The RemotePathMapper is passed only when the client said it has one.
	 */
	private void restoreFederation(Integer id, String bootstrapFilename, boolean hasMapper) throws IOException {
		Socket dataSocket = takeSocket(id);
		ReadableByteChannel channel = dataSocket.getChannel();
		if (channel == null) {
			InputStream stream = dataSocket.getInputStream();
			channel = Channels.newChannel(stream);
		}
		MinetraFederationFactoryIf.PathMapper mapper = new RemotePathMapper(this);
		federationSet.restoreFederation(channel, bootstrapFilename, hasMapper ? mapper : null);
	}

	/**
	 * Removes the socket on success, so each id yields its socket once. The loop checks again
	 * after every wake-up, because notifyAll also wakes threads waiting on other ids. An interrupt
	 * becomes InterruptedIOException with its cause kept.
	 */
	private static Socket takeSocket(Integer id) throws IOException {
		Socket socket;
		synchronized (pendingSockets) {
			while ((socket = pendingSockets.remove(id)) == null) {
				try {
					pendingSockets.wait();
				}
				catch (InterruptedException ie) {
					InterruptedIOException iioe = new InterruptedIOException(ie.getMessage());
					iioe.initCause(ie);
					throw iioe;
				}
			}
		}
		return socket;
	}

	private static void putSocket(Integer id, Socket socket) {
		synchronized (pendingSockets) {
			pendingSockets.put(id, socket);
			// notifyAll is used because several restore threads may be waiting, each for a
			// different id.
			pendingSockets.notifyAll();
		}
	}
}
