package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.User;

import java.util.Vector;

/**
 * Base task for tasks that work on nested users
 */
public abstract class UserTask extends NamedTask {
	
	private Vector<User> users;
	
	/**
	 * The list exists from construction on, because NamedTask.setName calls getUserGroups.
	 */
	public UserTask() {
		super();
		users = new Vector<User>();
	}
	
	public void addUser(User user) {
		getUserGroups().add(user);
	}
	
	public final Vector<User> getUserGroups() {
		return users;
	} 
}
