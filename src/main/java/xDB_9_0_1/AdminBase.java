package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The federation administration of a session: DatabaseAdministration for a session on a local
 * federation, RemoteDatabaseAdministration for a session on a server. The subclasses carry out the basic
 * operations; the operations that are built from them are here.
 *
 * The String arguments of createDatabase are the database name, the password of its
 * administrator and the path of its data file (null for the default place).
 */
public abstract class AdminBase implements MinetraFederationIf
{
    /** The session whose federation this is. */
    public abstract AbstractSession getSession();

    /** Administration runs outside transactions. */
    public void checkNoTransaction()
    {
        getSession().checkNoTransaction();
    }

    /* ---------- implemented by the subclasses ---------- */

    public abstract Database createDatabase(String databaseName, String dbaPassword, String path, long maxSize);

    public abstract Database openDatabase(String name);

    public abstract void deleteDatabase(String name);

    public abstract IterableIterator<String> getDatabaseNames();

    public abstract boolean hasDatabase(String name);

    public abstract void setSuperUserPassword(String password);

    public abstract void setLicenseKey(String key);

    public abstract boolean getKeepLogFiles();

    public abstract void setKeepLogFiles(boolean keepLogFiles);

    public abstract void backup(WritableByteChannel out, int options);

    public abstract void backup(WritableByteChannel out, int options, String[] segmentIds);

    public abstract void registerReplicator(String id);

    public abstract void unregisterReplicator(String id);

    public abstract IterableIterator<String> getReplicators();

    public abstract void shutdown(String[] replicatorIds);

    public abstract void suspendDiskWrites(int options);

    public abstract void resumeDiskWrites();

    public abstract void reconfigureReplicator(String master, String replicatorId);

    /* ---------- built on the basic operations ---------- */

    public MinetraDatabaseIf createDatabase(String name, String dbaPassword)
    {
        return createDatabase(name, dbaPassword, null, 0L);
    }

    /** Create a database, with the layout of the given configuration file when there is one. */
    public MinetraDatabaseIf createDatabase(String name, String dbaPassword, String configFile, PrintStream ps)
            throws SAXException, IOException
    {
        MinetraDatabaseIf db = configFile == null ? createDatabase(name, dbaPassword, null, 0L)
                : createDatabaseWithInputSource(name, dbaPassword,
                        new InputSource(new java.io.File(configFile).toURI().toString()), ps);
        if (ps != null) {
            ps.println("Created database " + name);
        }
        return db;
    }

    /**
     * Create a database with the layout described by a configuration document as
     * Database.getConfigurationFile writes it: the segments (other than the default segment)
     * are created with their files.
     */
    public MinetraDatabaseIf createDatabaseWithInputSource(String name, String dbaPassword,
            InputSource inputSource, PrintStream ps) throws SAXException, IOException
    {
        Document config;
        try {
            config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        // The segments are created in the transaction the database is created in.
        Database db = createDatabase(name, dbaPassword, null, 0L);
        for (Node n = config.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"segment".equals(n.getNodeName())) {
                continue;
            }
            Element seg = (Element) n;
            String id = seg.getAttribute("id");
            if (MinetraDatabaseIf.DEFAULT_SEGMENT_NAME.equals(id)) {
                continue;
            }
            MinetraSegmentIf segment = null;
            for (Node f = seg.getFirstChild(); f != null; f = f.getNextSibling()) {
                if (f.getNodeType() != Node.ELEMENT_NODE || !"file".equals(f.getNodeName())) {
                    continue;
                }
                Element file = (Element) f;
                String path = file.getAttribute("path");
                String max = file.getAttribute("maxsize");
                long maxSize = max.length() == 0 ? 0L : Long.parseLong(max);
                if (segment == null) {
                    segment = "true".equals(seg.getAttribute("temporary"))
                            ? db.createTemporaryDataSegment(id, path, maxSize)
                            : db.createSegment(id, path, maxSize);
                } else {
                    segment.addFile(path, maxSize);
                }
            }
            if (segment == null) {
                segment = "true".equals(seg.getAttribute("temporary"))
                        ? db.createTemporaryDataSegment(id, null, 0L)
                        : db.createSegment(id, null, 0L);
            }
            if (ps != null) {
                ps.println("Created segment " + id);
            }
        }
        return db;
    }

    public MinetraDatabaseIf getDatabase(String name)
    {
        return hasDatabase(name) ? openDatabase(name) : null;
    }

    public String getSchemaVersion()
    {
        return getSession().getStorage().getStoreName();
    }

    /** The index plugins configured for the federation; changes to the set configure them. */
    public Set<MinetraIndexPluginConfigurationIf> getPluginConfigurations()
    {
        return getSession().getPluginConfigurations();
    }

    /** Make the federation described by the given bootstrap file a copy of this one. */
    public void replicateFully(String bootstrapFileName, MinetraFederationFactoryIf.PathMapper pathMapper)
    {
        checkNoTransaction();
        Replicator.replicate(getSession(), bootstrapFileName, pathMapper);
    }

    public List<SocketAddress> getRemoteConnections()
    {
        return getSession().getStorage().getRemoteConnections();
    }

    public boolean closeRemoteConnection(SocketAddress address)
    {
        return getSession().getStorage().closeRemoteConnection(address);
    }

    /**
     * Set the superuser password. With a JAAS entry, the entry's login modules must first accept
     * the superuser with the new password.
     */
    public void setAdministratorPassword(final String newPassword, String jaasEntry)
    {
        if (jaasEntry != null) {
            final String superUser = DbConfig.getString("com.minetra.core.superusername");
            CallbackHandler handler = new CallbackHandler()
            {
                public void handle(Callback[] callbacks) throws UnsupportedCallbackException
                {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(superUser);
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(newPassword == null ? null : newPassword.toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                }
            };
            try {
                new LoginContext(jaasEntry, handler).login();
            } catch (LoginException e) {
                throw new MinetraException(MinetraException.AUTHENTICATION_ERROR, e);
            }
        }
        setSuperUserPassword(newPassword);
    }

    /** Stop replicating and continue as a master. */
    public void turnReplicatorIntoMaster()
    {
        reconfigureReplicator(null, null);
    }
}
