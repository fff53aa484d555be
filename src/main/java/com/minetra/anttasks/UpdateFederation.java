package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import xDB_9_0_1.DbConfig;

/**
 * This task can be used to update a MineTra Federation.
 * <BR>
 * <BR><U>Attributes:</U>
 * <BR><B>bootstrap*</B>: the path to the bootstrap file.
 * <BR><B>licensekey*</B>: the license key to be set in the federation.
 * <BR><B>password*</B>: the password for superuser "admin" for the federation file.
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
 *    <td>the path to the bootstrap file.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>licensekey</td>
 *    <td>the license key to be set in the federation.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>password</td>
 *    <td>the password for superuser "admin" for the federation file.</td>
 *    <td>Yes</td>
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
 *    <TD COLSPAN="3"><B>updatefederation</B> - update federation</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;updatefederation</TD><TD><FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"
 *</TD>
 *  </TR>
 *  <TR>
 *    <TD></TD>
 *    <TD><FONT COLOR="blue">password</FONT>="xhiveadm"
 *        <FONT COLOR="blue">licensekey</FONT>="xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx"
 *</TD>
 *  </TR>
 * </TABLE>
 */

public class UpdateFederation extends MinetraBaseTask
{
    // MineTra license
    private String    licensekey;
    // the password for admin
    private String    password;
    // the bootstrapfile
    private String    bootstrap;

    public String getLicensekey() { return licensekey; }
    public void setLicensekey( String licensekey) { this.licensekey = licensekey;}
    public String getPassword() { return password; }
    public void setPassword( String password) { this.password = password;}
    public String getBootstrap() { return bootstrap; }
    public void setBootstrap( String bootstrap) { this.bootstrap = bootstrap;}

    /**
     * Sets the license key of an existing federation; no federation reference is read and the
     * bootstrap file is not checked for existence.
     */
    public void execute()
    {
        require( password, "password");
        require( licensekey, "licensekey");
        require( bootstrap, "bootstrap");

        MinetraDriverIf driver = MinetraDriverFactory.getDriver( getBootstrap());
        // A driver already initialized by an earlier task is reused.
        if( !driver.isInitialized())
        {
            driver.init(1024);
        }
        MinetraSessionIf session = driver.createSession();
        // Connects as the configured superuser, so a wrong password fails here before the license
        // key changes.
        session.connect( DbConfig.getString( "com.minetra.core.superusername"), getPassword(), null);
        session.getFederation().setLicenseKey( getLicensekey());
        session.disconnect();
        // Closing the driver means later tasks using this bootstrap must initialize it again.
        driver.close();
    }
}
