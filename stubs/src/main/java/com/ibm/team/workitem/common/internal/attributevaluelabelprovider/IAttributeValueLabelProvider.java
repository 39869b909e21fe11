// Stand-in for the host platform's IAttributeValueLabelProvider: the text shown for an attribute value.
package com.ibm.team.workitem.common.internal.attributevaluelabelprovider;

public interface IAttributeValueLabelProvider {

	String getText(Object element, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
