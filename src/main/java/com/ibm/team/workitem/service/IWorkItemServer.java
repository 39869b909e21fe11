package com.ibm.team.workitem.service;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Server-side API for work items.
 * 
 * @see com.ibm.team.workitem.common.model.IWorkItem
 * @see IWorkItemWrapper
 */
public interface IWorkItemServer extends IWorkItemCommon {
	
	/**
	 * Create a work item of the given type.
	 *
	 * @param typeHandle the Type of IWorkItem to create
	 * @return a new IWorkItem object
	 */
	public IWorkItem createWorkItem2(IWorkItemType typeHandle) throws TeamRepositoryException;
		
	/**
	 * Save a list of work items to the repository in a single operation.
	 * @param wrappers the list of IWorkItemWrappers to save
	 * @return the status of the save operation
	 * @throws TeamRepositoryException
	 */
	public IStatus saveWorkItems(List<? extends IWorkItemWrapper> wrappers) throws TeamRepositoryException;

	/**
	 * Save an IWorkItem, providing the references for the work item and additional
	 * save parameters.
	 *
	 * @param workItem
	 * @param references
	 * @param sectionId
	 * @param additionalParameters additional save parameters for consumers of the pre/postSave events.
	 * 
	 * @return the workItem IStatus
	 * @throws TeamRepositoryException
	 */
	public IStatus saveWorkItem3(IWorkItem workItem, IWorkItemReferences references,
			String sectionId, Set<String> additionalParameters) throws TeamRepositoryException;
	
	/**
	 * Save an IWorkItem, providing the references for the work item.
	 * 
	 * @return the IStatus for the save operation
	 */
	public IStatus saveWorkItem2(IWorkItem workItem, IWorkItemReferences references, String sectionId) throws TeamRepositoryException;
	
	
	/**
	 * Delete a WorkItem from the repository.
	 * 
	 * @param workItem the work item to delete
	 * @return the status of the delete operation
	 * @throws TeamRepositoryException
	 */
	public IStatus deleteWorkItem(IWorkItemHandle workItem) throws TeamRepositoryException;

	/**
	 * Delete a list of WorkItems from the repository.
	 * 
	 * @param workItems
	 * @return list of statuses of the delete operations
	 * @throws TeamRepositoryException
	 */
	public List<IStatus> deleteWorkItems(List<IWorkItemHandle> workItems) throws TeamRepositoryException;

	/**
	 * Renames a category.
	 * 
	 * @param catToRename the category
	 * @param newName the new name
	 * @param monitor the progress monitor
	 * @throws TeamRepositoryException
	 */
	public void renameCategory(ICategoryHandle catToRename, String newName, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * @return the IAuditableServer associated with this IWorkItemServer
	 */
	public IAuditableServer getAuditableServer();
	
	/**
	 * Finds the category with the given id in the project area.
	 */
	public ICategoryHandle findCategoryById(IProjectAreaHandle projectArea, CategoryId id) throws TeamRepositoryException;

	/**
	 * To save an IWorkItem with references, use {@link #saveWorkItem2(IWorkItem, IWorkItemReferences, String)}
	 * @param workItem
	 * @param lockExpirationActionId
	 * @throws TeamRepositoryException
	 */
	public IStatus saveWorkItem(IWorkItem workItem, String lockExpirationActionId) throws TeamRepositoryException;

	/**
	 * Finds a category by name.
	 * @param categoryName name of the category to find
	 * @return the category
	 * @throws TeamRepositoryException
	 */
	public ICategoryHandle findCategory(String categoryName)  throws TeamRepositoryException;

    /**
     * @param projectUri
     * @param type
     * @param linkType
     * @throws TeamRepositoryException
     */
    public String getConfigurationManagementUriByLinkType(String projectUri, String type, String linkType) throws TeamRepositoryException;

    /**
     * @param projectUri
     * @param linkType
     * @param linkTypes
     * @throws TeamRepositoryException
     */
    public String[] getConfigurationManagementUriForLinkTypes(String projectUri, String linkType,
                    String[] linkTypes) throws TeamRepositoryException;

    /**
     * @param projectUri
     * @throws TeamRepositoryException
     */
    public Set<String> getConfigurationMangementUris(String projectUri)
                    throws TeamRepositoryException;

    /**
     * @param handle
     * @throws TeamRepositoryException
     */
    public ILink getConfigurationManagementLinkForRelease(IDeliverableHandle handle) throws TeamRepositoryException;

    /**
     * @param handle
     * @param lastModified
     * @throws TeamRepositoryException
     */
    public void setChangeEventModifiedTimeForTRS(IChangeEvent handle, Timestamp lastModified) throws TeamRepositoryException;
    
	/**
	 * For a given configuration URI find all the matching Deliverables.
	 * 
	 * @param projectUri
	 * @param configurationUri
	 * @throws TeamRepositoryException
	 */
	public List<IDeliverableHandle> getDeliverablesForConfiguration(
			String projectUri, String configurationUri)
			throws TeamRepositoryException;

	 /**
     * @param projectArea 
     * @throws TeamRepositoryException
     */
    public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    /**
     * Remove the dynamic cache entries for the work item
     * @param wi
     * @throws TeamRepositoryException
     */
    void invalidateDynaCacheEntries(IWorkItem wi) throws TeamRepositoryException;
}
