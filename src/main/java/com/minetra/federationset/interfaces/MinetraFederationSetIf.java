package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * A federation set: a named collection of federations and of nested federation
 * sets, kept in a federation set file or served by a remote server. Relative
 * paths are resolved against the directory of the federation set file.
 *
 * @see MinetraFederationSetFactory
 */
public interface MinetraFederationSetIf {

    /**
     * Creates a new, empty federation set file.
     *
     * @param newFilename the path of the new file
     * @throws IOException if the file exists or cannot be created
     */
    void createFederationSet(String newFilename) throws IOException;

    /**
     * Removes a federation set file.
     *
     * @param filename the path of the file
     * @throws IOException if the file does not exist or cannot be deleted
     */
    void deleteFederationSet(String filename) throws IOException;

    /**
     * Creates a new federation.
     *
     * @param bootstrapFilename the path of the bootstrap file of the federation
     * @param logDirectory the directory of its log files
     * @param pagesize its page size
     * @param superUserPassword the password of its super user
     */
    void createFederation(String bootstrapFilename, String logDirectory, int pagesize,
            String superUserPassword) throws IOException;

    /**
     * Removes a federation.
     *
     * @param bootstrapFilename the path of the bootstrap file of the federation
     */
    void deleteFederation(String bootstrapFilename) throws IOException;

    /**
     * Restores a federation from a backup.
     *
     * @param in the backup data
     * @param bootstrapFilename the path of the bootstrap file, or null for the
     *            one the backup names
     * @param mapper maps the paths of the backed-up files to new paths, or null
     */
    void restoreFederation(ReadableByteChannel in, String bootstrapFilename,
            MinetraFederationFactoryIf.PathMapper mapper) throws IOException;

    /**
     * @return the federations of the set, as a map from name to bootstrap
     *         file; changes to the map change the set
     */
    Map<String, String> getFederationMap();

    /**
     * @return the nested federation sets, as a map from name to federation set
     *         file or URL; changes to the map change the set
     */
    Map<String, String> getFederationSetMap();

    /**
     * @param name the name of a federation of the set
     * @return an initialized driver of the federation, or null if the set has
     *         no federation of this name
     */
    MinetraDriverIf getFederation(String name);

    /**
     * @param name the name of a nested federation set
     * @return the nested federation set, or null if there is none of this name
     */
    MinetraFederationSetIf getFederationSet(String name) throws IOException;

    /**
     * Sets the factory of the sockets used to reach remote servers.
     */
    void setSocketFactory(SocketFactory socketFactory);

    /**
     * Sets the mapper of the paths of the federations' files.
     */
    void setPathMapper(MinetraFederationFactoryIf.PathMapper mapper);

    /**
     * Makes the federations of this set replicate a master.
     *
     * @param master the connection string of the master, or null for none
     * @param replicatorId the id of this replicator
     */
    void configureReplicator(String master, String replicatorId);

    /**
     * Serves the requests of a client connected on this socket, in a thread of
     * its own.
     */
    void acceptConnection(Socket socket);

    /**
     * Starts a thread that accepts clients on this server socket and serves
     * each of them.
     */
    void startListenerThread(ServerSocket serverSocket);
}
