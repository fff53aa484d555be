package com.minetra.core.interfaces;

/**
 * MinetraObjectIf represents an xDB database object that is bound to a specific session.
 *
 */
public interface MinetraObjectIf {
    /**
     * returns session object.
     *
     * @return the session belonging to this database object
     */
    public MinetraSessionIf getSession();
}
