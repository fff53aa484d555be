package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Factory for various aspects of federations, like creating new federations and creating page caches.
 *
 *
 */
public interface MinetraFederationFactoryIf {
    /**
     * Creates an artificial page cache with a given number of pages.
     * @param cachePages the number of pages for the cache
     * @return A page cache to be used to initialize a driver.
     */
    public MinetraPageCacheIf createPageCache(int cachePages);

    /**
     * Creates a new federation.
     *
     * @param name The name of the new federation
     * @param bootFileName The filename of the bootfile to be used.
     * @param pageSize The pageSize for the new federation.
     * @param licenseKey The license key to be used for the new federation.
     * @throws MinetraException
     */
    public void createFederation(String name, String bootFileName, int pageSize, String licenseKey);

    /**
     * Removes a federation.
     *
     * @param bootFileName The filename of the boot file.
     */
    public void deleteFederation(String bootFileName);

    /**
     * Get a PathMapper that maps directory names to relative paths in
     * the federation directory (this has to be a recognized subdirectory
     * ... at the moment it is not allowed to reference any file outside
     * the directory from the xdb.boot file).
     *
     * @return a PathMapper that maps relative paths.
     */
    public PathMapper getRelativePathMapper();

    /**
     *
     * Restore a federation from a backup. Only target boot files where the files are packed
     * directly inside the boot directory may be used.
     *
     * @param channel
     *            specifies the channel to read the backed up material from.
     * @param targetBootFileName
     *            specifies the location of the boot file of the new xDB.
     * @param pathMapper
     *            specifies a PathMapper that handles the directories for log and
     *            data files of the new xDB.
     *
     */
    public void restoreFederation(ReadableByteChannel channel,
                                  String targetBootFileName,
                                  PathMapper pathMapper);

    /**
     *
     * Restore a library (and its descendants) from a backup kept by a federation.
     *
     * @param channel
     *            specifies the channel to read the backed up material from.
     * @param targetBootFileName
     *            specifies the location of the boot file of the xDB.
     * @param pathMapper
     *            specifies a PathMapper that handles the directories for log and
     *            data files of the new xDB.
     *
     */
    public void restoreLibrary(ReadableByteChannel channel,
                               String targetBootFileName,
                               PathMapper pathMapper);


    /**
     * Handler that maps abstract directory notations in the boot file
     * to some actual physical directory.
     *
     */
    interface PathMapper {
        /**
         *
         * transforms an abstract directory name to a physical directory name
         *
         * @param directoryName the name of the directory as it occurs in the boot file
         * @param bootFileName the name of the boot file
         * @param mode the kind of directory being mapped
         *
         * @return the actual directory name
         *
         * @throws IOException in case that the directoryname cannot be mapped.
         */
        public String getPath(String directoryName,
                              String bootFileName,
                              String mode) throws IOException;

    }

}
