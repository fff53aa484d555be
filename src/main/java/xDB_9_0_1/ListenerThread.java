package xDB_9_0_1;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts the connections of clients of a federation set on a server socket and hands each one to
 * the federation set, until the socket is closed.
 */
public final class ListenerThread extends Thread {
    private static final Logger logger = Logger.getLogger(ListenerThread.class.getName());

    private final AbstractFederationSet federationSet;
    private final ServerSocket serverSocket;

    public ListenerThread(AbstractFederationSet federationSet, ServerSocket serverSocket) {
        super("federation set listener " + serverSocket);
        this.federationSet = federationSet;
        this.serverSocket = serverSocket;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                federationSet.acceptConnection(socket);
            }
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                logger.log(Level.WARNING, "Federation set listener ended", e);
            }
        }
    }
}
