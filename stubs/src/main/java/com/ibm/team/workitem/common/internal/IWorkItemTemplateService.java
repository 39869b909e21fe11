// Stand-in for the host platform's IWorkItemTemplateService: the service that keeps the work item templates of project areas and instantiates them.
package com.ibm.team.workitem.common.internal;

public interface IWorkItemTemplateService {

	String createTemplateIdentifier(com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	void createTemplate(Object[] templateDescriptor) throws com.ibm.team.repository.common.TeamRepositoryException;

	String[] getAvailableTemplates(com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	Object[] getTemplate(String templateIdentifier, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	int[] instantiateTemplate(String templateIdentifier, String[] variables, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The stored XML of the template, or null for an unknown identifier. */
	String resolveTemplate(String templateIdentifier, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	void importTemplate(String xmlContent, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	void importTemplate2(String xmlContent, boolean overwrite, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	void removeTemplate(String templateIdentifier, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;
}
