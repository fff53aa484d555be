package com.minetra.plugin.interfaces;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Interface that must be implemented to provide an index plugin.
 */
public interface MinetraIndexPluginIf {
    /**
     * Creates a session during which operations on the plugin's indexes are performed.
     *
     * @return a new MinetraIndexSessionIf object
     */
    MinetraIndexSessionIf createSession();

    /**
     * Index plugins sometimes keep data in main memory before writing it to disk. For recovery
     * to work, the oldest un-flushed state must be reported.
     *
     * @return the oldest non-flushed LSN
     */
    long getOldestUnsavedLSN();

    /**
     * Called at the beginning of recovery of the X-Hive log records.
     */
    void startRecoveryRedo();

    /**
     * Called at the end of recovery of the X-Hive log records.
     */
    void endRecoveryRedo();

    /**
     * Causes the plugin index to flush its state to disk.
     */
    void flushAllData();

    /**
     * Shuts down this plugin.
     */
    void shutdown();

    /**
     * Writes all plugin data to backup.
     *
     * @param out channel for writing backup data to
     */
    void backupAll(WritableByteChannel out);

    /**
     * Restores all backed up plugin data.
     *
     * @param in channel for reading backup data from
     */
    void restoreAll(ReadableByteChannel in);

    /**
     * Restores a single index from the channel.
     *
     * @param in channel for reading index data from
     */
    void restoreIndex(ReadableByteChannel in);

    /**
     * Delete all state associated with the plugin index.
     */
    void deleteAll();

}
