/*
 * Removes users from the session database: either the one named by the task's name attribute, or
 * each nested user in the order added; only the name of a nested user is used.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.User;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Enumeration;

public class DeleteUser extends UserTask {

	private void deleteUser(String name) {
		MinetraSessionIf session = getSession();
        MinetraDatabaseIf database = session.getDatabase();
        MinetraUserIf user = database.getUserList().getUser(name);
        String[] logArray = {getResource("USER"), name, getResource("DATABASE"), database.getName()};
        // A user not found by name is reported with 20006, and a removed one is logged with 20004;
        // both messages are filled with the kind, the name and the database name.
        if (user == null) {
        	handleError(20006, logArray); 
        }  else {
            session.getDatabase().getUserList().removeUser(user);
            log(20004, logArray); 
        } 		
	}
	
    public void minetraExecute(Database database) {
        if (getUserGroups().isEmpty()) {
        	deleteUser(getName());
        } else {
            Enumeration<User> enumeration = getUserGroups().elements();
            while(enumeration.hasMoreElements()) {
                deleteUser(enumeration.nextElement().getName());
            }			
        }
	}	
}
