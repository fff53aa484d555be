/*
 * Removes groups from the session database: either the one named by the task's name attribute, or
 * each nested group in the order added.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Group;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Enumeration;

public class DeleteGroup extends GroupTask {

	private void deleteGroup(String name) {
		MinetraSessionIf session = getSession();
        MinetraDatabaseIf database = session.getDatabase();
        MinetraGroupIf group = database.getGroupList().getGroup(name);
        String[] logArray = {getResource("GROUP"), name, getResource("DATABASE"), database.getName()};
        // A group not found by name is reported with 20006, and a removed one is logged with
        // 20004; both messages are filled with the kind, the name and the database name.
        if (group == null) {
        	handleError(20006, logArray); 
        }  else {
            session.getDatabase().getGroupList().removeGroup(group);
            log(20004, logArray); 
        } 		
	}
	
    public void minetraExecute(Database database) {
    	if (getUserGroups().isEmpty()) {
        	deleteGroup(getName());
        } else {
            Enumeration<Group> enumeration = getUserGroups().elements();
            while(enumeration.hasMoreElements()) {
                deleteGroup(enumeration.nextElement().getName());
            }			
        }
	}
}
