package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;

/**
 * <p>Base of the tasks that act on one database of a federation as a whole: creating,
 * copying, or registering and unregistering a replicator for it.</p>
 * <p>The name attribute names the database the task acts on; it is not the name of the
 * nested database or federation element, which only gives the connection.</p>
 *
 * @see com.minetra.anttasks.federationtasks.CreateDatabase
 * @see com.minetra.anttasks.federationtasks.CopyDatabase
 */
public abstract class FederationTask extends MinetraTask {

    /**
     * Name of the database the task acts on
     */
    private String name;

    /**
     * Returns the name of the database the task acts on.
     *
     * @return the database name, or null if the name attribute was not given.
     */
    public String getName() {
        return name;
    }

    /**
     * Defines the name of the database the task acts on.
     *
     * @param name the database name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Checks that the name attribute was given, then runs the federation work within the session
     * and transaction that execute opened for the element.
     */
    @Override
    public void minetraExecute(Database db) {
        require(getName(), "name");
        minetraFederationExecute(db);
    }

    /**
     * Subclasses implement this instead of minetraExecute.
     *
     * @param db the database or federation element whose session is open
     */
    public abstract void minetraFederationExecute(Database db);
}
