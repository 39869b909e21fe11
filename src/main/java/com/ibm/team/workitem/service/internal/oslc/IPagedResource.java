/*
 * Collection resource that serves its children in pages. For given query parameters, it supplies
 * current, next and previous page links and a page description.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;

public interface IPagedResource extends ICollectionResource {
	
	
	/**
	 * Ceiling of 100 results per page; the default below is half of it.
	 */
	public static final int MAX_RESULTS_PAGE = 100;
	
	
	public static final int DEFAULT_PAGE_SIZE = 50;
	
	
	public boolean isPaged(RequestParameters queryParameters)
			throws TeamRepositoryException, BadRequestException;

	public URI getCurrentPage() throws TeamRepositoryException,
			BadRequestException;

	public URI getNextPage(RequestParameters queryParameters)
			throws TeamRepositoryException, BadRequestException;

	public URI getPreviousPage(RequestParameters queryParameters)
			throws TeamRepositoryException, BadRequestException;

	public ICompositeResource getPageDescription(
			RequestParameters queryParameters) throws TeamRepositoryException,
			BadRequestException;

}
