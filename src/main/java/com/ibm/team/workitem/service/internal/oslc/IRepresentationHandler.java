/*
 * Builds the representation of a resource for a request in one chosen content type.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;

public interface IRepresentationHandler {

	public IResourceRepresentation createResourceRepresentation(
			IResource resource, IResourceRequest request, ContentType contentType);

}
