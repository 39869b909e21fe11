/*
 * Composite resource describing one attribute. It exposes the attribute's descriptor, a collection
 * of allowed values and a default value, each worked out against a context resource. The default
 * value also takes a proposed protocol version.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;

public interface IAttributeResource extends ICompositeResource {

	public abstract IAttributeDescriptor getDescriptor()
			throws TeamRepositoryException, BadRequestException;

	public abstract ICollectionResource getAllowedValues(IResource context)
			throws TeamRepositoryException, BadRequestException;
	
	public abstract IResource getDefaultValue(IAttributeDescriptor descriptor, IResource context, Version proposedVersion) throws TeamRepositoryException, BadRequestException;

}
