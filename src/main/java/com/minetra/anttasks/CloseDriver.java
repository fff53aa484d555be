package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

/**
 * Closes an MinetraDriver.
 * This task can be used to make sure a driver is closed, and from that point
 * on create new sessions that to use another driver or bootfile.
 * <BR>
 * <B>Example:</B> Create a session using one driver, close it, and use another
 * driver to do exactly the same in a different bootfile
 * <TABLE border="1" CELLSPACING="0">
 *  <TR>
 *    <TD COLSPAN="3"><B>closedriver</B> - Close a MinetraDriver</TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="2">&lt;db bootstrap="/db_1.boot" username="admin" password="xhiveadm" type="1"&gt;
 *    </TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD WIDTH="50"></TD>
 *    <TD>&lt;-- put here your task nesting... --&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="3">&lt;/db&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;closedriver </TD>
 *    <TD COLSPAN="2"><FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"
 *        /&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="2">&lt;db bootstrap="/db_2.boot" username="admin" password="xhiveadm" type="1"&gt;
 *    </TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD WIDTH="50"></TD>
 *    <TD>&lt;-- put here your task nesting... --&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD WIDTH="50"></TD>
 *    <TD COLSPAN="2">&lt;/db&gt;</TD>
 *  </TR>
 * </TABLE>
 */

public class CloseDriver extends MinetraBaseTask
{
    private    String    bootstrap;

    public void setBootstrap( String bootstrap)
    {
        this.bootstrap = bootstrap;
    }

    /**
     * Closes the driver registered for this bootstrap, so later tasks in the same build that ask
     * for it must initialize it again.
     */
    public void execute()
    {
        require( bootstrap, "bootstrap");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver( bootstrap);
        // Only an initialized driver is closed and logged; a driver never started is left alone,
        // so running this task twice does no harm.
        if ( driver.isInitialized())
        {
            log(20156);
            driver.close();
        }
    }
}
