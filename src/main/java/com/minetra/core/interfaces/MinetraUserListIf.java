package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * MinetraUserListIf, list of all users in this database
 *
 */
public interface MinetraUserListIf extends Iterable<MinetraUserIf>, MinetraObjectIf {
    /**
     * get a specific user out of this list of
     *
     * @param name the name of the user to be retrieved
     * @return the user
     */
    MinetraUserIf getUser(String name);

    /**
     * get an iterator of this userlist
     *
     * @return the iterator
     */
    Iterator<MinetraUserIf> iterator();

    /**
     * returns the size of this user-list
     *
     * @return the size
     */
    int size();

    /**
     * function to check whether a user is in this list
     *
     * @param name the name of the user to be checked
     * @return true if the user is in this list
     */
    boolean hasUser(String name);

    /**
     * remove a user from this list
     *
     * @param user the user to be removed
     */
    void removeUser(final MinetraUserIf user);

    /**
     * insert a user into this list
     *
     * @param name the username
     * @param pass the (cleartext) password
     * @return the createduser
     */
    MinetraUserIf addUser(final String name, final String pass);
}
