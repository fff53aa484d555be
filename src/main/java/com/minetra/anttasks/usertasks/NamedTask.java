package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.MinetraException;

import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * Add/remove iDatabase users
 */
public abstract class NamedTask extends MinetraTask {
   
    /**
     * Name of group or user
     */
    private String name;
    /**
     * Throw exception if user to be created already exists
     */
    private boolean failonerror = true;

    /**
     * Get name attribute
     */
    public String getName() {
    	return name;
    }

    /**
     * Set name attribute
     */
    public void setName(String name) {
        // The name attribute is refused once nested users or groups have been added.
        if (!getUserGroups().isEmpty()) {
        throw new BuildException("Don't use name attribute in combination with nested types");
        }
    	this.name = name;
    }    
    
	/**
     * Called from Ant-task
     * @return true throw exception if user to be added already exists; false otherwise
     */
    public boolean isFailonError() {
        return failonerror;
    }
    
    /**
     * Check if user to be added already exists
     * @param failonerror set to true to raise an error if the user exists
     */
    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }
    
	/**
	 * Adds the user only if no user of that name exists. An existing user goes to handleError with
	 * 20008 when failonerror is set and is skipped silently otherwise.
	 */
	public final void addDatabaseUser(String userName, String userPassword) {
		require(userName, "name");
		require(userPassword, "password");
		MinetraSessionIf session = getSession();
        MinetraDatabaseIf database = session.getDatabase();
        String[] logArray = {getResource("USER"), userName, getResource("DATABASE"), database.getName()};        
        try {
            MinetraUserListIf ulist = database.getUserList();
            if (ulist.getUser(userName) == null) {
                ulist.addUser(userName, userPassword);
                log(20002, logArray);
            } else if (isFailonError()) {
                handleError(20008, logArray);
            }
        } catch (MinetraException e) {
            // Error code 106 gets the same message, 20008, as an existing user, whatever
            // failonerror says; any other code propagates.
            if (e.getErrorCode() != 106) {
                throw e;
            }
            handleError(20008, logArray); 
        }
	}
	
	public final void addDatabaseUser(User user) {		
		addDatabaseUser(user.getName(), user.getPassword());
	}
	
	/**
	 * Subclasses return their nested users or groups; an empty list means the name attribute is
	 * used instead.
	 */
	public abstract Vector<?> getUserGroups();
}
