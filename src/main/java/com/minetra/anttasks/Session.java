package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;

/**
 * Makes a session and does some actions.
 * <BR>
 * <BR><U>Attributes:</U>
 * <BR><B>databaseref*:</B> the reference to the database
 * <BR>
 * <BR><U>Nested Types:</U>
 * <UL>
 *   <LI>One nested database element must be present
 *   with unique references
 *   <LI>Any task that extends com.minetra.anttasks.MinetraTask can be nested
 *   within this action.
 *   <LI>The session actions can be a command line
 *   task such as the query task or any other
 *   session implementor.
 * </UL>
 *
 *
 *<table border="1" cellspacing="0" width="100%">
 *  <tr>
 *    <td><b>Attribute</b></td>
 *    <td><b>Description</b></td>
 *    <td><b>Required</b></td>
 *  </tr>
 *  <tr>
 *    <td>databaseref</td>
 *    <td>the reference to the database to which the session should connect.</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>databaseref</td>
 *    <td>the database identification of the database to which the session should connect.</td>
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
 * <TABLE border="1" CELLSPACING="0">
 *  <TR>
 *    <TD COLSPAN="3">
 *          <B>session</B> - startup a session to execute nested tasks</TD>
 *  </TR>
 *  <TR><TD></TD><TD><B>&lt;federation</TD>
 *      <TD><FONT COLOR="blue">id</FONT>="fed1"
 *          <FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"
 *<TD WIDTH="50"></TD>
 *          <FONT COLOR="blue">password</FONT>="xhiveadm"
 *          <FONT COLOR="blue">rwpassword</FONT>="xhiveadm"
 *          <FONT COLOR="blue">rwusername</FONT>="admin"
 *<TD WIDTH="50"></TD>
 *          <FONT COLOR="blue">licensekey</FONT>="xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx-xxxxxxxx"
 *<TD WIDTH="50"></TD>
 *          <FONT COLOR="blue">logdir</FONT>="log"
 *          <FONT COLOR="blue">pagesize</FONT>="4096"/&gt;</B></TD>
 *  </TR>
 *  <TR><TD></TD><TD><B>&lt;database</TD><TD><FONT COLOR="blue">id</FONT>="db1"</TD></TR>
 *  <TR>
 *    <TD>  <FONT COLOR="blue">user</FONT>="admin"
 *          <FONT COLOR="blue">driver</FONT>="1"
 *          <FONT COLOR="blue">database</FONT>="train"
 *<TD WIDTH="50"></TD>
 *          <FONT COLOR="blue">createdatabase</FONT>="true"
 *          <FONT COLOR="blue">configfile</FONT>="train.xml"
 *<TD WIDTH="50"></TD>
 *          <FONT COLOR="blue">mergecurrent</FONT>="true"&gt;</TD>
 *    <TD WIDTH="50"></TD></TR>
 *  <TR>
 *    <TD WIDTH="50"></TD><TD COLSPAN="2">&lt;reference <FONT COLOR="blue">refid</FONT>="fed1"/&gt;</TD>
 *  </TR>
 *  <TR><TD></TD><TD COLSPAN="2">&lt;/database&gt;</TD></TR>
 *  <TR>
 *    <TD></TD><TD COLSPAN="2"><B>&lt;session</B></TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD><TD COLSPAN="2"><FONT COLOR="blue">databasereference</FONT>="db1"&gt;</TD>
 *  </TR>
 *  <TR><TD></TD><TD COLSPAN="2">&lt;!-- the session tasks (actions) go here --&gt;</TD></TR>
 *  <TR><TD></TD><TD>&lt;/session&gt;</B></TD><TD></TD></TR>
 *</TABLE>
 *
 *
 */

public class Session extends MinetraBaseTask implements TaskContainer
{
    private MinetraSessionIf session;
    // The database
    private Database database;
    // collected tasks
    private Vector<Task> tasks = new Vector<Task>();

    public Session()
    {
        super();
    }

    /**
     * Ant hands nested elements here as they are parsed; they are only collected and run later in
     * execute.
     */
    public void addTask(Task task)
    {
        tasks.addElement(task);
    }

    /**
     * The reference is resolved against this project; a refid to anything other than a Database
     * fails the cast.
     */
    public void setDatabaseRef(Reference reference)
    {
        database = (Database)reference.getReferencedObject(getProject());
    }
    /**
     * A nested database element and databaseref fill the same field, so whichever Ant applies last
     * is used.
     */
    public void addDatabase(Database database)
    {
        this.database = database;
    }

    /**
     * Start the session
     */
    public void execute()
    {
        // The message names databaseref even when the nested database element is the one missing.
        require( database, "databaseref");

        MinetraDriverIf driver = MinetraDriverFactory.getDriver(database.getBootstrap());
        try
        {
            // A driver already initialized by an earlier task is reused.
            if (!driver.isInitialized())
            {
                driver.init(1024);
            }
            session = driver.createSession();
            session.join();
            session.connect( database.getUser(), database.getPassword(), database.getName());
            // One transaction spans all nested tasks, so their changes are committed together or
            // not at all.
            session.begin();

            Enumeration<Task> tasksEnum = tasks.elements();
            while (tasksEnum.hasMoreElements())
            {
                Task t = tasksEnum.nextElement();
                // Nested tasks arrive as UnknownElement placeholders and are configured only now,
                // inside the open session; other Task types are skipped.
                if ( t instanceof UnknownElement)
                {
                    ((UnknownElement)t).maybeConfigure();
                    t = ((UnknownElement)t).getTask();
                    // An element that yields no task after configuring is skipped.
                    if ( t == null) { continue; }
                    // Every configured nested task must be an MinetraTask; anything else throws a
                    // ClassCastException that is not caught here, and the finally block rolls
                    // back.
                    MinetraTask task = (MinetraTask)t;
                    task.setMinetraSession( this.session);
                    // Nested tasks are run through minetraExecute, not execute, so they all share
                    // this session and transaction.
                    task.minetraExecute(database);
                }
            }
            session.commit();
        }
        catch( MinetraException e)
        {
            throw new BuildException(e.getMessage(), e);
        }
        finally
        {
            if( session != null)
            {
                // The finally block runs after an exception as well as after commit; a transaction
                // still open here is rolled back.
                if( session.isOpen())
                {
                    session.rollback();
                }
                if( session.isConnected())
                {
                    session.disconnect();
                }
                // The session is always terminated and the end is logged, whether the run
                // succeeded or failed.
                session.terminate();
                log(20500);
            }
        }
    }
}
