/*
 * Composite resource that refers to another item and lists the properties it exposes.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IReferenceResource extends ICompositeResource {

	public List<Property> getProperties() throws TeamRepositoryException, BadRequestException;

}
