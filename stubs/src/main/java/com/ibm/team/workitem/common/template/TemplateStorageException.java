// Stand-in for the host platform's TemplateStorageException: a work item template cannot be stored.
package com.ibm.team.workitem.common.template;

import com.ibm.team.repository.common.TeamRepositoryException;

public class TemplateStorageException extends TeamRepositoryException {
	private static final long serialVersionUID = 1L;

	public TemplateStorageException(String message) {
		super(message);
	}
}
