package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.types.Group;

import java.util.Vector;

/**
 * Base task for tasks that work on nested groups
 */
public abstract class GroupTask extends NamedTask {
	
	private Vector<Group> groups;
	
	/**
	 * The list exists from construction on, because NamedTask.setName calls getUserGroups.
	 */
	public GroupTask() {
		super();
		groups = new Vector<Group>();
	}
	
	public void addGroup(Group group) {
		getUserGroups().add(group);
	}
	
	public final Vector<Group> getUserGroups() {
		return groups;
	} 
}
