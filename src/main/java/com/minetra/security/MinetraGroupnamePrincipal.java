package com.minetra.security;

/**
 * The name of a group of the database user that a login through
 * {@link MinetraLoginModule} authenticated.
 */
public final class MinetraGroupnamePrincipal extends MinetraNamedPrincipal {

    private static final long serialVersionUID = 1L;

    /**
     * @param groupName the name of the group
     */
    public MinetraGroupnamePrincipal(String groupName) {
        super(groupName);
    }
}
