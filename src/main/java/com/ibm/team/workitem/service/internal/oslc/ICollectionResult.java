package com.ibm.team.workitem.service.internal.oslc;

import java.net.URI;
import java.util.List;

/**
 * A collection result contains all of the information that needs to be 
 * returned from an OSLC paged query.  This allows the facilities that
 * perform a query to return all the necessary metadata to the user.
 *
 */
public interface ICollectionResult {

	/**
	 * Returns the list of resources that were returned
	 * from the query.
	 * @return
	 */
	public abstract List<AnnotatedResult> getResources();

	/**
	 * A null or absent link may mean there is no further page.
	 */
	public abstract URI getNextLink();

	public abstract URI getPreviousLink();

	/**
	 * Returns the total size of the page set returned by the current list of resources.
	 * @return the total size of the page set.  At the same time
	 * returns -1 if the total size is unknown.
	 */
	public abstract int getTotalSize();
	
	/**
	 * Returns true if this result is a query result as defined by the OSLC standard.  A query result
	 * is a result where the return result is in response to a query along with accompanying metadata.
	 * @return
	 */
	public abstract boolean isQueryResult();
	
}
