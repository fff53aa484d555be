/*
 * Joins the names of every database in the session's federation with ", " and stores the result in
 * the Ant property named by the property attribute.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;

import java.util.Iterator;

public class GetDatabases extends MinetraTask {

	private String property;
	
	
	public void setProperty(String property) {
		this.property = property;
	}	

	@Override
	public void minetraExecute(Database db) {
		
		String databases = "";		
		Iterator<String> i = getSession().getFederation().getDatabaseNames();		
		// The separator is added only before a next name, so a and b give "a, b", and no databases
		// give "".
		while ( i.hasNext() ) {
			databases = databases + i.next();
			if ( i.hasNext() ) {
				databases = databases + ", ";
			}
		}		
		getProject().setProperty( property , databases );
	
	}
	
	

}
