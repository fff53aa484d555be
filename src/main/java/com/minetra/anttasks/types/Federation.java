package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

import xDB_9_0_1.DbConfig;

/**
 * A basic data type for XML iDatabase related Ant tasks
 */
public class Federation extends Database {
    
    private String licenseKey;
    /**
     * Get virtual database name
     */
    public String getName() {
        // A federation has no database name, so copying from one sets the name to null.
        return null;
    }
    /**
     * Get database user name
     */
    public String getUser() {
        // The user is always the configured superuser; setUser ignores its argument, so a user
        // attribute has no effect.
        return DbConfig.getString("com.minetra.core.superusername");
    }
    /**
     * Set database user name
     */
    public void setUser(String user) {
        // DO NOTHING
    }
    
    /**
     * Set reference by id; copy properties from database with supplied id
     * @param reference reference object
     */
    public void setRefid(Reference reference) {
        // super.setRefid runs Database.setRefid, which copies the shared properties again and then
        // records the reference; only this copy brings over the license key.
        copyFrom((Federation)reference.getReferencedObject(getProject()));
        super.setRefid(reference);
    }
    
    /**
     * Called from Ant-task; set license key
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
    
    public String getLicenseKey() {
        return licenseKey;
    }
    
    private void copyFrom(Federation federation) {
        setBootstrap(federation.getBootstrap());
        setName(federation.getName());
        setPassword(federation.getPassword());
        setLicenseKey(federation.getLicenseKey());
    }
}
