package com.minetra.anttasks.types;

import java.util.Vector;

import org.apache.tools.ant.types.Reference;

/**
 * Connection settings for a database, plus its nested libraries and documents. The bootstrap, user
 * and password getters fail the build when the value was never set, so reading them also validates
 * them.
 */
public class Database extends NamedDataType {    
    private String bootstrap;
    private String password;
    private String user;
    private Vector<Library> libraries = new Vector<Library>();
    private Vector<Document> documents = new Vector<Document>();

    /**
     * Called from Ant-task; get database bootstrap file
     */
    public String getBootstrap() {
    	require(bootstrap, "bootstrap");
    	return bootstrap;
    }
    
    /**
     * Called from ant-Task; set database bootstrap file
     */
    public void setBootstrap(String bootstrap) {
    	this.bootstrap = bootstrap;
    }
    
    /**
     * Called from Ant-task; get database user name
     */
    public String getUser() {
    	require(user, "user");
    	return user;
    }
    
    /**
     * Called from ant-Task; set database user name
     */
    public void setUser(String user) {
    	this.user = user;
    }
    
    /**
     * Called from Ant-task; get database password
     */
    public String getPassword() {
    	require(password, "password");
    	return password;
    }
    
    /**
     * Called from ant-Task; set database password
     */
    public void setPassword(String password) {
    	this.password = password;
    }

    /**
     * Called from nested 'library' element
     */
    public void addLibrary(Library library) {
    	libraries.add(library);
    }
    
    /**
     * Called from nested 'document' element
     */
    public void addDocument(Document document) {
    	documents.add(document);
    }
    
    /**
     * Get added libraries
     */
    public final Vector<Library> getLibraries() { 
    	// The live list is returned, not a copy, so changes by callers affect this database.
    	return libraries;
    }
    
    /**
     * Get added documents
     */
    public final Vector<Document> getDocuments() { 
    	return documents;
    }    
    
    /**
     * Set reference by id; copy properties from database with supplied id
     * @param reference reference object
     */
    public void setRefid(Reference reference) {
		// Properties are copied before the reference is recorded. The cast fails if the id names
		// something other than a Database. The referenced database must have bootstrap, user and
		// password set, or its getters fail the build. Libraries and documents are not copied.
		copyFrom((Database) reference.getReferencedObject(getProject()));
	    super.setRefid(reference);
    }
    
    /**
     * A Federation overrides getUser and getName, so copying from one yields the configured
     * superuser name and a null name.
     */
    private void copyFrom(Database database) {
    	setBootstrap(database.getBootstrap());
    	setName(database.getName());
    	setUser(database.getUser());
    	setPassword(database.getPassword());
    }
}
