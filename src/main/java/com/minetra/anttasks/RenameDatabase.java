package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.error.MinetraException;

/**
 * Renames a database. The database becomes unavailable for other clients/applications.
 * <BR>
 * <BR><U>Optional attribute:</U>
 * <BR><B>destination</B>: the destination of the database after the rename operation
 * <BR>
 * <BR><U>Nested Types:</U>
 * <UL>
 *   <LI>The parameter passed at the command level of the database task is used to
 *       identify the bootstrap/database file.  The username and password are used
 *       to log on to the database.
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
 *    <td>destination</td>
 *    <td>the destination of the database after the rename operation</td>
 *    <td>Yes</td>
 *  </tr>
 *</table>
 *
 * <B>Example:</B>
 * <TABLE border="1" cellspacing="0">
 *  <TR>
 *    <TD COLSPAN="3"><B>renamedatabase</B> - rename an minetra database
 *        </TD>
 *  </TR>
 *  <TR><TD>&lt;db</TD><TD><FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"</TD></TR>
 *  <TR>
 *    <TD>  <FONT COLOR="blue">user</FONT>="admin"
 *        <FONT COLOR="blue">password</FONT>="xhiveadm" </TD>
 *    <TD WIDTH="50"><FONT COLOR="blue">type</FONT>="1"&gt;
 *    </TD>
 *  </TR>
 *    <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="2">&lt;-- put here your task nesting... --&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="2">&lt;/db&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;renamedatabase</TD>
 *    <TD COLSPAN="2"><FONT COLOR="blue">destination</FONT>="test_1"/&gt;</TD>
 *  </TR>
 * </TABLE>
 */

public class RenameDatabase extends MinetraTask
{
    private    String    destination;

    public void setDestination(String destination) { this.destination = destination;}
    public String getDestination() { return destination; }

    /**
     * The database argument is not read; the database renamed is the one returned by getDatabase()
     * for the session set by the enclosing task.
     */
    @Override
    public void minetraExecute(Database database)
    {
        // destination is required before the rename is attempted, so a missing attribute fails
        // without touching the database.
        require( getDestination(), "destination");
        try
        {
            MinetraDatabaseIf minetraDatabase = getDatabase();
            minetraDatabase.renameDatabase( getDestination());
        }
        catch( MinetraException xe)
        {
            // Rename failures go through handleError instead of being thrown here, so the task's
            // error handling decides whether the build stops.
            handleError( xe.getMessage(), xe);
        }
    }
}
