/*
 * Offers REST-facing operations on work items: fetching attachments and work items by UUID, handle
 * or numeric id, saving attachments, and paging text-search hits as summary DTOs. Item fetches go
 * through IRepositoryItemService, and attachment saving is delegated to the work item server. A
 * text search is serialized into a query string, run through IQueryService, and then refetched
 * through the result token when a later or narrower page is needed. Each hit's work item is then
 * converted into a small-profile summary DTO.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IScored;
import com.ibm.team.repository.common.query.ITextQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.query.QueryCommon;
import com.ibm.team.workitem.common.internal.rest.IWorkItemCRUDService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemSummaryPage;
import com.ibm.team.workitem.common.internal.search.SearchFactory;
import com.ibm.team.workitem.common.internal.search.TextSearch;
import com.ibm.team.workitem.common.internal.util.ItemQueryIterator;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryPage;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class WorkItemCRUDService extends AbstractService implements IWorkItemCRUDService{

    public IAttachment getAttachment(UUID attachmentItemId)
            throws TeamRepositoryException {
        // Creates a handle from the item id with null as the second argument, then fetches the
        // attachment with a null profile argument.
        IAttachmentHandle attachmentHandle=(IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachmentItemId, null);
        IAttachment attachment=(IAttachment)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(attachmentHandle, null);
        return attachment;
    }

    public IAttachment saveAttachment(IAttachment attachment,
                                      ITeamAreaHandle teamAreaHandle,
                                      IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The cast requires the work item server returned by the library lookup to be a
        // WorkItemCommon.
        return ((WorkItemCommon)getWorkItemServer()).saveAttachment(attachment, teamAreaHandle, monitor);
    }

    public IWorkItem getWorkItemByHandle(IWorkItemHandle iWorkItemHandle)
            throws TeamRepositoryException {
        IWorkItem complete =
                (IWorkItem) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                .fetchItem(iWorkItemHandle, IRepositoryItemService.COMPLETE);
        return complete;
    }
    
    public IWorkItem getWorkItemById(int id) throws TeamRepositoryException {
        // Ids start at 1, so zero and negative ids are rejected before any query runs.
        if (id < 1) {
            throw new IllegalArgumentException("Invalid work item id: " + id);
        }
        // A NullProgressMonitor is used because this call has no caller monitor to report to.
        IProgressMonitor monitor = new NullProgressMonitor();
        ItemQueryIterator<IWorkItemHandle> iterator = WorkItemQueries.workItemById(getWorkItemServer()
                .getAuditableServer(), id);
        // Only the first match is used; when no work item has the id, null is returned.
        if (iterator.hasNext(monitor)) {
            IWorkItemHandle workItemHandle = iterator.next(monitor);
            return this.getWorkItemByHandle(workItemHandle);
        }
        return null;
    }

    public IWorkItemSummaryPage getSummaryPageForTextPattern(int startIndex, int maxNumberOfResults, String pattern)
    throws TeamRepositoryException {
    	// All three arguments are checked before any query runs; each failure is an
    	// IllegalArgumentException.
    	if (startIndex < 0) {
    		throw new IllegalArgumentException("startIndex must be non-negative");
    	}
    	if (maxNumberOfResults < 1) {
    		throw new IllegalArgumentException("maxNumberOfResults must be positive");
    	}
    	if(pattern == null) {
            throw new IllegalArgumentException ("pattern must be non-null");
    	}
   
    	TextSearch search = SearchFactory.eINSTANCE.createTextSearch();
    	search.setPattern(pattern);
    
    	String queryString;
    	try {
    		// The query service takes the request as a serialized string; an IOException from
    		// serialization is rethrown as TeamRepositoryException.
    		queryString = QueryCommon.serializeQueryRequest(search);
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
   
    	// execute the query with the requested page size
    	ITextQueryPage resultPage = queryService().executeTextQuery(queryString, maxNumberOfResults);
    	
    	// If a later page is requested or there are more results than fit on one page, fetch the requested page.
    	if(startIndex > 0 || resultPage.getResultSize() > maxNumberOfResults) { 
    		// The page at startIndex is fetched through the result token. When everything fits
    		// and startIndex is zero, the first page is used as is.
    		resultPage = (ITextQueryPage)queryService().fetchPage(
    				resultPage.getToken(),
    				startIndex, 
    				maxNumberOfResults);
    	}
		    
		// create the DTO query page to represent the result
		WorkItemSummaryPage page = RestFactory.eINSTANCE.createWorkItemSummaryPage();
		// For startIndex 0, page size 10 and 25 hits, the page was refetched at index 0 for 10
		// items; with 7 hits and startIndex 0, the first page is kept.
		page.setStartIndex(startIndex);
		// Holds the size of the whole result, not the number of DTOs on this page.
		page.setTotalQueryResultCount(resultPage.getResultSize());
		   				 
		// The converter is built once per call with null as its second argument and reused for
		// every hit.
		UIItemConverter converter =  UIItemConverter.getInstance(
				getWorkItemServer(), null);
   
		/*
		 * The type of elements in the page result are IScored.
		 * Only the handles are used; the scores are ignored.
		 */
		Iterator iter = resultPage.getScoredHandles().iterator();
		while(iter.hasNext()) {
			IScored scored = (IScored)iter.next();
			// Every hit handle is cast to a work item handle.
			IWorkItemHandle handle = (IWorkItemHandle)scored.getHandle();
			// Each hit costs a separate repository fetch.
			IWorkItem workItem = (IWorkItem)((IRepositoryItemService)getService(IRepositoryItemService.class)).
								fetchItem(handle, null);
			// Uses the small profile, so the summary DTO carries only that profile's attributes.
			WorkItemSummaryDTO workItemSummaryDTO = converter.getSummaryDTOforWorkItem(workItem,IWorkItem.SMALL_PROFILE, false);
			page.getWorkItemSummaryDTOs().add(workItemSummaryDTO);
		}
   
		return page;
    }
 
    
    
    private IWorkItemServer getWorkItemServer() {
        // The library is looked up on each call rather than cached in a field.
        return (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
    }
    
    private IQueryService queryService() {
        // Also looked up on each call; the text search calls it once or twice.
        return (IQueryService)getService(IQueryService.class);
    }
}
