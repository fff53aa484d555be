package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.messages.HandleException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import xDB_9_0_1.RelativePathMapper;

/**
 * Task to does a restore to a specified bootstrap file path.
 * <BR>
 * <BR><U>Attributes:</U>
 * <BR><B>bootstrap</B>: the file the should get restored (required).
 * <BR><B>file</B>: the file where the backup will be retrieved (required).
 * <BR><B>relativepath</B>: an optional parameter indicating if relative paths in the library-en file
 *    should be parsed or not. The default value is false. The boot file that is used for
 *    this option is the file indicated in the database element.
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
 *    <td>file</td>
 *    <td>the file where the backup will be retrieved.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>bootstrap</td>
 *    <td>the file the should get restored.</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>relativepath</td>
 *    <td>an optional parameter indicating if relative paths in the library-en file
          should be parsed or not. The default value is false. The boot file that is used for
          this option is the file indicated in the database element.</td>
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
 *    <TD COLSPAN="3"><B>restore</B> - restores a bootfile from an XML file
 *        </TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;restore</TD>
 *    <TD>bootstrap="a_new.boot"</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;</FONT>="/minetra/data/myfed.xml"</TD>
 *    <TD>relativepath="true"</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;db</TD>
 *    <TD>  bootstrap="/minetra/databases/test.boot"
 *<TD WIDTH="50"></TD>
 *    <TD>  user="admin"
 *<TD WIDTH="50"></TD>
 *    <TD> password="xhiveadm" </TD>
 *  </TR>
 *  <TR>
 *    <TD>  type="1"&gt;
 *    </TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;/db&gt;</TD>
 *  </TR>
 * </TABLE>
 */

public final class Restore extends MinetraBaseTask
{
    private String     file;
    private String     bootstrap;
    private boolean    relativepath;

    public void setRelativepath( boolean relativepath) { this.relativepath = relativepath;}
    public boolean getRelativepath() { return relativepath; }

    public void setFile( String file) { this.file = file;}
    public void setBootstrap( String bootstrap) { this.bootstrap = bootstrap;}

    /**
     * Restores a federation from a backup file into the bootstrap path; no session or driver is
     * used, only the federation factory.
     */
    public void execute()
    {
        // Both attributes are checked before the backup file is opened.
        require( file, "file");
        require( bootstrap, "bootstrap");

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream( file);
        }
        catch( FileNotFoundException fnfe)
        {
            // A missing backup file is reported through HandleException together with the file
            // name.
            new HandleException().ant( fnfe, file);
        }

        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        log( 20501, bootstrap);
        // The mapper stays null unless relativepath is true, which is false by default.
        MinetraFederationFactoryIf.PathMapper ren=null;
        if(getRelativepath())
            ren = new RelativePathMapper();

        // The backup is read through the channel of the input stream.
        try
        {
            factory.restoreFederation( fis.getChannel(), bootstrap, ren);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch( IOException ioe)
            {
                // The backup file was only read, so a failure while closing it is ignored.
            }
        }
    }
}
