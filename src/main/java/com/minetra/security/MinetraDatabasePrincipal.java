package com.minetra.security;

/**
 * Names the database that a login through {@link MinetraLoginModule}
 * authenticates against; it is put in the subject before the login.
 */
public final class MinetraDatabasePrincipal extends MinetraNamedPrincipal {

    private static final long serialVersionUID = 1L;

    /**
     * @param databaseName the name of the database
     */
    public MinetraDatabasePrincipal(String databaseName) {
        super(databaseName);
    }
}
