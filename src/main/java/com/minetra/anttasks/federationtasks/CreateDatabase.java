package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;

/**
 * <p>Task to add a new database to a federation.
 * This class extends the abstract FederationTask class.
 * It takes two Strings that can be set by the user, the dbapassword denotes
 * which password to use for the dba account and the configuration
 * to use for the new database.
 * </p>
 *
 * @see com.minetra.anttasks.federationtasks.FederationTask
 */
public class CreateDatabase extends FederationTask {

    private String dbaPassword;
    private String configuration;

    public CreateDatabase() {
    }

    /**
     * Returns the password used for the dba account.
     *
     * @return the dba password to use.
     */
    public String getDbaPassword() {
        return dbaPassword;
    }

    /**
     * Defines the dba password to be used when creating the new database.
     *
     * @param dbaPassword the dba password to use.
     */
    public void setDbaPassword(String dbaPassword) {
        this.dbaPassword = dbaPassword;
    }

    /**
     * Returns the configuration that was specified for the create database task.
     *
     * @return the configuration used when creating a database.
     */
    public String getConfiguration() {
        return configuration;
    }

    /**
     * Defines the configuration to be used when creating the new database.
     *
     * @param configuration the configuration to use for the new database.
     */
    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * Defaults to true, matching MinetraTask; the failonerror attribute sets it.
     */
    private boolean failonerror = true;

    /**
     * This override controls handleError, handleMinetraException and the fail mode that execute
     * passes to userAction.
     */
    @Override
    public boolean isFailonError() {
        return failonerror;
    }

    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    /**
     * Creates the database through the CommonUserActions, which validate the settings
     * supplied by the user.
     */
    @Override
    public void minetraFederationExecute(Database db) {
        // Only dbapassword is required. The configuration may be null and is passed on as given.
        require(getDbaPassword(), "dbapassword");
        /* Do some smart thinking to make sure the user is not doing anything stupid.*/
        userAction.createDatabase(getSession(), getName(), getDbaPassword(), getConfiguration(), isFailonError(),null);
    }
}
