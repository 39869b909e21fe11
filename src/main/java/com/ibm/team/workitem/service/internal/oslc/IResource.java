/*
 * Addressable resource with a URI and type, cache validators (ETag, last-modified time, max age in
 * seconds), and deletion. Its representation is chosen per request and fails with
 * UnacceptableMediaTypeException when no acceptable media type fits.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;
import java.sql.Timestamp;

public interface IResource {

	public IResourceRepresentation getRepresentation(IResourceRequest representationRequest) throws UnacceptableMediaTypeException;

	public String getType();

	public URI getURI();
	
	public String getETag() throws TeamRepositoryException, BadRequestException;

	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException;
	
	//in seconds
	public int getMaxAge();
	
	public void delete() throws TeamRepositoryException, BadRequestException;
	
}
