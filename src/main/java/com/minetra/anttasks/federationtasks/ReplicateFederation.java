package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;

import xDB_9_0_1.RelativePathMapper;

/**
 * ReplicateFederation task
 */
public class ReplicateFederation extends FederationTask {

	/**
	 * Defaults to false, so no path mapper is used unless relativepath is set.
	 */
	private boolean relativePath;
	private String bootstrap;

	public void setRelativepath(boolean relativepath) {
		this.relativePath = relativepath;
	}

	public boolean getRelativepath() {
		return relativePath;
	}

	public void setBootstrap(String bootstrap) {
		this.bootstrap = bootstrap;
	}

	public String getBootstrap() {
		return bootstrap;
	}

	/**
	 * Overrides minetraExecute so each database element goes straight to minetraFederationExecute.
	 */
	@Override
	public void minetraExecute(Database db) {
	    // Each database element that execute hands to this method goes on to the federation work.
	    minetraFederationExecute(db);
	}

    /**
     * Fully replicates the federation from the bootstrap attribute, with paths mapped only when
     * relativepath is true.
     */
    @Override
    public void minetraFederationExecute(Database db) {

		MinetraFederationIf federation = getSession().getFederation();

        MinetraFederationFactoryIf.PathMapper pathmapper;
        // A true flag uses a RelativePathMapper; false passes null as the mapper to
        // replicateFully.
        if ( getRelativepath() ) {
            pathmapper = new RelativePathMapper();
        } else {
            pathmapper = null;
        }
        federation.replicateFully( getBootstrap(), pathmapper );

	    log(20503, getBootstrap());
	}

}
