/*
 * Holds the backup and restore error templates as a MinetraExceptionResourceBundle, keyed by the
 * ids declared here, with getContents exposing the private table.
 */
package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

/**
 * Resources for errors encountered during backup and restore.
 */
public final class MinetraBackupResources
        extends MinetraExceptionResourceBundle {

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Ids run from 1 to 7 and are keys in this bundle only; VERSION_ERROR takes two slots
     * (expected, then found), BOOTSTRAP_PROBABLY_WRONG_ORDER takes one, and the rest take none.
     */
    public static final int BOOTSTRAP_PROBABLY_WRONG_ORDER = 1;
    public static final int BOOTSTRAP_FEDERATION_MISMATCH = 2;
    public static final int INCREMENTAL_WITHOUT_FULL = 3;
    public static final int INVALID_MAGIC_NUMBER = 4;
    public static final int VERSION_ERROR = 5;
    public static final int INCORRECT_RESTORE_TIME = 6;
    public static final int UNEXPECTED_EOF = 7;

    /**
     * The doubled quote in didn''t is MessageFormat escaping: formatted with "fed.boot", the entry
     * reads "Bootstrap file fed.boot not found. Most probably you didn't restore the full backup
     * ...".
     */
    private static final Object[][] contents = {
            {
                    asString(BOOTSTRAP_PROBABLY_WRONG_ORDER),
                    "Bootstrap file {0} not found. Most probably you didn''t restore the full backup before restoring the incremental one."
            },
            {
                    asString(BOOTSTRAP_FEDERATION_MISMATCH),
                    "Incremental backup file does not belong to this federation"
            },
            {
                    asString(INCREMENTAL_WITHOUT_FULL),
                    "Attempting incremental backup without preceding full backup"
            },
            {
                    asString(INVALID_MAGIC_NUMBER),
                    "Invalid magic number in backup data, not a backup file"
            },
            {
                    asString(VERSION_ERROR),
                    "Incompatible version number in backup data: expected {0} found {1}"
            },
            {
                    asString(INCORRECT_RESTORE_TIME),
                    "Attempt to restore incremental backup at incorrect time, probably because a server was run on the federation after restoring the previous full or incremental backup"
            },
            {
                    asString(UNEXPECTED_EOF),
                    "Unexpected end of backup data"
            }
    };

}
