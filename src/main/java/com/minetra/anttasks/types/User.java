/*
 * Holds a user name, its password and the groups nested inside it, in the order they were added.
 */
package com.minetra.anttasks.types;

import java.util.Vector;

public class User extends NamedDataType {
	
	private String password;
	private Vector<Group> groups = new Vector<Group>();

    public String getPassword() {
    	// An unset password is passed to require under the label password before it is returned.
    	require(password, "password");
    	return password;
    }

    public void setPassword(String password) {
    	this.password = password;
    } 

    public void addGroup(Group group) {
    	groups.add(group);
    }

    /**
     * Get groups
     */
    public final Vector<Group> getGroups() { 
    	return groups;
    }
}
