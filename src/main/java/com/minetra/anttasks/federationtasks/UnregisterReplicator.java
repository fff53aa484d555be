/*
 * Unregisters the replicator for the database named by getName() through the session's federation.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraFederationIf;

/**
 * Unregister replication for database
 */
public class UnregisterReplicator extends FederationTask {

    @Override
    public void minetraFederationExecute(Database db) {
        MinetraFederationIf federation = getSession().getFederation();
        
        federation.unregisterReplicator(getName());
        
        // Resource 20155 gets two parameters: the name and the database element's bootstrap.
        log(20155, new String[] {getName(), db.getBootstrap()});
    }

}
