package com.minetra.core.j2ee;

/**
 * Factory for transactional resources. Each call takes its own database url and credentials.
 */
public interface ResourceFactoryIf
{
	/**
	 * Gets a J2EE transactional resource.
	 * 
	 * @param databaseUrl the url specifying the database.
	 * @param user the user name to use.
	 * @param password the password.
	 * 
	 * @return the transactional resource.
	 */
	public TransactionalResourceIf getTransactionalResource(String databaseUrl, String user, String password);
}
