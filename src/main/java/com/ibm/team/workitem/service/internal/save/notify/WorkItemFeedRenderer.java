/*
 * Turns a repository change event about a work item into a feed entry. It resolves the work item,
 * sets the entry link (replacing the query for approval or messageAtMe events), then adds
 * category, severity, creator, modifier, owner and subscriber or consumer text elements. Next it
 * sets the event modifier as the entry author and adds activity-stream extensions. Events in the
 * approval category skip category and severity and use consumer element names. Failure while
 * resolving the item or building the link ends rendering early with either null or a partly filled
 * entry.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.save.notify.activity.ActivityTypeFactory;
import com.ibm.team.workitem.service.internal.save.notify.activity.IActivityType;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extends AbstractService so that getService can supply the auditable, repository item and work
 * item servers used while rendering.
 */
public class WorkItemFeedRenderer extends AbstractService implements IChangeEventRenderer {

    private static final FoundationLog LOGGER = FoundationLog.getLog(WorkItemFeedRenderer.class);

    private static final String CUSTOM_ELEM_OWNER = "team.feed:owner";
    
    private static final String CUSTOM_ELEM_CREATOR = "team.feed:creator";
    
    private static final String CUSTOM_ELEM_MODIFIER = "team.feed:modifier";
    
    /**
     * Prefix only: the subscriber's index is appended, giving names such as team.feed:consumer_0,
     * and it is used only for approval events.
     */
    private static final String CUSTOM_ELEM_CONSUMER = "team.feed:consumer_";

    private static final String CUSTOM_ELEM_CONSUMER_COUNT = "team.feed:consumer_count";

    /**
     * Prefix only: the index is appended, as in team.feed:subscriber_0, for events outside the
     * approval category.
     */
    private static final String CUSTOM_ELEM_SUBSCRIBER = "team.feed:subscriber_";

    private static final String CUSTOM_ELEM_SUBSCRIBER_COUNT = "team.feed:subscriber_count";


	/**
	 * Returns null for events not about a work item, for a null or empty title, for a permission
	 * denial and for any unexpected failure in the link block. Otherwise it returns the given
	 * entry after adding elements to it.
	 */
	public IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry initialEntry, IChangeEvent event) {
		if (!(event.getItem() instanceof IWorkItemHandle)) {
			// ignore non-workitem events, should only be invoked on workitem events
			return null;
		}
		
		if ((event.getTitle() == null) || (event.getTitle().equals(""))) {
			return null;
		}
		
		// Declared before any team.feed element is added and before the try block, so even the
		// early return on a missing item carries the namespace.
		initialEntry.addNamespace("team.feed", "http://www.ibm.com/team/Feed"); //$NON-NLS-1$ //$NON-NLS-2$
		// Approval events get consumer elements instead of subscriber elements and no category or
		// severity.
		boolean isApproval = "com.ibm.team.feeds.approvalChange".equals(event.getCategory()); //$NON-NLS-1$
		boolean isMessageAtMe = "com.ibm.team.feeds.messagesAtMe".equals(event.getCategory()); //$NON-NLS-1$

		IWorkItem workItem = null;
		{		
			try {
				IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
				String publicRepositoryURI = auditableServer.getPublicRepositoryURI();
				
				
				// workItem is read later for the creator check and the activity extensions, so
				// control passes this block only when resolving and link building succeed.
				workItem = resolveWorkItem(event);
				URI uri = generateAuditableURI(publicRepositoryURI, workItem);
				
				String approvalName = event.getStringExtension("com.ibm.team.workitem.approvalname"); //$NON-NLS-1$
				
				// An approval name replaces the whole query of the item URI; the name is encoded
				// once here and the query is joined to the raw parts of the URI as it is.
				if(approvalName != null){
					String query = "approval=" + URLEncoder.encode(approvalName, "utf-8") + "&targetPresentation=com.ibm.team.workitem.presentation.approvals"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					// Any existing query is dropped and the fragment is kept. For example, an
					// approval name "Review A" gives the query
					// approval=Review+A&targetPresentation=com.ibm.team.workitem.presentation.approvals,
					// because URLEncoder turns spaces into '+'.
					uri = new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + query + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				} else if (isMessageAtMe) {
					String query = "messageAtMe";
					// The multi-argument constructor quotes illegal characters itself, so decoded
					// path and fragment are passed here. The query becomes just messageAtMe. When
					// an approval name is present, that branch wins.
					uri = new URI(uri.getScheme(),uri.getUserInfo(),uri.getHost(),uri.getPort(),uri.getPath(),query,uri.getFragment());
				}
				
				IFeedLink link = feedFactory.createLink(uri.toString());
				initialEntry.setLink(link);
				
				if (!isApproval) {	
					String categoryString = createCategoryString(workItem);
					IFeedText category = feedFactory.createText(categoryString, IFeedText.Type.TEXT);
					initialEntry.addTextElement("team.feed:workitemCategory", category); //$NON-NLS-1$
				}
			} catch (ItemNotFoundException e) {
				// The entry is returned with whatever was already added, which at least includes
				// the namespace, and without creator, subscriber or author data.
				return initialEntry; /* just return entry without any additional data */
			} catch (PermissionDeniedException e) {
				// A permission denial yields no entry at all.
				return null;
			} catch (Exception ex) {
				LOGGER.error(Messages.getServerString("WorkItemFeedRenderer.ERROR_GENERATING_WORKITEM_URI"), ex); //$NON-NLS-1$
				return null;
			}
		}
		
		if (!isApproval) {	
// Create severity element
			IFeedText severity = feedFactory.createText(event.getPriority(), IFeedText.Type.TEXT);
			// The severity text is taken directly from the event priority.
			initialEntry.addTextElement("team.feed:severity", severity); //$NON-NLS-1$
		}
		
// Add creator and subscriber elements
		List<IContributorHandle> subscribers= new ArrayList<IContributorHandle>(); 
		// Each contributor matching the work item's creator adds a creator element, so a repeated
		// creator adds repeated elements. Every other contributor goes into subscribers in event
		// order.
		for (Iterator iter = event.getContributors().iterator(); iter.hasNext();) {
			IContributorHandle contributor = (IContributorHandle) iter.next();	
			if (contributor.sameItemId(workItem.getCreator())) {
	            IFeedText creator = feedFactory.createText(contributor.getItemId().getUuidValue(), IFeedText.Type.TEXT);
	            initialEntry.addTextElement(CUSTOM_ELEM_CREATOR, creator);
			} else {
				subscribers.add(contributor);
			}
		}
		
// Create modifier element
		{		
			IFeedText modifier = feedFactory.createText(event.getModifiedBy().getItemId().getUuidValue(), IFeedText.Type.TEXT);
			initialEntry.addTextElement(CUSTOM_ELEM_MODIFIER, modifier);
		}
		
// Create owner element
		if (event.getAuthor() != null) {
			IFeedText owner = feedFactory.createText(event.getAuthor().getItemId().getUuidValue(), IFeedText.Type.TEXT);
			initialEntry.addTextElement(CUSTOM_ELEM_OWNER, owner);
		}			

		{		
// Create subscribers count element
			if (isApproval) {
				// The count is written before the indexed elements. For example, three subscribers
				// give a count of 3 and the elements _0, _1 and _2.
				IFeedText subscriberCountFeedText = feedFactory.createText(String.valueOf(subscribers.size()), IFeedText.Type.TEXT);
				initialEntry.addTextElement(CUSTOM_ELEM_CONSUMER_COUNT, subscriberCountFeedText);
			} else {
				IFeedText subscriberCountFeedText = feedFactory.createText(String.valueOf(subscribers.size()), IFeedText.Type.TEXT);
				initialEntry.addTextElement(CUSTOM_ELEM_SUBSCRIBER_COUNT, subscriberCountFeedText);
			}

// Create subscriber elements
			for (int i=0;i<subscribers.size();i++) {
				if (isApproval) {
					IFeedText subscriberFeedText = feedFactory.createText(subscribers.get(i).getItemId().getUuidValue(), IFeedText.Type.TEXT);
					initialEntry.addTextElement(CUSTOM_ELEM_CONSUMER + i, subscriberFeedText);
				} else {
					IFeedText subscriberFeedText = feedFactory.createText(subscribers.get(i).getItemId().getUuidValue(), IFeedText.Type.TEXT);
					initialEntry.addTextElement(CUSTOM_ELEM_SUBSCRIBER + i, subscriberFeedText);
				}
			}
		}
				
// Set author for feed entry (ie the modifier of the workitem)
		try {
			IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			// Fetches the full contributor profile so the feed person can be built. On failure the
			// error is only logged, and the entry is returned without an author.
			IContributor modifier = (IContributor)repositoryItemService.fetchItem(event.getModifiedBy(), ItemProfile.createFullProfile(IContributor.ITEM_TYPE).getPropertiesArray());
			IFeedPerson modifierPerson = feedFactory.createPerson(modifier);
			initialEntry.setAuthor(modifierPerson);
		} catch (TeamRepositoryException e) {
			LOGGER.error(Messages.getServerString("WorkItemFeedRenderer.ERROR_RESOLVING_WORKITEM_MODIFIER"), e); //$NON-NLS-1$
		}
		
		// Runs last, after the link and all team.feed elements are in place.
		setActivityStreamExtensions(feedFactory, initialEntry, event, workItem);		
		return initialEntry;
	}

    /**
     * The activity type comes from the event's activityType extension. If the factory returns
     * null, nothing is added. Otherwise the type id, the title and the target summary are set as
     * HTML text, and title and preview are computed from the work item and the event's target
     * extension.
     */
    public void setActivityStreamExtensions(IFeedFactory feedFactory, IFeedEntry initialEntry, IChangeEvent event, IWorkItem workItem) {
        String typeId = event.getStringExtension("activityType"); //$NON-NLS-1$
        IActivityType activityType = ActivityTypeFactory.createActivityType(typeId, initialEntry, (IWorkItemServer)getService(IWorkItemServer.class));
        if(activityType != null){
            String target = event.getStringExtension("target"); //$NON-NLS-1$
            String title = activityType.getTitle(workItem,target);
            initialEntry.setActivityType(feedFactory.createText(typeId, IFeedText.Type.HTML));
        	initialEntry.setActivityStreamTitle(feedFactory.createText(title, IFeedText.Type.HTML));
            String elementName = String.format("%s:%s", "syndication", "targetUrl"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            initialEntry.addTextElement(elementName, feedFactory.createText("feature not implemented yet",IFeedText.Type.HTML));
            elementName = String.format("%s:%s", "syndication", "targetSummary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            initialEntry.addTextElement(elementName, feedFactory.createText(activityType.getPreview(workItem, target ),IFeedText.Type.HTML));
        }
    }

    /**
     * Resolves the full hierarchical name of the work item's category through the work item
     * server. TeamRepositoryException propagates to the caller's catch blocks.
     */
    private String createCategoryString(IWorkItem workItem) throws TeamRepositoryException {
		ICategoryHandle categoryHandle = workItem.getCategory();
		IWorkItemServer workItemServer = ((IWorkItemServer)getService(IWorkItemServer.class));
		String categoryString = workItemServer.resolveHierarchicalName(categoryHandle, null);
		return categoryString;
	}

    /**
     * Uses the state already carried by the handle when present. Otherwise it fetches the full
     * work item profile, and fetch exceptions propagate to renderFeedEntry's catch blocks.
     */
    private IWorkItem resolveWorkItem(IChangeEvent event) throws TeamRepositoryException{
		IRepositoryItemService reposervice = (IRepositoryItemService)getService(IRepositoryItemService.class);
    	IWorkItemHandle wihandle = (IWorkItemHandle)event.getItem();
    	
    	IWorkItem workitem = null;
    	
    	if (wihandle.hasFullState()) {
    		workitem = (IWorkItem) wihandle.getFullState();
    	} else {
    		workitem = (WorkItem) reposervice.fetchItem(wihandle, IWorkItem.FULL_PROFILE.getPropertiesArray());
    	}
    	return workitem;
    }
    
	/**
	 * Builds the absolute URI of the work item's named location under the public repository URI.
	 */
	private static URI generateAuditableURI(String publicRepositoryURI, IWorkItem workitem) 
	throws URISyntaxException, IllegalStateException, TeamRepositoryException 
	{
		Location location = Location.namedLocation(workitem, publicRepositoryURI);
	    return location.toAbsoluteUri();
	}

}
