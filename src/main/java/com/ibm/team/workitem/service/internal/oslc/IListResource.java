package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Iterator;

/**
 * A resource whose children are produced lazily.
 */
public interface IListResource extends IComplexResource {

	//this is an iterator instead of a list
	//because an infinite collection of resources
	//could occur.
	public Iterator<IResource> getChildResources(RequestParameters params) throws TeamRepositoryException, BadRequestException;
	
}
