/*
 * Creates groups in the session database and, for each nested group, creates its nested users and
 * makes them members. With no nested groups, the task's own name attribute names a single group.
 * Groups are created before their users, and users before the membership step, because the
 * membership step looks both of them up by name.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

/**
 * Add groups, and the users nested in them, to the database
 */
public class AddGroup extends GroupTask {
	
	public void addUserGroup(String userName, String groupName) {
		MinetraSessionIf session = getSession();
		require(userName, "user name");
		require(groupName, "group name");
		MinetraDatabaseIf database = session.getDatabase();
		MinetraUserIf user = database.getUserList().getUser(userName);
		// A missing user or group is reported with message 20005, filled with the kind and the
		// name; nothing is linked.
		if (user == null) {
		    handleError(20005, new String[]{getResource("USER"), userName});
		} else {
		    MinetraGroupIf group = database.getGroupList().getGroup(groupName);
		    if (group == null) {
		        handleError(20005, new String[]{getResource("GROUP"), groupName});
		    }
		    else {
		        // The membership check keeps a repeated run from adding the same user to a group
		        // twice.
		        if (!group.isMember(user)) {
				    user.addGroup(group);
				    log("Added user " + userName + " to group " + groupName);
				}
			}
		}
	}
	
	public void addDatabaseGroup(String name) {
		require(name, "name");
		MinetraSessionIf session = getSession();
        MinetraDatabaseIf database = session.getDatabase();
        MinetraGroupListIf groupList = database.getGroupList();
        String[] logArray = {getResource("GROUP"), name, getResource("DATABASE"), database.getName()}; 
        // An existing group is reported with 20008 instead of being added again; the same four
        // values fill both messages.
        if (groupList.hasGroup(name)) {
        	handleError(20008, logArray);
        }  else {
            database.getGroupList().addGroup(name);
            log(20002, logArray);
        } 
	}
	
	public void addDatabaseGroup(Group group) {
		addDatabaseGroup(group.getName());
	}
		  
	public void minetraExecute(Database database) {
		if (getUserGroups().isEmpty()) {
        	addDatabaseGroup(getName());
        } else {
            Enumeration<Group> enumeration = getUserGroups().elements();
            while(enumeration.hasMoreElements()) {
            	Group group = enumeration.nextElement();
            	addDatabaseGroup(group);
                if (!group.getUsers().isEmpty()) {
                    Enumeration<User> userEnumeration = group.getUsers().elements();
                    while (userEnumeration.hasMoreElements()) {
                    	User user = userEnumeration.nextElement();
                    	// The user is created through NamedTask, which reports or skips an
                    	// existing user depending on failonerror, and is then linked to this
                    	// group.
                    	addDatabaseUser(user);
                    	addUserGroup(user.getName(), group.getName());
                    }
                }
            }			
        }
	}	
}
