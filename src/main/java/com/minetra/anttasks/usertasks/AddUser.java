/*
 * Creates users in the session database: either one user from the task's name and password
 * attributes, or each nested user in order.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;

import java.util.Enumeration;

import org.apache.tools.ant.BuildException;

/**
 * Add users to the database
 */
public class AddUser extends UserTask {

    private String password;

    public String getPassword() {
    	return password;
    }

    public void setPassword(String password) {
        // The password attribute is refused once a nested user has been added, since nested users
        // carry their own passwords.
        if (!getUserGroups().isEmpty()) {
            throw new BuildException("Don't use password attribute in combination with nested types");
        }
    	this.password = password;
    }
    	  
	public void minetraExecute(Database database) {
        if (getUserGroups().isEmpty()) {
        	addDatabaseUser(getName(), getPassword());
        } else {
            Enumeration<User> enumeration = getUserGroups().elements();
            while(enumeration.hasMoreElements()) {
                addDatabaseUser(enumeration.nextElement());
            }
        }
	}	
}
