package com.ibm.team.workitem.service.internal.oslc;

/**
 * This interface indicates that the collection
 * in questions contains resources that share
 * one common type.
 *
 */
public interface ITypedCollectionResource {
	
}
