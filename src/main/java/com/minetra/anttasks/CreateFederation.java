package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Federation;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

import xDB_9_0_1.DbConfig;

/**
 * This task can be used to create a new MineTra Federation. Creation of a Federation must be done only
 * once. The attribute logdir should point to a directory that is not too far from the disk, preferably
 * a busy device or backplane. Best practice is to point to a directory that is only used for Minetra
 * transaction log.
 * <BR>
 * <BR><U>Attributes:</U>
 * <BR><B>bootstrap*</B>: the path to the bootstrap file (must not exist).
 * <BR><B>licensekey*</B>: the license key to be created in the federation.
 * <BR><B>password*</B>: the password for superuser "admin" for the federation file.
 * <BR><B>logdir</B>: the directory where the MineTra transaction logs will be stored.
 * <BR><B>pagesize</B>: the pagesize of the database (optional, default 4096).
 * <BR>
 * <BR><U>Nested Types:</U>
 * <UL>
 *   <LI>The MineTra license key must be passed in the attribute!
 * </UL>
 *
 *
 *
 * <table border="1" cellspacing="0" width="100%">
 *  <tr>
 *    <td><b>Attribute</b></td>
 *    <td><b>Description</b></td>
 *    <td><b>Required</b></td>
 *  </tr>
 *  <tr>
 *    <td>bootstrap</td>
 *    <td>the path to the bootstrap file (must not exist).</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>licensekey</td>
 *    <td>the license key to be created in the federation.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>password</td>
 *    <td>the password for superuser "admin" for the federation file.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>logdir</td>
 *    <td>the logdir for the federation. The default value is "log".</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>pagesize</td>
 *    <td>the pagesize of the federation file. The default value is 4096.</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>quiet</td>
 *    <td>true - if you don't want to log verbosely</td>
 *    <td>No</td>
 *  </tr>
 *</table>
 *
 * <B>Example:</B>
 * <TABLE border="1" cellspacing="0">
 *  <TR>
 *    <TD COLSPAN="3"><B>createfederation</B> - create federation</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;createfederation</TD><TD><FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"
 *</TD>
 *  </TR>
 *  <TR>
 *    <TD></TD>
 *    <TD><FONT COLOR="blue">password</FONT>="xhiveadm"
 *        <FONT COLOR="blue">licensekey</FONT>="xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx"
 *</TD>
 *  </TR>
 *  <TR>
 *    <TD></TD>
 *    <TD><FONT COLOR="blue">logdir</FONT>="/raid/minetra_logs"
 *        <FONT COLOR="blue">pagesize</FONT>="4096"/&gt;</TD>
 *  </TR>
 * </TABLE>
 */

public class CreateFederation extends MinetraBaseTask
{
    // the bootfile
    private File bootstrap;
    // the logfile directory and last part of its path
    private String logdir = "log";
    // pagesize
    private int pagesize = 4096;
    // the password for admin
    private String password;
    // MineTra license
    private String licensekey;
    // <federation> reference
    private Federation federation;

    /**
     * The referenced object must be a Federation; a refid to any other type fails with a
     * ClassCastException.
     */
    public void setFederationRef( Reference federationRef)
    {
        this.federation = (Federation)federationRef.getReferencedObject();
    }

    public File getBootstrap() { return bootstrap; }
    public void setBootstrap( File bootstrap) {
        this.bootstrap = bootstrap;
     }
    public String getLogdir() { return logdir; }
    public void setLogdir( String logdir) { this.logdir = logdir;}
    public int getPagesize() { return pagesize; }
    public void setPagesize( int pagesize) { this.pagesize = pagesize;}
    public String getPassword() { return password; }
    public void setPassword( String password) { this.password = password;}
    public String getLicensekey() { return licensekey; }
    public void setLicensekey( String licensekey) { this.licensekey = licensekey;}

    /**
     * A BuildException is wrapped again so the message is kept and the original becomes the cause.
     */
    public void execute()
    {
        try
        {
            minetraExecute();
        }
        catch (BuildException e)
        {
            throw new BuildException(e.getMessage(), e);
        }
    }

    public void minetraExecute()
    {
        // Values from a referenced federation replace any bootstrap, password and licensekey
        // attributes set directly on the task.
        if (federation != null)
        {
            setBootstrap( new File( federation.getBootstrap()));
            setPassword( federation.getPassword());
            setLicensekey( federation.getLicenseKey());
        }
        // The required values are checked after the reference is applied, so a reference alone can
        // supply all three.
        require( getBootstrap(), "bootstrap");
        require( getPassword(), "password");
        require( getLicensekey(), "licensekey");

        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();

        String bootLoc = null;
        try
        {
            // The canonical path is used both to create the federation and to look up its driver,
            // so both steps name the same absolute file.
            bootLoc = bootstrap.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new BuildException("Something wrong with bootstrap file "+bootstrap, e);
        }
        // An existing bootstrap file is not an error: the task logs that the federation exists and
        // returns without touching it or its license key, so a build can be rerun.
        if (bootstrap.exists())
        {
            log( 20007, new String[] {getResource("FEDERATION"), bootLoc});
            return;
        }
        try
        {
            //create federation
            factory.createFederation( bootLoc, getLogdir(), getPagesize(), getPassword());

            //setting license key in federation
            MinetraDriverIf driver = MinetraDriverFactory.getDriver( bootLoc);
            // A driver already initialized by an earlier task is reused instead of being
            // initialized again.
            if( !driver.isInitialized())
            {
                driver.init(1024);
            }
            MinetraSessionIf session = driver.createSession();
            // Connects as the configured superuser with the password just given to
            // createFederation; no database name is passed because only the federation is changed.
            session.connect( DbConfig.getString( "com.minetra.core.superusername"), getPassword(), null);
            session.getFederation().setLicenseKey( getLicensekey());
            session.disconnect();
            // Closing the driver here means any later task using this bootstrap must initialize it
            // again.
            driver.close();
            log( 100); //federation created
            log( 101, new String[] { bootstrap.toString()});
            log( 102, new String[] { String.valueOf(pagesize)});
            log( 103, new String[] { logdir});
        }
        catch( MinetraException e)
        {
            // Errors from creation and from setting the license both become a BuildException with
            // the original as its cause.
            throw new BuildException( e.getMessage(), e);
        }
    }
}
