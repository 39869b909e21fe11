package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;

import java.util.List;
import java.util.Set;

/**
 * Interface for management of stored work item templates
 */
public interface IWorkItemTemplateStore {

	/** Configuration element ID */
	String WORKITEM_TEMPLATE_CONFIGURATION_ID = "com.ibm.team.workitem.configuration.templates";
	
	/** Configuration namespace */
	String WORKITEM_TEMPLATE_CONFIGURATION_NS = "http://com.ibm.team.workitem/templates";

	/**
	 * Adds a stored template.
	 * 
	 * @param template the template to save
	 * @param overwrite whether to overwrite an existing template
	 * @throws TeamRepositoryException
	 */
	public void addTemplate(IWorkItemTemplate template, boolean overwrite) throws TeamRepositoryException;
	
	/**
	 * Add a bulk set of templates.
	 * @param templates
	 * @param overwrite
	 * @throws TeamRepositoryException
	 */
	public void addTemplates(List<IWorkItemTemplate> templates, boolean overwrite) throws TeamRepositoryException;
	
	/**
	 * Deletes an existing template
	 * @param templateID the identifier of the template to delete
	 * @throws TeamRepositoryException
	 */
	public void deleteTemplate(String templateID) throws TeamRepositoryException;
	
	/**
	 * Deletes existing templates
	 * @param templateIDs the identifiers of the templates to delete
	 * @throws TeamRepositoryException
	 */
	public void deleteTemplates(List<String> templateIDs) throws TeamRepositoryException;
	
	/**
	 * Load a template
	 * 
	 * @param templateID - ID to use
	 * @return String template encoded.
	 * @throws TeamRepositoryException
	 */
	public String loadTemplate(String templateID) throws TeamRepositoryException;
	
	/**
	 * Load templates in a context
	 * 
	 * @return Set of templates in the context
	 * @throws TeamRepositoryException
	 */
	public Set<IWorkItemTemplateHandle> getTemplates() throws TeamRepositoryException;
	
	/**
	 * Load available templates to be used in a context
	 * 
	 * @return Set of templates in the context
	 * @throws TeamRepositoryException
	 */
	public Set<IWorkItemTemplateHandle> getAvailableTemplates() throws TeamRepositoryException;
	
	/**
	 * Returns a set of unique template identifiers
	 * 
	 * @return set of unique template identifiers
	 * @throws TeamRepositoryException
	 */
	public Set<String> getTemplateIdentifiers() throws TeamRepositoryException;
	
	/**
	 * Returns a template identifier; the rules it meets are not stated by this interface.
	 */
	public String getValidTemplateIdentifier() throws TeamRepositoryException;
}
