/*
 * Backend for federation and database actions, shared by the Ant tasks and a command-line front
 * end. The interface type fixed at construction decides two things: where log text goes and how
 * reportError fails. The failonerror flag is instance state; createDatabase overwrites it with its
 * own argument, and that value stays in force for later calls. Backups go through openOutput and
 * closeOutput. On the command line a null filename means standard output, which closeOutput leaves
 * open.
 */
package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.messages.HandleException;
import com.minetra.messages.MinetraAntResourceBundle;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

import xDB_9_0_1.Library;

/*
 * The backend to do all necessary database manipulation actions.
 */
public class MinetraCommonUserActions
{
    private    boolean     verbose = true;
    private int interfaceType;
    private boolean failonerror=true;
    private HandleException handleException = new HandleException();
    private MinetraTask antTaskInstance;
    public static final int INTERFACE_ANT = 1;
    public static final int INTERFACE_CMDLINE = 2;

    //my rb
    private ResourceBundle resourceBundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

    public MinetraCommonUserActions( int interfaceType)
    {
        // Only INTERFACE_ANT and INTERFACE_CMDLINE are accepted; any other value throws
        // MinetraException 100.
        switch ( interfaceType)
        {
            case INTERFACE_ANT:
            case INTERFACE_CMDLINE:
                this.interfaceType = interfaceType;
                break;

            default:
                throw new MinetraException( 100, "There is no valid interface identified with type " + interfaceType);
        }
    }
    public void setAntTaskInstance(MinetraTask antTaskInstance)
    {
        this.antTaskInstance=antTaskInstance;
    }
    public void setLogLevel( boolean verbose)
    {
        this.verbose = verbose;
    }
    public void log( String msg)
    {
        if( verbose)
        {
            // Text goes through the Ant task's log, where its quiet flag applies, only when a task
            // instance has been set. Otherwise, even under the Ant interface, it is printed to
            // System.out.
            if ( this.isAntInterface() && this.antTaskInstance !=null)
            {    antTaskInstance.log( msg);
        }
            else
            {
                System.out.println( msg);
            }
        }
    }
    public void setFailOnError( boolean failonerror)
    {
        this.failonerror = failonerror;
    }

    private boolean getFailOnError()
    {
        return this.failonerror;
    }
    private boolean isAntInterface()
    {
        return ( this.interfaceType == INTERFACE_ANT);
    }
    private boolean isCmdLineInterface()
    {
        return ( this.interfaceType == INTERFACE_CMDLINE);
    }


     private void reportError( int errorCode, MinetraException e, Object[] array)
     {
        // With failonerror true, one of the two branches always throws, because the constructor
        // allows only these two types. In that case Ant gets a BuildException with the formatted
        // message, and the command line gets e itself. The log call below runs only when
        // failonerror is false.
        if ( this.getFailOnError())
        {
            String msg = this.getResource( errorCode, array);
            if ( this.isAntInterface())
            {
                throw new BuildException( msg);
            }
            else if ( this.isCmdLineInterface())
            {
                throw e;
            }
        }
        log( errorCode, array);
    }


    private void reportError( int errorCode, MinetraException e, String message)
    {
        reportError( errorCode, e, new String[]{ message});
    }

    private String getResource( String key)
    {
        return resourceBundle.getString( key);
    }
    private String getResource( int key)
    {
        return resourceBundle.getString( MinetraAntResourceBundle.asString( key));
    }
    private String getResource( int key, Object[] specification)
    {
        String pattern = getResource( key);
        return MessageFormat.format( pattern, specification);
    }
    private void log( int key, Object[] specification) { log( getResource( key, specification)); }

    public void createDatabase( MinetraSessionIf session, String database, String dbapassword, String configFile,
        boolean failonerror, PrintStream checkOutput)
    {
        // The same two arguments, the localized "DATABASE" label and the name, fill both the
        // success message and the already-exists message.
        String[] logArray = new String[] { getResource( "DATABASE"), database};

        //convert empty configfile into null
        if (configFile==null || configFile.equals("")) configFile = null;

        try
        {
            session.getFederation().createDatabase( database, dbapassword, configFile, checkOutput);
            log( 20001, logArray);
        }
        catch ( SAXException se)
        {
            this.handleException.ant( se, configFile);
        }
        catch ( IOException se)
        {
            this.handleException.ant( se, configFile);
        }
        catch ( MinetraException xe)
        {
            //pass on any error other than an already existing database
            if( xe.getErrorCode() != 450)
            {
                // Any code other than 450 fails the build whatever failonerror is set to.
                throw new BuildException( xe.getMessage(), xe);
            }

            //if ok then log that the database already exists
            setFailOnError( failonerror);
            // The failonerror just set decides whether an existing database stops the build or is
            // only logged. It also stays in force for later calls on this object.
            this.reportError( 20007, xe, logArray);
        }
    }
    public void deleteDatabase( MinetraSessionIf session, String database)
    {
        String[] logArray = new String[] { getResource( "DATABASE"), database};
        try
        {
            session.getFederation().deleteDatabase( database);
            log( 20003, logArray);
        }
        catch( MinetraException xe)
        {
            // Only code 451 goes through reportError, under whatever failonerror was last set
            // (true by default). Other codes become a BuildException that carries the message but
            // not the cause.
            if( xe.getErrorCode() != 451)
            {
                throw new BuildException( xe.getMessage());
            }
            this.reportError( 20005, xe, logArray);
        }
    }

    public void backup( MinetraSessionIf session, String filename,
        int options, boolean overwrite, String[] segments)
    {
        FileOutputStream os = openOutput( filename, overwrite);
        // The log line is written only for a named file, so output to standard output carries no
        // log line. The options bits pass through unchanged.
        if (filename!=null) log( 20502, new String[]{"database", session.getDriver().getFederationBootFileName(), filename});
        // A non-empty segments array selects the overload that backs up just those segments; null
        // or empty backs up the whole federation.
        if( segments != null && segments.length > 0)
        {
            session.getFederation().backup( os.getChannel(), options, segments);
        }
        else
        {
            session.getFederation().backup( os.getChannel(), options);
        }
        closeOutput( os, filename);
    }
    public void backupLibrary( MinetraSessionIf session, String libraryPath, String filename, boolean overwrite)
    {
        FileOutputStream os = openOutput( filename, overwrite);
        if (filename!=null) log( 20502, new String[]{libraryPath, session.getDriver().getFederationBootFileName(), filename});
        // The path is resolved from the root of the session's current database, and the result is
        // cast to Library.
        Library baseLib = (Library)session.getDatabase().getRoot().getByPath( libraryPath);
        //the library must exist
        if( baseLib == null)
        {
            // The stream is closed before throwing, so a named output file is not left open when
            // the library is missing.
            closeOutput( os, filename);
            throw new MinetraException( 9000, libraryPath, session.getDatabase().getName());
        }
        baseLib.backup( os.getChannel());
        closeOutput( os, filename);
    }
    /** Closes a named output file; standard output stays open. */
    private void closeOutput( FileOutputStream os, String filename)
    {
        try
        {
            if ( filename != null) os.close();
        }
        catch ( IOException ioe)
        {
            this.handleException.ant( ioe, filename);
        }
    }
    private FileOutputStream openOutput( String filename, boolean overwrite)
    {
        FileOutputStream os = null;
        try
        {
            if (filename == null && isCmdLineInterface())
            {
                os = new FileOutputStream(FileDescriptor.out);
            }
            else
            {
                // If the file exists and overwrite is false, reportError throws when failonerror
                // is true. Otherwise it only logs, and the FileOutputStream below then truncates
                // the existing file.
                if (!overwrite && new File( filename).exists())
                {
                    this.reportError( 20400, new MinetraException( 100,
                            "File " + filename + " already exists"), filename);
                }
                os = new FileOutputStream(filename);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // In this case os stays null, and null is returned unless handleException.ant throws.
            this.handleException.ant( fnfe, filename);
        }
        return os;
    }
    public void createFederation(String bootstrap, String logDirectory, int pagesize, String passwd)
    {
        MinetraFederationFactoryIf factory =
            MinetraDriverFactory.getFederationFactory();
        // This path creates the federation only: it makes no existence check and sets no license
        // key.
        factory.createFederation(bootstrap, logDirectory, pagesize, passwd);
    }
}
