// Stand-in for the host platform's work item query model: the queryable attributes of one item type.
package com.ibm.team.workitem.common.expression;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

public interface IQueryableAttributeFactory {

	/** Named sets of attributes shown by default. */
	public enum AttributeSet {
		EXPORT;
	}

	List<IQueryableAttribute> findAllAttributes(IProjectAreaHandle projectArea, IAuditableCommon auditableCommon, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/** The attribute with this identifier in the project area, or null. */
	IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, String attributeIdentifier, IAuditableCommon auditableCommon,
			IProgressMonitor monitor) throws TeamRepositoryException;

	/** The profile that fetches what these attributes need. */
	@SuppressWarnings("rawtypes")
	ItemProfile computeProfile(List<IQueryableAttribute> attributes); // raw: callers take it as the profile of the item type they query

	List<String> getDefaultAttributeSet(AttributeSet set);
}
