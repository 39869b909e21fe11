// Stand-in for the host platform's IWorkItemTemplateService: the service that keeps the work item templates of project areas and instantiates them.
package com.ibm.team.workitem.common.internal;

public interface IWorkItemTemplateService {

	String createTemplateIdentifier(com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	void createTemplate(Object[] templateDescriptor) throws com.ibm.team.repository.common.TeamRepositoryException;

	String[] getAvailableTemplates(com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	Object[] getTemplate(String templateIdentifier, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;

	int[] instantiateTemplate(String templateIdentifier, String[] variables, com.ibm.team.process.common.IProjectAreaHandle project) throws com.ibm.team.repository.common.TeamRepositoryException;
}
