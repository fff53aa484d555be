package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;

/**
 * Create a backup of the federation.
 * <BR>
 * <BR><U>Nested Types:</U>
 * <UL>
 *   <LI>The parameter passed at the command level of the database task is ignored. The current
 *       loaded driver is used, and it is this driver's bootstrap file and username and
 *       password that is logged on.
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
 *    <td>file</td>
 *    <td>the output file</td>
 *    <td>Yes</td>
 *  </tr>
 *  <tr>
 *    <td>overwrite</td>
 *    <td>true - if minetra should overwrite a backup file that already exists</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>incremental</td>
 *    <td>true - if you want to backup the incremental changes after last backup</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>keeplogfiles</td>
 *    <td>true - if you want to keep the log files</td>
 *    <td>No</td>
 *  </tr>
 *  <tr>
 *    <td>standalone</td>
 *    <td>true - if you want to make a standalone backup</td>
 *    <td>No</td>
 *  </tr>
 *</table>
 *
 * <B>Example:</B>
 * <TABLE border="1" cellspacing="0">
 *  <TR>
 *    <TD COLSPAN="3"><B>backup</B> - backup database
 *        </TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;backup</TD><TD><FONT COLOR="blue">file</FONT>="minetra.xml"</TD><TD>&gt;</TD>
 *  </TR>
 *  <TR>
 *    <TD>&lt;database</TD>
 *    <TD COLSPAN="2"><FONT COLOR="blue">bootstrap</FONT>="/minetra/databases/test.boot"
 *    <FONT COLOR="blue">password</FONT>="xhiveadm"
 *    <FONT COLOR="blue">user</FONT>="admin"/&gt;</TD></TR>
 *  <TR>
 *    <TD>&lt;/backup&gt;</td>
 *  </TR>
 * </TABLE>
 */

public class Backup extends MinetraTask
{
    private    String    file;
    private    boolean overwrite;
    private    boolean incremental;
    private    boolean keeplogfiles;
    private    boolean standalone;

    public String getFile() { return file; }
    public void setFile(String file) { this.file = file;}
    public void setOverwrite(boolean overwrite) { this.overwrite = overwrite;}
    public boolean getOverwrite() { return overwrite; }
    public boolean isIncremental() { return incremental; }
    public void setIncremental(boolean incremental) { this.incremental = incremental; }
    public boolean isKeeplogfiles() { return keeplogfiles; }
    public void setKeeplogfiles(boolean keeplogfiles) { this.keeplogfiles = keeplogfiles; }
    public boolean isStandalone() { return standalone; }
    public void setStandalone(boolean standalone) { this.standalone = standalone; }

    @Override
    public void minetraExecute(Database db)
    {
        // The file attribute is checked first, so a missing value stops the build before any
        // output file is opened.
        require (getFile(), "file");
        // option flags for the federation backup
        int options = 0;
        // Each flag sets its own bit, so they combine freely: incremental, keeplogfiles and
        // standalone together give 1|2|4 = 7, and none gives 0.
        if (isIncremental()) { options |= 1; }
        if (isKeeplogfiles()) { options |= 2; }
        if (isStandalone()) { options |= 4; }
        // The db argument is not read here; the backup runs on the session set by the enclosing
        // task. Null segments back up the whole federation.
        userAction.backup(getSession(), getFile(), options, getOverwrite(), null);
    }
}
