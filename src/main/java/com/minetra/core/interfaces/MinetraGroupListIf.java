package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * MinetraGroupListIf, list of all groups in this database
 *
 */
public interface MinetraGroupListIf extends Iterable<MinetraGroupIf>, MinetraObjectIf {
    /**
     * get a specific group
     *
     * @param groupName
     * @return the group with a specific groupName
     */
    MinetraGroupIf getGroup(final String groupName);

    /**
     * get an Iterator of all groups
     *
     * @return an iterator of all groups
     */
    Iterator<MinetraGroupIf> iterator();

    /**
     * insert a new group to this grouplist
     *
     * @param name
     * @return the newly created group
     */
    MinetraGroupIf addGroup(final String name);

    /**
     * removes a given group from this grouplist
     *
     * @param group
     */
    void removeGroup(final MinetraGroupIf group);

    /**
     * test whether a group with specific name is in this grouplist
     *
     * @param name
     * @return true if exists, else false
     */
    boolean hasGroup(final String name);

    /**
     * returns the number of groups in this grouplist
     *
     * @return the size
     */
    int size();
}
