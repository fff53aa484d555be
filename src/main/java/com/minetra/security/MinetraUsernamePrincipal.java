package com.minetra.security;

/**
 * The name of the database user that a login through
 * {@link MinetraLoginModule} authenticated.
 */
public final class MinetraUsernamePrincipal extends MinetraNamedPrincipal {

    private static final long serialVersionUID = 1L;

    /**
     * @param userName the name of the user
     */
    public MinetraUsernamePrincipal(String userName) {
        super(userName);
    }
}
