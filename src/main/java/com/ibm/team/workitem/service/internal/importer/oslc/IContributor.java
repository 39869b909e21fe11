package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Represents a Contributor (user) in the repository.
 */
public interface IContributor {
	/**
	 * @return The contributor's URL.
	 */
	public String getURL();
	
	/**
	 * @return the user name of this contributor
	 */
	public String getUserId();
	
	/**
	 * @return the full name of this contributor
	 */
	public String getName();
	
	/**
	 * @return the email address of this contributor
	 */	
	public String getEmailAddress();
	
	/**
	 * extract the contributor's uuid from the url. 
	 * @return the contributor's uuid; this is null if the url is null.
	 */	
	public String getUuid();
}
