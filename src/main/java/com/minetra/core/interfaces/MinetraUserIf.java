package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * MinetraUserIf represents a user that can connect to a database.
 *
 */
public interface MinetraUserIf extends MinetraObjectIf {

    /**
     * get the current username
     *
     * @return the current username
     */
    public String getName();

    /**
     * add a group to this user
     *
     * @param grp the group to be added
     */
    public void addGroup(MinetraGroupIf grp);

    /**
     * remove a group from this user
     *
     * @param grp the group to be removed
     */
    public void removeGroup(MinetraGroupIf grp);

    /**
     * set the password for this user. The callee has to be the same user as 'this'
     *
     * @param oldpass the old clear text password
     * @param newpass the new clear text password
     */
    public void setPassword(String oldpass, String newpass);

    /**
     * returns an iterator of all groups belonging to this user
     *
     * @return an iterator of all groups belonging to this user
     */
    public IterableIterator<? extends MinetraGroupIf> groups();

    /**
     * returns whether this user is administrator
     *
     * @return whether this user is administrator
     */
    public boolean isAdministrator();
}
