package com.ibm.team.workitem.service.internal.oslc;

/**
 * This interface indicates that the collection
 * in questions contains resources from multiple
 * types.  An extra type parameter will need to be
 * added to the request to indicate what types the
 * caller would like to see in the results.
 *
 */
public interface IMultiTypedResource {
	
}
