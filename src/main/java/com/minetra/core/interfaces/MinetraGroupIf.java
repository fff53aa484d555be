package com.minetra.core.interfaces;

import com.minetra.util.interfaces.IterableIterator;

/**
 * MinetraGroupIf represents a group to which several users belong this group can be given the authority settings.
 *
 */
public interface MinetraGroupIf extends MinetraObjectIf {

    /**
     * gets the name of this group
     *
     * @return the name
     */
    public String getName();

    /**
     * test whether this user is a member of the group
     *
     * @param u the user to be checked
     * @return true if the user is a member ,else false
     */
    public boolean isMember(MinetraUserIf u);

    /**
     * iterate all the users in this group
     *
     * @return an iterator of all members of this group
     */
    public IterableIterator<? extends MinetraUserIf> users();
}
