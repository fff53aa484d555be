/*
 * Registers a replicator for the database named by getName() through the current session's
 * federation, then logs resource 20154 with that name.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Registers a replicator for the named database.
 */
public class RegisterReplicator extends FederationTask {

    @Override
    public void minetraFederationExecute(Database db) {
        MinetraSessionIf session = getSession();
        session.getFederation().registerReplicator(getName());
        log(20154, getName());

    }

}
