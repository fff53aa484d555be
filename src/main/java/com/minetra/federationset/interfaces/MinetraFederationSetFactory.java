package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraPageCacheIf;

import java.io.File;
import java.io.IOException;

import xDB_9_0_1.AbstractFederationSet;
import xDB_9_0_1.FederationManager;

/**
 * Creates and opens federation sets.
 */
public final class MinetraFederationSetFactory {

    /**
     * Only static methods are offered.
     */
    private MinetraFederationSetFactory() {
    }

    /**
     * Creates a new, empty federation set file.
     *
     * @param filename the path of the new file
     * @throws IOException if the file exists or cannot be created
     */
    public static void createFederationSet(String filename) throws IOException {
        FederationManager.createFile(new File(filename));
    }

    /**
     * Opens a federation set.
     *
     * @param federationSet the path of a federation set file, or the URL of a
     *            federation set server (minetra://host:port)
     * @param pageCache the page cache of the federations opened through the
     *            set; may be null if no federation is opened
     * @return the federation set
     * @throws IOException if a server cannot be reached
     */
    public static MinetraFederationSetIf getFederationSet(String federationSet,
            MinetraPageCacheIf pageCache) throws IOException {
        return AbstractFederationSet.create(federationSet, pageCache);
    }
}
