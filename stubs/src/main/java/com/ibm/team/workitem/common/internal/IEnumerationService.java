// Stand-in for the host platform's IEnumerationService: the enumerations (attribute value types with their literals) stored for a project area.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationHandle;
import com.ibm.team.workitem.common.model.IAttributeHandle;

public interface IEnumerationService {

	Enumeration[] resolveEnumerations(IProjectAreaHandle projectArea) throws TeamRepositoryException;

	/** The stored enumeration of the attribute's type in its project area, or null. */
	Enumeration resolveEnumeration(IAttributeHandle attribute) throws TeamRepositoryException;

	/** Saves changes to an existing enumeration, as an advised operation. */
	void update(Enumeration enumeration) throws TeamRepositoryException;

	/** Creates the enumeration, or saves it into the existing one of the same identifier. */
	void save(Enumeration enumeration) throws TeamRepositoryException;

	void delete(EnumerationHandle enumeration) throws TeamRepositoryException;
}
