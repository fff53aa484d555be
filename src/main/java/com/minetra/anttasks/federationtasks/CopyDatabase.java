package com.minetra.anttasks.federationtasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StreamConnector;
import com.minetra.util.interfaces.StringWriter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xDB_9_0_1.DbConfig;

/**
 * <p>
 * Task to copy a database to a new name.
 * To do so, data and users are serialised. Then an xml config file is generated
 * from the original database and passed to
 * <code>Federation.createDatabaseWithInputSource</code>. After that, the users
 * and the contents of the database are de-serialised.
 * </p>
 */
public class CopyDatabase extends FederationTask {

    private String destination;
    private String sourcePassword;
    private String suPassword;
    /**
     * Both names are read once from DbConfig when the class loads.
     */
    private static final String superUserName = DbConfig.getString("com.minetra.core.superusername");
    private static final String administratorName = DbConfig.getString("com.minetra.core.administrator");
    /**
     * Named after the inner Serial class; the inner classes log through this instance of the outer
     * task.
     */
    public Logger logger = Logger.getLogger(Serial.class.getName());

    public CopyDatabase() {
    }

    /**
     * Defines the super user password to use.
     *
     * @param suPwd the super user password to use.
     */
    public void setSuPassword(String suPwd) {
        suPassword = suPwd;
    }

    /**
     * Returns the defined super user password to use.
     *
     * @return the super user password to use.
     */
    public String getSuPassword() {
        return suPassword;
    }

    /**
     * Defines the password to use when using the dba user to login to the database.
     *
     * @param sourcepassword the dba password to use.
     */
    public void setSourcepassword(String sourcepassword) {
        this.sourcePassword = sourcepassword;
    }

    /**
     * Returns the password to use when using the dba user to login to the database.
     *
     * @return the dba password to use.
     *
     */
    public String getSourcepassword() {
        return sourcePassword;
    }

    /**
     * Specifies the name of the new database.
     *
     * @param destination the name of the new database to be used
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Returns the name of the new database to use.
     *
     * @return the name of the new database.
     */
    public String getDestination() {
        return destination;
    }

    /**
     * serialize a DOM to a String
     *
     * @param node the Document to be serialized
     * @return the Document as a String, or null if the transformation failed
     */
    private static String documentToString(Document node) {
        try {
            // Use a Transformer for output
            Source source = new DOMSource(node);
            // This StringWriter is the one imported from com.minetra.util.interfaces, not java.io.
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = null;
            // A Transformer created without a stylesheet does an identity copy, so the string is
            // the configuration document unchanged.
            trans = transFact.newTransformer();
            trans.transform(source, result);
            return stringWriter.toString();
        }
        catch (javax.xml.transform.TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (javax.xml.transform.TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The task: copy the contents of the database specified (name attribute) to a database with a name
     * specified by the destination attribute. The
     * supplied supassword attribute is used to log in as super user and create the new database,
     * the sourcepassword is used as the dba password of both databases.
     *
     */
    @Override
    public void minetraFederationExecute(Database db) {
        // All three attributes are checked before any session work starts.
        require(getDestination(), "destination");
        require(getSuPassword(), "supassword");
        require(getSourcepassword(), "sourcepassword");

        logger.fine("Source: "
                + getName() + "     destination: " + getDestination());


        // On return the session is connected as dba to the source database, with a transaction
        // open.
        MinetraSessionIf finalSession = prepareSession();

        MinetraDatabaseIf db_source = finalSession.getDatabase();
        // The configuration is read while the source session is still open, then held as a string.
        // It is consumed only when SerialInputUsers creates the destination.
        Document doc_conf = db_source.getConfigurationFile();
        StringReader is = new StringReader(documentToString(doc_conf));
        /* Commit and disconnect if still connected */
        finalSession.commit();
        finalSession.disconnect();
        /**
         * Copy users
         */
        StreamConnector.Output output = (new SerialOutputUsers(getName(), sourcePassword));
        StreamConnector.Input input = (new SerialInputUsers(getDestination(), sourcePassword,
                superUserName, getSuPassword(), new InputSource( is)));
        try {
            // Links the Output's run(OutputStream) to the Input's run(InputStream). An IOException
            // fails the task before the document copy is attempted.
            StreamConnector.connect(output, input);
        } catch (IOException e) {
            throw new BuildException(e);
        }
        logger.fine("Done copying users.");


        /**
         * Add documents
         */
        output = (new SerialOutputDB(getName(), sourcePassword));
        input = (new SerialInputDB(getDestination(), sourcePassword));
        try {
            StreamConnector.connect(output, input);
        } catch (IOException e) {
            throw new BuildException(e);
        }
        logger.fine("Done copying DB.");

    }

    /**
     * Checks that the source exists and the destination does not, then connects
     * to the source database as dba.
     *
     * @return the session connected to the source database
     */
    private MinetraSessionIf prepareSession() {
        MinetraSessionIf finalSession = getSession();

        if (finalSession.isConnected()){
            // A null user is taken to mean the session is connected as superuser.
            boolean superuser = (finalSession.getUser() == null);

            // To query the federation, reconnect as superuser to no particular database, passing
            // null as the database name.
            if (!superuser) {

                /*
                 * so if we have another user than superuser (ie probably'dba'
                 * but can be anything)
                 * we use that and log in with superuser to check
                 * whether source exists and destination doesn't
                 */

                finalSession.commit();
                finalSession.disconnect();
                finalSession.connect(superUserName, getSuPassword(), null);
                finalSession.begin();
            }

            MinetraFederationIf federation = finalSession.getFederation();
            // Error 451 means the source is missing and 450 means the destination exists. 450 is
            // also raised in createDatabase.
            if (!federation.hasDatabase(getName())) {
                throw new BuildException(new MinetraException(451, getName()));
            }
            if (federation.hasDatabase(getDestination())) {
                throw new BuildException(new MinetraException(450, getDestination()));
            }

            // If the session was not connected on entry, these existence checks are skipped
            // entirely.
            finalSession.commit();
            finalSession.disconnect();
        }
        /* from here, we use the dba user */
        finalSession.connect(administratorName, sourcePassword, getName());
        finalSession.begin();
        /* we should be connected to the source now */

        return finalSession;
    }

    /**
     * Inner class to actually perform the serialisation and deserialisation.
     *
     */
    public abstract class Serial {

        public String databaseName;
        public String adminPassword;
        public MinetraSessionIf session;
        public MinetraDatabaseIf database;

        /**
         * Constructor for Serial.
         * @param databaseName the destination database to use.
         * @param adminPassword the password to use when opening the given database.
         *
         */
        public Serial(String databaseName, String adminPassword) {
            // The database this side reads from, or writes into.
            this.databaseName = databaseName;
            this.adminPassword = adminPassword;

        }

        /**
         * Sets up the session and a user. The database itself is not set up.
         */
        public void setUp() {
            // Uses getDriver() with no bootstrap argument, unlike MinetraTask.execute, which passes
            // the element's bootstrap.
            MinetraDriverIf driver = MinetraDriverFactory.getDriver();
            if (!driver.isInitialized()) {
                driver.init(0x400);
            }
            logger.fine("creating session");
            session = driver.createSession();
            logger.finer("connecting");
            // connect is abstract; for SerialInputUsers it also creates the destination database
            // first.
            connect();
            // createDatabase commits before returning, so a transaction is begun only when connect
            // left none open.
            if (!session.isOpen()){
                session.begin();
            }
            database = session.getDatabase();
            logger.finer("connected to " + databaseName);
        }

        /**
         * Connect to the database, to the user defined in the task.
         */

        public abstract void connect();


        /**
         * Close the session.
         */
        public void close() {
            // Throws when setUp never created a session. Otherwise the commit here makes
            // deserialized data permanent, and the session is disconnected but not terminated.
            if (session == null)
                throw new BuildException("Session should be open");
            else {
                if (session.isOpen()){
                    logger.fine("Session is open... will close it.");
                    session.commit();
                }
                if (session.isConnected()){
                    logger.fine("session is connected... trying to disconnect");
                    session.disconnect();
                }
            }


        }
    }


    /**
     * An inner class extending Serial that serializes the users.
     * The other class, SerialOutputDB serializes the database itself. It is an
     * extension of the SerialOutputUsers class.
     */
    public class SerialOutputUsers extends Serial implements StreamConnector.Output {

        /**
         * the constructor
         * @param databaseName the name of the database to serialize
         * @param adminPassword the password of the dba account
         */
        public SerialOutputUsers(String databaseName, String adminPassword) {
            super(databaseName, adminPassword);
        }

        /**
         * Actually serialize the users to the outputstream.
         *
         * @param os the outputstream where all data goes
         * @throws IOException if the serializing forges any errors
         */
        public void run(OutputStream os) throws IOException {
            setUp();

            try {
                logger.fine("serialing users...");
                // Serializes users only; SerialOutputDB replaces run completely rather than calling
                // this one.
                database.serializeUsers(os);
            } finally {
                close();
            }
        }

        /**
         * Connect, to be used with dba.
         */
        @Override
        public void connect(){
            logger.fine(administratorName + " " + databaseName);
            session.connect(administratorName, adminPassword, databaseName);
        }
    }

    /**
     * The other part of the Output.Input couple.
     * This one extends the SerialOutputUsers
     * Methods are overridden to serialize the document too,
     * instead of only the users.
     */
    public class SerialOutputDB extends SerialOutputUsers {

        /**
         * the constructor
         * @param databaseName the name of the database to serialize
         * @param adminPassword the password of the dba account
         */
        public SerialOutputDB(String databaseName, String adminPassword) {
            super(databaseName, adminPassword);
        }

        /**
         * Actually serialize the data into the outputstream.
         * @param os the outputstream where all data goes
         * @throws IOException if the serializing forges any errors
         */
        @Override
        public void run(OutputStream os) throws IOException {
            setUp();

            try {
                database.getRoot().serialize(os);
            } finally {
                close();
            }
        }
    }
    /**
     * Inner class to deserialize the users to a new database.
     * The other class, SerialInputDB deserialises the contents of
     * the database itself.
     * It is an extension of the SerialInputUsers
     */
    public class SerialInputUsers extends Serial implements StreamConnector.Input {

        private String suUser;
        private String suPassword;
        private InputSource inputSource;

        /**
         * The constructor for SerialInputUsers.
         *
         * @param dbname The name of the database to deserialise.
         * @param dba the dba password for that database, used to de-serialise the data.
         * @param sun super user to use, not dba this time, this is man with the power!
         * @param sup and his password
         * @param is the configuration used to create the new database
         */
        public SerialInputUsers(String dbname, String dba,
                String sun, String sup, InputSource is) {
            super(dbname, dba);
            suUser = sun;
            suPassword = sup;
            inputSource = is;
        }

        /**
         * Actually deserialize the users to a database on the federation as specified with the constructor.
         *
         * @param is the InputStream containing the data
         * @throws IOException if the deserializing method forges any errors
         */
        public void run(InputStream is) throws IOException {
            setUp();
            try {
                logger.fine("deserializing users");

                // This run closes the input stream itself; SerialInputDB.run does not.
                database.deserializeUsers(new java.io.BufferedInputStream(is));
                is.close();
            } finally {
                close();
            }
        }

        /**
         * This method calls the createDatabase method of Federation.
         * After that it sets up a new session again, using the dba
         * account of the source database.
         */
        @Override
        public void connect() {
            // The superuser connection made in createDatabase is committed and disconnected before
            // the same session reconnects as dba to the new database.
            createDatabase();
            session.connect(administratorName/**dba*/,
                    adminPassword, databaseName);
        }

        /**
         * Private method used by connect.
         * This method should not be moved to the extending
         * class SerialInputDB (see connect).
         */
        private void createDatabase() {
            session.connect(suUser, suPassword, null);
            session.begin();
            MinetraFederationIf federation = session.getFederation();
            // A second existence check, needed because prepareSession skips its checks when the
            // task session was not connected.
            if (federation.hasDatabase(databaseName)) {
                throw new MinetraException(450, databaseName);
            } else {
                try {
                    logger.finer(databaseName);
                    // The new database gets adminPassword as its dba password and the source
                    // configuration. SAX and IO failures end the task before the commit and the
                    // dba connect.
                    federation.createDatabaseWithInputSource(
                            databaseName, adminPassword, inputSource, System.out);
                } catch (SAXException e) {
                    throw new BuildException(e);
                } catch (java.io.IOException e) {
                    throw new BuildException(e);
                }
            }
            session.commit();
            session.disconnect();
        }
    }

    /**
     * The other part of the Output.Input couple.
     * The constructor of this one is implemented with
     * all parameters null. Because we already made the
     * database with the SerialInputUsers class, we
     * only have to set up a regular session,
     * without user-data or any thing.
     * Methods are overridden to deserialize the document too,
     * instead of the users.
     */
    public class SerialInputDB extends SerialInputUsers {

        /**
         * the constructor
         * @param dbname the name of the database to deserialize into
         * @param dba the password of the dba account
         */
        public SerialInputDB(String dbname, String dba) {
            // The null superuser and input source are never read, because connect is overridden
            // and createDatabase is never called.
            super(dbname, dba, null, null, null);
        }

        /**
         * Actually deserialize the data into the new database.
         * @param is the InputStream containing the data
         * @throws IOException if the serializing method
         * forges any errors
         */
        @Override
        public void run(InputStream is) throws IOException {
            setUp();

            // Fills the root library of the database whose users were restored in the previous
            // step.
            try {
                database.deserializeRootLibrary(new BufferedInputStream(is));
            } finally {
                close();
            }
        }

        /**
         * Use the dba account to connect to the database.
         * Do not call the ald CopyDatabase.SerialInputUsers createDatabase method.
         */
        @Override
        public void connect(){
            session.connect(administratorName/**dba*/,
                    adminPassword, databaseName);
        }
    }
}
