package com.minetra;

import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import xDB_9_0_1.MinetraDriverImpl;
import xDB_9_0_1.FederationFactory;

/**
 * Class MinetraDriverFactory is used to create an instance of the system implementation of
 * a xDB Driver.
 * 
 */

public final class MinetraDriverFactory {
    
    /**
     * Only static methods are offered, so the constructor is private to prevent instances.
     */
    private MinetraDriverFactory() {
    }
    
    /**
     * Gets the version number of the xDB API and driver implementation being used.
     * 
     * @return the version number.
     */
    public static String getMinetraVersion() {
        return MinetraVersion.getMinetraVersionNumber();
    }

    /**
     * Gets the bootstrap file name from the system property "minetra.bootstrap". If that
     * property is not set, the first line of the file "minetra.bootstrap" in the working
     * directory is used; if that file cannot be read, the environment variable
     * "MINETRA_BOOTSTRAP" is used.
     * 
     * @return the bootstrap file name
     */
    public static String getBootstrapFileName() {
        // The system property takes priority over the reference file and the environment variable.
        String bootstrapFileName = System.getProperty("minetra.bootstrap");
        if (bootstrapFileName == null) {
            String bootstrapReferenceFileName = System.getProperty("user.dir") + File.separator + "minetra.bootstrap";
            BufferedReader din;
            try {
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(bootstrapReferenceFileName);
                    din = new BufferedReader(fileReader);
                    try {
                        // An empty reference file makes readLine return null, and that null is
                        // what the method returns.
                        bootstrapFileName = din.readLine();
                    }
                    finally {
                        // Closing din also closes fileReader. The outer finally covers the case
                        // where the BufferedReader was never created.
                        din.close();
                    }
                }
                catch (IOException e) {
                    bootstrapFileName = System.getenv("MINETRA_BOOTSTRAP");
                    if (bootstrapFileName == null) {
                        throw e;
                    }
                }
                finally {
                    if (fileReader != null) {
                        fileReader.close();
                    }
                }
            }
            catch (Exception e) {
                // Every failure, including an IOException rethrown from the inner catch, surfaces
                // as MinetraException code 2300.
                throw new MinetraException(2300, e);
            }
        }
        return bootstrapFileName;
    }
    
    /**
     * Gets the Minetra driver. If a driver has already been obtained, that driver is
     * returned. Otherwise, the bootstrap file found by getBootstrapFileName() is used
     * to get the database information.
     * @return the Minetra driver
     * @throws MinetraException
     *             an exception when the bootstrap file name could not be found
     */
    public static MinetraDriverIf getDriver() {
        // Reuses the last driver obtained, so the bootstrap file name is only resolved when no
        // driver exists yet.
        MinetraDriverIf current = MinetraDriverImpl.getLastDriver();
        if (current == null) {
            return MinetraDriverImpl.getDriver(getBootstrapFileName());
        }
        else { 
            return current;
        }
    }
    
    /**
     * Unlike getDriver(), this always passes the given name on, even if a driver already exists.
     * Null falls back to getBootstrapFileName().
     */
    public static MinetraDriverIf getDriver(String bootstrapFileName) {
        if (bootstrapFileName == null) {
            bootstrapFileName = getBootstrapFileName();
        }
        return MinetraDriverImpl.getDriver(bootstrapFileName);
    }
    
    /**
     * Instantiates a MinetraFederationFactory.
     * @return a MinetraFederationFactoryIf implementation
     */
    public static MinetraFederationFactoryIf getFederationFactory(){
        return FederationFactory.newInstance();
    }

}
