package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Represents an OSLC Category.
 */
public interface ICategory {
	/**
	 * @return The category URL; posted to the factory URL to assign a category to a work item.
	 */
	public String getCategoryURL();
	
	/**
	 * @return The name of the category, as a simple (non-hierarchical name).
	 */
	public String getName();
	
	/**
	 * @return The hierarchical name of the category, which is a sequence of names, each of which is separated by a "/" character.
	 */
	public String getHierarchicalName();
}
