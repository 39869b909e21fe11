/*
 * Builds a work item's change history as ChangeLogDTO entries, each holding an HTML table
 * fragment. Stored states are fetched and sorted by modification time. Each state is diffed
 * against the last state that produced visible output, and optionally the creation entry is
 * dropped. Optionally, entries are added that are built from link states grouped by second and
 * contributor. All entries are then merged into one date-ordered array. Link entries render every
 * reference as an anchor or a plain label, with the href escaped and javascript URIs never made
 * clickable.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.common.service.util.RepositoryItemUtil;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.save.notify.ChangePresentation;
import com.ibm.team.workitem.service.internal.save.notify.DefaultChangePresentation;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WorkItemHistoryService extends AbstractService implements IWorkItemHistoryService {
	
	/**
	 * Full history: the creation entry (first state diffed against nothing) is kept.
	 */
	public ChangeLogDTO[] computeHistory(IWorkItemHandle workItemHandle, boolean includeLinkHistory) throws TeamRepositoryException {
		return computePartialHistory(workItemHandle, null, true, includeLinkHistory);
	}

	/**
	 * The state matching from is diffed against nothing and that entry is removed, so the result
	 * starts with the changes made after from; link history is never included here.
	 */
	public ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItemHandle, UUID from) throws TeamRepositoryException {
		return computePartialHistory(workItemHandle, from, false, false);
	}
	
	public boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException {
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary =  (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
		return linkServiceLibrary.isAutoLinkArchivingEnabled();
	}
	
	/**
	 * States producing no visible change are not reported and do not become the new baseline.
	 */
	private ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItemHandle, UUID from, boolean includeCreation, boolean includeLinkHistory) throws TeamRepositoryException {
		List<IWorkItem> states = fetchAllStatesSorted(workItemHandle, from);
		ArrayList<ChangeLogDTO> historyLog = new ArrayList<ChangeLogDTO>();
		IWorkItem predecessorState = null;
		for (Iterator<IWorkItem> iterator = states.iterator(); iterator.hasNext();) {
			IWorkItem state = (IWorkItem) iterator.next();
			// Example: for states A, B, C where B renders no change against A, B yields null and C
			// is diffed against A, not against B.
			ChangeLogDTO dto = computeChanges(predecessorState, state);
			if (dto != null) {
				historyLog.add(dto);
				predecessorState = state;
			}
		}
		// Omit the first one in case of query and we are not interested in creations
		if (!includeCreation && (!historyLog.isEmpty())) {
			historyLog.remove(0);
		}
		
		if (includeLinkHistory)  {
			IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
			// Link history needs the resolved item, not just the handle, to build the link
			// reference and reach its project area.
			IWorkItem workItem = (IWorkItem)auditableServer.resolveAuditable(workItemHandle, IWorkItem.SMALL_PROFILE, null);
			historyLog.addAll(computeLinkHistory(workItem));
		}

		
		// Merges state and link entries chronologically; Collections.sort is stable, so entries
		// with equal dates keep their order, with state entries ahead of link entries.
		Collections.sort(historyLog, new Comparator<ChangeLogDTO>() {
			public int compare(ChangeLogDTO o1, ChangeLogDTO o2) {
				return Dates.compareTo(o1.getModifiedDate(), o2.getModifiedDate());
			}
		});
		return historyLog.toArray(new ChangeLogDTO[historyLog.size()]);
	}


	/**
	 * Returns null when the rendered diff is empty or a PermissionDeniedException occurs, which
	 * tells the caller to skip this state. A null predecessor selects creation rendering.
	 */
	private ChangeLogDTO computeChanges(IWorkItem predecessor, IWorkItem workItem) throws TeamRepositoryException {
 		try {
 			IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
 			LocalizationContext lc = LocalizationContext.createUserContext(auditableServer, null);
 			StringBuilder changesBuilder = new StringBuilder();
 			ChangePresentation.getInstance().getChangeHTML(lc, changesBuilder, auditableServer, 
 					workItem, predecessor, predecessor == null);
 			// Trimming makes whitespace-only output count as no change.
 			String changes = changesBuilder.toString().trim();
			if (changes.length() == 0) {
				return null; // no changes
			}
			StringBuilder htmlBuffer = new StringBuilder();
			htmlBuffer.append("<table class=\"changes\">").append(changes).append("</table>"); //$NON-NLS-1$ //$NON-NLS-2$
			
 			ChangeLogDTO dto = RcpFactory.eINSTANCE.createChangeLogDTO();
			dto.setModifiedBy((IContributorHandle)EMFHelper.copy(workItem.getModifiedBy()));
			// The DTO date is the state's modified() instant converted to a Timestamp.
			dto.setModifiedDate(new Timestamp(workItem.modified().getTime()));
			dto.setHtmlContent(htmlBuffer.toString());
			return dto;
		} catch (PermissionDeniedException e) {
			// ignore
		}
		return null;
	}
	
	/**
	 * Fetches every stored state as a complete item and drops nulls. It sorts the rest ascending
	 * by modified(). When from is given, it returns the tail starting at the state whose state id
	 * equals from, or an empty list if no state matches.
	 */
	private List<IWorkItem> fetchAllStatesSorted(IWorkItemHandle workitemHandle, UUID from) throws TeamRepositoryException {
		// collect some data
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAuditableHandle[] statesHandles = service.fetchAllStates(workitemHandle);
		IItem[] states = RepositoryItemUtil.fetchStates(statesHandles, IRepositoryItemService.COMPLETE, service);
		List<IWorkItem> result = CollectionUtils.removeNulls(Arrays.asList(states));
		Collections.sort(result, new Comparator<IWorkItem>() {
			public int compare(IWorkItem o1, IWorkItem o2) {
				return Dates.compareTo(o1.modified(), o2.modified());
			}
		});
		if (from == null) {
			return result;
		} else {
			int i=0;
			while (i < result.size()) {
				if (from.equals(result.get(i).getStateId())) {
					break;
				}
				i++;
			}
			if (i < result.size()) {
				// subList is a view on result, not a separate list.
				return result.subList(i, result.size());
			} else {
				return Collections.emptyList();
			}
		}
	}	
	
	/**
	 * Groups link states into chunks and turns each chunk into one DTO. A chunk continues while a
	 * link's modified time, truncated to whole seconds, equals the chunk's first timestamp and its
	 * modifier has the same item id. Example: links at 10:00:00.200 and 10:00:00.900 by the same
	 * user share a DTO, a link at 10:00:01.100 starts a new one. Only adjacent links in iteration
	 * order are merged.
	 */
	private List<ChangeLogDTO> computeLinkHistory(IWorkItem workItem) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary =  (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IItemReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(workItem);
		ILinkQueryPage linkPage = linkServiceLibrary.findAllLinkStates(reference);
		ArrayList<ChangeLogDTO> linkHistory = new ArrayList<ChangeLogDTO>();
		// Group the links by date and created by. For each group, create a new DTO
		ArrayList<ILink> createdLinks = null;
		ArrayList<ILink> deletedLinks = null;
		Timestamp curTimestamp = null;
		IContributorHandle curContributor = null;
		for (ILink curLink : linkPage.getAllLinksFromHereOn()) {
			// Exclude internal, attachment and time sheet links
			if (!isValidLinkTypeForHistory(curLink.getLinkType()))
				continue;
			
			// Mask out millis in date's
			if (curTimestamp == null ||
					(((curLink.getModified().getTime() / 1000) - (curTimestamp.getTime() / 1000)) != 0l) || !curContributor.getItemId().equals(curLink.getModifiedBy().getItemId())) {
				// create a new DTO when the date or contributor has changed
				if (curTimestamp != null) {
					// Flushes the finished chunk before its lists are replaced; no affected work
					// item handles are passed.
					WorkItemReferences workItemReferences = new WorkItemReferences(workItem, Collections.<IWorkItemHandle>emptyList(), createdLinks, deletedLinks);					
					linkHistory.add(getHistoryForWorkItemReferences(workItem, workItemReferences, curTimestamp, curContributor));					
				}
				
				// New chunk of links
				curTimestamp = curLink.getModified();
				// The chunk keeps the first link's exact timestamp, and that value becomes the DTO
				// date.
				curContributor = curLink.getModifiedBy();
				createdLinks = new ArrayList<ILink>();
				deletedLinks = new ArrayList<ILink>();
			}
			
			// Archived link states are shown as removed links, all others as added.
			if (curLink.isArchived())
				deletedLinks.add(curLink);
			else 
				createdLinks.add(curLink);
		}
		// Finalize the last link batch
		if (curTimestamp != null) {
			// curTimestamp stays null when no link passes the type filter, so no DTO is added and
			// the list is empty.
			WorkItemReferences workItemReferences = new WorkItemReferences(workItem, Collections.<IWorkItemHandle>emptyList(), createdLinks, deletedLinks);					
			linkHistory.add(getHistoryForWorkItemReferences(workItem, workItemReferences, curTimestamp, curContributor));								
		}
		
		return linkHistory;
	}
	
	/**
	 * Excludes internal link types and the attachment and time sheet entry link types from
	 * history.
	 */
	private boolean isValidLinkTypeForHistory(ILinkType linkType) {
		if (linkType.isInternal()) {
			return false;
		}
		String linkTypeId = linkType.getLinkTypeId();
		if ("com.ibm.team.workitem.linktype.attachment".equals(linkTypeId) || "com.ibm.team.workitem.linktype.timeSheetEntry".equals(linkTypeId)) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	/**
	 * Get the link difference as a {@link ChangeLogDTO} object
	 * 
	 * @param workItem        work item which is subject of the change
	 * @param workItemReferences  work item references object representing both added and removed links
	 * @param modifiedDate    date of modification - this value is copied into the resulting DTO
	 * @param modifiedBy      author of changes - this value is copied into the resulting DTO 
	 * @return see above
	 */  
    protected ChangeLogDTO getHistoryForWorkItemReferences(IWorkItem workItem, IWorkItemReferences workItemReferences, 
    		Timestamp modifiedDate, IContributorHandle modifiedBy) throws TeamRepositoryException {
    	
		IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
		IWorkItemServer workitemServer = (IWorkItemServer)getService(IWorkItemServer.class);
		
		// Checked once per call; only when true is a configuration management URI looked up for
		// each changed link type.
		boolean hasOSLCLinkTypeMappings = workitemServer.hasOSLCLinkTypeMappings(workItem.getProjectArea());
		
		LocalizationContext lc = null;
		try {
			// On failure lc stays null and is still passed to the DefaultChangePresentation label
			// getters.
			lc = LocalizationContext.createProjectAreaContext(auditableServer, workItem.getProjectArea(), null);
		} catch (TeamRepositoryException e) {
			// ignore
		}
		
    	String repositoryUrl = getPublicRepositoryURL();
    	StringBuilder desc = new StringBuilder();

    	// Each changed endpoint type becomes one table row: the type label on the left, then
    	// removed and added references on the right.
    	List<IEndPointDescriptor> endpointDescriptors = workItemReferences.getChangedReferenceTypes();
    	for (IEndPointDescriptor descriptor : endpointDescriptors) {
    		String configurationUri = null;
    		
    		if (hasOSLCLinkTypeMappings) {
	    		 // This URI is appended to every URI reference of this link type inside
	    		 // addLinkFromReference.
	    		 configurationUri = workitemServer.getConfigurationManagementUriByLinkType(
	    				workItem.getProjectArea().getItemId().getUuidValue(),
	    				workItem.getItemId().getUuidValue(),
	    				descriptor.getLinkType().getLinkTypeId());
    		}
    			
    		
	       	List<IReference> createdReferences = workItemReferences.getCreatedReferences(descriptor);
	       	List<IReference> deletedReferences = workItemReferences.getDeletedReferences(descriptor);
        	// Types whose created and deleted lists are both empty produce no row.
        	if (createdReferences.size() > 0 || deletedReferences.size() > 0) {
    	    	desc.append("<tr><td>"); //$NON-NLS-1$
    			desc.append(NLS.bind(DefaultChangePresentation.getLinkLabel(lc), descriptor.getDisplayName()));
    	    	desc.append("&nbsp;"); //$NON-NLS-1$
    			desc.append("</td><td>"); //$NON-NLS-1$
	    		// Removed references are listed before added ones.
	    		if (deletedReferences.size() > 0) {
	    			desc.append(DefaultChangePresentation.getRemovedLabel(lc));
	    			desc.append(':');
	    	    	desc.append("\n<br />"); //$NON-NLS-1$
			    	for (IReference reference : deletedReferences) {
			    		StringBuilder change = new StringBuilder();
			    		addLinkFromReference(change, reference, auditableServer, repositoryUrl, configurationUri);
			    		// Only non-empty renderings get an indented line.
			    		if (change.length() > 0) {
			    	    	desc.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
					    	desc.append(change.toString());
					    	desc.append("\n<br />"); //$NON-NLS-1$
			    		}
			    	}
	    		}
	    		if (createdReferences.size() > 0) {
	    			desc.append(DefaultChangePresentation.getAddedLabel(lc));
	    			desc.append(':');
	    	    	desc.append("\n<br />"); //$NON-NLS-1$
			    	for (IReference reference : createdReferences) {
			    		StringBuilder change = new StringBuilder();
			    		addLinkFromReference(change, reference, auditableServer, repositoryUrl, configurationUri);
			    		if (change.length() > 0) {
			    	    	desc.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
					    	desc.append(change.toString());
					    	desc.append("\n<br />"); //$NON-NLS-1$
			    		}
			    	}
	    		}
	    		desc.append("</td></tr>"); //$NON-NLS-1$
        	}
    	}    	
    	
    	// The DTO takes the caller's timestamp and contributor, not the work item's.
    	ChangeLogDTO dto = RcpFactory.eINSTANCE.createChangeLogDTO();
		dto.setModifiedBy((IContributorHandle)EMFHelper.copy(modifiedBy));
		dto.setModifiedDate(modifiedDate);
		
		StringBuilder htmlBuffer = new StringBuilder();
		// With no rows the content is still an empty changes table.
		htmlBuffer.append("<table class=\"changes\">").append(desc).append("</table>"); //$NON-NLS-1$ //$NON-NLS-2$
		dto.setHtmlContent(htmlBuffer.toString());
	
    	return dto;
    }
    
    /**
     * Appends one reference as HTML. The label defaults to the localized no-label text and is
     * replaced by the reference comment as XML text when that comment is non-blank. URI references
     * and references resolving to auditable handles are wrapped in an anchor. Any other resolved
     * object yields only the label.
     */
    private void addLinkFromReference(StringBuilder buffer, IReference reference, IAuditableServer server, String repositoryUrl, String configurationUri) {
    	
		String comment = XMLString.createFromPlainText(Messages.getClientString("WorkItemHistoryService_LINK_NO_LABEL_FOUND")).getXMLText(); //$NON-NLS-1$
		if (reference.getComment() != null && reference.getComment().trim().length() > 0) {
			comment = XMLString.createFromPlainText(reference.getComment()).getXMLText();
		}	
		
    	boolean isLink = false;
    	if (reference.isURIReference()) {
    		URI uri = ((IURIReference)reference).getURI(); 
    		if (uri != null) {
    			// Javascript scheme URIs are never turned into anchors; only their text label is
    			// written.
    			if (!isScriptURI(uri)) {
	        		isLink = true;
	        		String uriString = getURIFromReference((IURIReference)reference, repositoryUrl);
	        		// Append configuration context uri if one has been determined
	        		if (configurationUri != null) {
	        			// Adds the configuration context as a URI parameter so the link opens in
	        			// that configuration.
	        			uriString = ConfigurationManagementUtil.appendConfigurationURIParameter(uriString, configurationUri);
	        		}
	        		buffer.append("<a href=\""); //$NON-NLS-1$
		        	// The href is attribute-escaped so quotes or angle brackets in the URI cannot
		        	// end the attribute.
		        	buffer.append(escapeAttribute(uriString));
		        	buffer.append("\">"); //$NON-NLS-1$
    			}
	        	if (reference.getComment() == null || reference.getComment().trim().length() == 0) {
		        	if (uri.toString().trim().length() > 0) {
		        		// Without a comment the label is the escaped reference URI as stored, not
		        		// the absolute form used in the href.
		        		comment = escapeAttribute(uri.toString());
		        	}
	        	}
    		}
    	} else {
    		Object resolved = reference.resolve();
    		if (resolved instanceof IAuditableHandle) {
	    		isLink = true;
	    		buffer.append("<a href=\""); //$NON-NLS-1$
	    		String link = null;
	    		if (resolved instanceof IWorkItemHandle) {
	    			try {
						// Resolves with the full profile to build a named location URL; on
						// TeamRepositoryException link stays null and the generic item URI is
						// used.
						IWorkItem workitem = (IWorkItem)server.resolveAuditable(
								(IAuditableHandle)resolved,
								ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE),
								null);
						Location location = Location.namedLocation(workitem, repositoryUrl);
						link = location.toAbsoluteUri().toString();
					} catch (TeamRepositoryException e) {
						// ignore
					}
	    		}
	    		if (link == null) {
	    			// Used for non-work-item auditables and for work items that could not be
	    			// resolved.
	    			buffer.append(escapeAttribute(String.valueOf(ItemURI.generateAuditableURI(server.getPublicRepositoryURI(), resolved))));
	    		} else {
	    			buffer.append(escapeAttribute(link));
	    		}
	        	buffer.append("\">"); //$NON-NLS-1$
	        	if (reference.getComment() == null || reference.getComment().trim().length() == 0) {
		        	if (link != null && link.length() > 0) {
		        		// Only a resolved work item URL replaces the label; the fallback URI is
		        		// never shown as the label.
		        		comment = escapeAttribute(link);
		        	}
	        	}
    		}
    	}
    	
    	buffer.append(comment);    	
    	// The anchor is closed only when it was opened above.
    	if (isLink) {
    		buffer.append("</a>"); //$NON-NLS-1$
    	}
    }

	/**
	 * A null scheme (a relative URI) is not a script URI; the check trims the scheme and ignores
	 * case, so " JavaScript" matches.
	 */
	private static boolean isScriptURI(URI uri) {
		String scheme = uri.getScheme();
		return scheme != null && "javascript".equalsIgnoreCase(scheme.trim()); //$NON-NLS-1$
	}

	/**
	 * Replaces the five HTML-special characters with entities; example: a"b&c becomes
	 * a&quot;b&amp;c.
	 */
	private static String escapeAttribute(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break; //$NON-NLS-1$
			case '<': b.append("&lt;"); break; //$NON-NLS-1$
			case '>': b.append("&gt;"); break; //$NON-NLS-1$
			case '"': b.append("&quot;"); break; //$NON-NLS-1$
			case '\'': b.append("&#39;"); break; //$NON-NLS-1$
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Absolute URIs are returned unchanged. Relative ones are resolved against the repository URL
	 * through Location. On TeamRepositoryException or IllegalStateException the raw URI string is
	 * returned.
	 */
	private String getURIFromReference(IURIReference uriReference, String repositoryUrl) {
		URI uri = uriReference.getURI();

		if (uri.isAbsolute()) {
			return uri.toString();
		}
		
		try {
			Location l1 = Location.location(uri);
			Location l2 = Location.location(l1, repositoryUrl, null);
			return l2.toAbsoluteUri().toString();
		} catch (TeamRepositoryException e) {
			// ignore and return uri as is
		} catch (IllegalStateException e) {
			// ignore and return uri as is
		}
		
		return uri.toString();
	}
}
