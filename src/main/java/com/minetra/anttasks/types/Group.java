/*
 * Holds a group name together with the users nested inside it, in the order they were added.
 */
package com.minetra.anttasks.types;

import java.util.Vector;

public class Group extends NamedDataType {
	
	private Vector<User> users = new Vector<User>();
	
    public void addUser(User user) {
    	users.add(user);
    }

    /**
     * Get users in this group
     */
    public final Vector<User> getUsers() { 
    	return users;
    }
}
