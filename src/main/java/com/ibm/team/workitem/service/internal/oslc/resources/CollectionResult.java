/*
 * Carries one answer for a collection request: the annotated resources, optional next and previous
 * page links, a total count and a flag saying whether it came from a query. The short constructor
 * covers an unpaged list, and the full one lets callers give a total that differs from the page
 * size.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CollectionResult implements ICollectionResult
{
	private final List<AnnotatedResult> fResults;
	private final URI fNextLink;
	private final URI fPreviousLink;
	private final int fTotal;
	private final boolean fIsQueryResult;
	
	/**
	 * With three resources this yields three wrapped results, total 3, no paging links and
	 * isQueryResult false.
	 */
	public CollectionResult(List<IResource> results)
	{
		this(wrap(results), null, null, results.size(), false);
	}
	
	/**
	 * The list is stored as given, so later changes to it by the caller show through getResources.
	 */
	public CollectionResult(List<AnnotatedResult> results, URI nextLink, URI previousLink, int total, boolean isQueryResult)
	{
		fResults = results;
		fNextLink = nextLink;
		fPreviousLink = previousLink;
		fTotal = total;
		fIsQueryResult = isQueryResult;
	}
	
	/**
	 * Each plain resource is wrapped in its own AnnotatedResult, keeping the input order.
	 */
	private static List<AnnotatedResult> wrap(List<IResource> results)
	{
		List<AnnotatedResult> annotatedResults = new ArrayList<AnnotatedResult>(results.size());
		for (IResource result : results)
			annotatedResults.add(new AnnotatedResult(result));
		return annotatedResults;
	}
	
	public List<AnnotatedResult> getResources()
	{
		return fResults;
	}

	public URI getNextLink()
	{
		return fNextLink;
	}

	public URI getPreviousLink()
	{
		return fPreviousLink;
	}

	public int getTotalSize()
	{
		return fTotal;
	}
	
	public boolean isQueryResult()
	{
		return fIsQueryResult;
	}
}
