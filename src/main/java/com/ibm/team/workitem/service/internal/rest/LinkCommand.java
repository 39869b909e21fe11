/*
 * Turns a parsed link request into a command object whose modify method later edits a work item's
 * references or subscriptions. The static create entry point sends the subscriber link type to the
 * subscriber commands and every other link type through endpoint lookup, target resolution,
 * validation and construction of an add or remove command. A target comes from a JSON item, from
 * an itemId plus the endpoint's referenced item type, or from a URI for non-item endpoints. For
 * time sheet entries the JSON item is built or updated into a working copy and added to the
 * caller's dependentItems set. A null result means no command was built.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestPackage;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each subclass applies exactly one change in modify, and the factory methods are static, so an
 * instance carries only its own target.
 */
public abstract class LinkCommand {
    /**
     * Private, so only the classes nested in this body can extend LinkCommand.
     */
    private LinkCommand() {
    }
    

    /**
     * Fluent holder for the request values; create and its helpers read these private fields
     * directly, so a setter that is never called leaves its field null, or false for isSource.
     */
    public static class LinkCommandParams {
    	private String linkTypeId;
    	private Command command;
    	private boolean isSource;
    	private String comment;
    	private JSONObject item;
    	private String itemId;
    	private String uri;
    	public LinkCommandParams linkTypeId(String linkTypedId) {
    		this.linkTypeId = linkTypedId;
    		return this;
    	}
    	public LinkCommandParams command(Command command) {
    		this.command = command;
    		return this;
    	}
    	public LinkCommandParams isSource(boolean isSource) {
    		this.isSource = isSource;
    		return this;
    	}
    	public LinkCommandParams comment(String comment) {
    		// Null is stored as an empty string, so a comment set through this method is never
    		// null; a comment that is never set stays null.
    		this.comment = (comment != null ? comment : "");
    		return this;
    	}
    	public LinkCommandParams item(JSONObject item) {
    		this.item = item;
    		return this;
    	}
    	public LinkCommandParams itemId(String itemId) {
    		this.itemId = itemId;
    		return this;
    	}
    	public LinkCommandParams uri(String uri) {
    		this.uri = uri;
    		return this;
    	}
    }
    
    public enum Command {
    	addLink,
    	removeLink,
    	updateLink
    }
    public static final String 
    	PARAM_COMMENT = "comment",
    	PARAM_URI = "uri",
    	PARAM_ITEM_ID = "itemId",
    	PARAM_ITEM = "item",
    	PARAM_END = "end",
    	PARAM_TYPE = "type",
    	PARAM_CMD = "cmd",
    	ADD_LINK = "addLink",
    	REMOVE_LINK = "removeLink",
    	SUBSCRIBER_TYPE = "subscriber",
    	ENDPOINT_SOURCE = "source";
    
    /**
     * The subscriber type is checked first, so it never reaches the link type registry lookup,
     * which throws for any id it does not know.
     */
    public static LinkCommand create(
    		LinkCommandParams params,
    		IWorkItemReferences references,
    		IAuditableCommon auditableCommon,
    		IReferenceFactory referenceFactory,
    		Set<IAuditable> dependentItems,
    		IProjectAreaHandle projectArea) throws TeamRepositoryException {
       if (SUBSCRIBER_TYPE.equals(params.linkTypeId)) {
            return createSubscriberCommand(params);
        }
        else {
            return createLinkCommand(params, references, projectArea, dependentItems, auditableCommon);
        }
    }
    
    /**
     * Builds a contributor handle from itemId. Returns null when itemId is missing or the command
     * is updateLink, because only add and remove have subscriber commands.
     */
    private static LinkCommand createSubscriberCommand(LinkCommandParams params) {
        // Subscriber links
        if (params.itemId != null) {
           IContributorHandle subscriber = (IContributorHandle)RestUtils.createItemHandle(IContributor.ITEM_TYPE, params.itemId);
           
           switch(params.command) {
               case addLink:
                   return new AddSubscriberCommand(subscriber);
                   
               case removeLink:
                   return new RemoveSubscriberCommand(subscriber);

               default:
                   return null;
           }
        }
        else {
            return null;
        }
    }

    private static LinkCommand createLinkCommand(
    	    LinkCommandParams params,
    		IWorkItemReferences references,
    		IProjectAreaHandle projectArea, 
    		Set<IAuditable> dependentItems,
    		IAuditableCommon auditableCommon) throws TeamRepositoryException {

    		// Throws for an unknown link type id, so every later step can rely on a non-null
    		// descriptor.
    		IEndPointDescriptor descriptor = getEndPointDescriptor(params.linkTypeId, params.isSource);
    		
    		// May return null when neither a resolvable item nor a usable itemId is given; the
    		// validation below decides whether that is an error. It also adds any item built from
    		// the JSON to dependentItems.
    		IItemHandle handle = getItemHandleFromParams(params, descriptor, projectArea, dependentItems, auditableCommon);
    		     		    
    		URI uri = null;
    		if (params.uri != null) {
    			try {
    				uri = new URI(params.uri);
    			} catch (URISyntaxException e) {
    			    // A malformed URI is fatal only for URI endpoints; for item endpoints the
    			    // error is dropped and uri stays null, because the handle names the target.
    			    if (!descriptor.isItemReference()) {
    			        throw new TeamRepositoryException(Messages.getClientString("LinkCommand.ERROR_ILLEGAL_URI"),  //$NON-NLS-1$
    					    e);
    			    }
    			}
        		}
    		
    		LinkCommand result = null;
    		switch(params.command) {
    		
    		case addLink:
    			// Throws unless an item endpoint has a handle and a URI endpoint has a parsed URI,
    			// so neither branch below sees a null target.
    			validateAddLinkCommand(params, descriptor, handle, uri);
    			result = descriptor.isItemReference() ? 
    			        new AddLinkCommand(descriptor, createReference(handle, auditableCommon, params.comment)) : 
    			            new AddLinkCommand(descriptor, IReferenceFactory.INSTANCE.createReferenceFromURI(uri, params.comment));
    			break;
    		case removeLink: {
    			validateRemoveLinkCommand(params, descriptor, handle, uri);
    			// Removal is attempted only for user-deletable links, CALM links or time sheet
    			// entry links, and only when some target was given; otherwise result stays null.
    			if ((handle != null || uri != null) && (WorkItemLinkTypes.isUserDeletable(descriptor) || WorkItemLinkTypes.isCalmLink(descriptor) 
    					|| "com.ibm.team.workitem.linktype.timeSheetEntry".equals(descriptor.getLinkType().getLinkTypeId()))) { //$NON-NLS-1$
    				// Null when the work item holds no matching reference, in which case no
    				// command is returned.
    				IReference referenceToRemove = findReferenceToRemove(references, descriptor, handle, params.itemId, uri);
    				if (referenceToRemove != null) {
    					result = new RemoveLinkCommand(descriptor, referenceToRemove);
    				}
    			}
    		}
    		// updateLink builds nothing here, so it returns null like an unmatched remove.
    		default:
    		}
    		return result;
    	   
    	}
    /**
     * The JSON item wins over itemId: a resolved item is added to dependentItems and returned as
     * the handle itself. When getAuditable yields null, which it does for every endpoint except
     * time sheet entries, itemId is turned into a handle of the endpoint's referenced item type.
     * Returns null when neither source applies.
     */
    public static IItemHandle getItemHandleFromParams(LinkCommandParams params, 
    		IEndPointDescriptor descriptor, IProjectAreaHandle projectArea, Set<IAuditable> dependentItems,
            final IAuditableCommon auditableCommon) throws TeamRepositoryException {
		if (params.item != null) {
			IAuditable targetItem = getAuditable(projectArea, params.item, auditableCommon, descriptor);
			if (targetItem != null) {
				dependentItems.add(targetItem);
				return targetItem;
			}
		}
		if (params.itemId != null && descriptor.getReferencedItemType() != null) {
			return RestUtils.createItemHandle(descriptor.getReferencedItemType(), params.itemId);
		}
		return null;
    }
    
    /**
     * Item references match when their item id equals the handle's or the raw itemId string. URI
     * references match by exact string equality with the requested URI after the configuration
     * parameter is stripped. The first match in list order wins.
     */
    private static IReference findReferenceToRemove(IWorkItemReferences references, IEndPointDescriptor descriptor,
    		IItemHandle handle, String itemId, URI uri) {
    	List<IReference> existingReference = references.getReferences(descriptor);
    	String uriBaseOrNull = null;
    	// With uri null, uriBaseOrNull stays null and no URI reference can match, since
    	// String.equals(null) is false.
    	if (uri != null) {
    		uriBaseOrNull = ConfigurationManagementUtil.removeConfigurationURIParameter(uri.toString());
    	}
    	for (IReference existing : existingReference) {
    		if (existing.isItemReference()) {
    			IItemHandle target = ((IItemReference)existing).getReferencedItem();
    			if ((handle != null && target.sameItemId(handle))
    				|| (itemId != null && target.getItemId().getUuidValue().equals(itemId))) {
    				return existing;
    			}
    		} else {
    			IURIReference existingUriRef = (IURIReference) existing;
    			if (existingUriRef.getURI().toString().equals(uriBaseOrNull)) {
    					return existing;
    			}
    		}
    	}
    	return null;
    }

	/**
	 * The error message gets the link type id, the value that was supplied instead, and the name
	 * of the parameter that was expected.
	 */
	private static void validateAddLinkCommand(LinkCommandParams params,
			IEndPointDescriptor descriptor, IItemHandle handle, URI uri)
			throws TeamRepositoryException {
		if (descriptor.isItemReference()) {
			if (handle == null) {
				throw new TeamRepositoryException(
						NLS.bind(Messages
								.getClientString("LinkCommand.ERROR_ILLEGAL_VALUE"), //$NON-NLS-1$
								params.linkTypeId, new Object[] { params.uri, PARAM_ITEM_ID }));
			}
			
		} else {
			if (uri == null) {
				throw new TeamRepositoryException(
						NLS.bind(Messages
								.getClientString("LinkCommand.ERROR_ILLEGAL_VALUE"), //$NON-NLS-1$
								params.linkTypeId, new Object[] { params.itemId, PARAM_URI }));
			}
		}
	}

	/**
	 * Only item endpoints are checked; a URI endpoint without a URI passes here and ends as a null
	 * command in createLinkCommand.
	 */
	private static void validateRemoveLinkCommand(LinkCommandParams params,
			IEndPointDescriptor descriptor, IItemHandle handle, URI uri)
			throws TeamRepositoryException {
		if (descriptor.isItemReference()) {
			if (handle == null) {
				throw new TeamRepositoryException(
						NLS.bind(Messages
								.getClientString("LinkCommand.ERROR_ILLEGAL_VALUE"), //$NON-NLS-1$
								params.linkTypeId, new Object[] { params.uri, PARAM_ITEM_ID }));
			}
		}
	}
    
    /**
     * Builds or updates a time sheet entry from the JSON item and returns null for every other
     * referenced item type. A missing or empty itemId creates a new entry in the project area.
     * Otherwise the stored entry is resolved with the full profile and its working copy is edited,
     * so the stored entry is not changed here.
     */
    private static IAuditable getAuditable(IProjectAreaHandle projectArea, JSONObject item,
    		IAuditableCommon auditableCommon, IEndPointDescriptor descriptor) throws TeamRepositoryException {
    
    	if (ITimeSheetEntry.ITEM_TYPE == descriptor.getReferencedItemType()) {
    		IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
    		String itemId = RestUtils.getString(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_ItemId().getName());
    		ITimeSheetEntry timeSheetEntry;
    		if (itemId == null || itemId.length() == 0) {
    			timeSheetEntry = workItemCommon.createTimeSheetEntry(projectArea);
    		} else {
    			IAuditableHandle handle= auditableCommon.createAuditableHandle(ITimeSheetEntry.ITEM_TYPE, UUID.valueOf(itemId), null);
    			timeSheetEntry = (ITimeSheetEntry) auditableCommon.resolveAuditable(handle, ITimeSheetEntry.FULL_PROFILE, null);
    			timeSheetEntry = (ITimeSheetEntry) timeSheetEntry.getWorkingCopy();
    		}
    		
    		//now it's time to apply the changes
    		String timeCode = RestUtils.getString(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_TimeCode().getName());
    		String timeCodeId = RestUtils.getString(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_TimeCodeId().getName());
    		
    		// verify the time code

    		if (timeCodeId == null) {
    			// When only the label is given, the id is looked up by label among the project
    			// area's time codes; with neither given the request is rejected.
    			if (timeCode == null) {
    				throw new TeamRepositoryException(Messages.getString("LinkCommand.ILLEGAL_TIME_CODE")); //$NON-NLS-1$
    			}
    			List<IWorkItemCommon.ITimeCode> timeCodes = workItemCommon.getTimeCodes(projectArea);
    			for (IWorkItemCommon.ITimeCode workingTimeCode : timeCodes) {
    				if (timeCode.equals(workingTimeCode.getTimeCodeLabel())) {
    					timeCodeId = workingTimeCode.getTimeCodeId();
    					break;
    				}
    			}
    		}
    		// Also reached when a label matched no time code.
    		if (timeCodeId == null) {
    			throw new TeamRepositoryException(Messages.getString("LinkCommand.ILLEGAL_TIME_CODE")); //$NON-NLS-1$
    		}
    		// When only the id is given, the label is filled in from the matching time code; if
    		// none matches, the label stays null and is set as null.
    		if (timeCode == null) {
    			List<IWorkItemCommon.ITimeCode> timeCodes = workItemCommon.getTimeCodes(projectArea);
    			for (IWorkItemCommon.ITimeCode workingTimeCode : timeCodes) {
    				if (timeCodeId.equals(workingTimeCode.getTimeCodeId())) {
    					timeCode = workingTimeCode.getTimeCodeLabel();
    					break;
    				}
    			}
    		}
    		timeSheetEntry.setTimeCode(timeCode);
    		timeSheetEntry.setTimeCodeId(timeCodeId);
    		
    		// start date
    		try {
    			// A date that fails to parse is wrapped, so callers handle a single exception
    			// type.
    			Timestamp startDate = RestUtils.getTimestamp(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_StartDate().getName());
    			timeSheetEntry.setStartDate(startDate);
    		} catch (ParseException e) {
    			throw new TeamRepositoryException(e);
    		}
    		// time spent
    		Long timeSpent = RestUtils.getLong(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_TimeSpent().getName());
    		// Time spent is required and is passed to Duration unchanged.
    		if (timeSpent == null) {
    			throw new TeamRepositoryException(Messages.getString("LinkCommand.ILLEGAL_DURATION")); //$NON-NLS-1$
    		}
    	    timeSheetEntry.setTimeSpent(new Duration(timeSpent));
    		
    		// work type
    		String workType = RestUtils.getString(item, RestPackage.eINSTANCE.getTimeSheetEntryDTO_WorkType().getName());
    		// Work type must be non-empty and is stored as a literal identifier.
    		if (workType == null || workType.length() == 0) {
    			throw new TeamRepositoryException(Messages.getString("LinkCommand.ILLEGAL_WORK_TYPE")); //$NON-NLS-1$
    		}
    		timeSheetEntry.setWorkType(Identifier.create(ILiteral.class, workType));
    		
    		return timeSheetEntry;
    	}
    	return null;
    }
   
    /**
     * Attachments and work items are resolved with the small profile so that WorkItemLinkTypes
     * builds the reference from the item itself; on those paths the comment argument is not used.
     * A work item that cannot be found falls back to a plain item reference whose comment is cut
     * to the maximum reference comment length. Any other handle gets a plain reference with the
     * comment unshortened.
     */
    public static IReference createReference(
    		IItemHandle handle, IAuditableCommon auditableCommon, String comment) throws TeamRepositoryException {
    	
			if (handle instanceof IAttachmentHandle) {
				IAttachmentHandle attachmentHandle = (IAttachmentHandle)handle;
				IAttachment attachment = (IAttachment) auditableCommon.resolveAuditable(attachmentHandle, IAttachment.SMALL_PROFILE, null);
				return WorkItemLinkTypes.createAttachmentReference(attachment);
			} else if (handle instanceof IWorkItemHandle) {
				try {
					IWorkItemHandle wiHandle = (IWorkItemHandle)handle;
					IWorkItem workItem = (IWorkItem) auditableCommon.resolveAuditable(wiHandle, IWorkItem.SMALL_PROFILE, null);
					return WorkItemLinkTypes.createWorkItemReference(workItem);
				}
				catch (ItemNotFoundException e) {
					comment = Utils.shorten(comment, WorkItemLinkTypes.getMaxReferenceCommentLength());
					return IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
				}
				
			}
			return IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
		}

	/**
	 * isSource picks the source endpoint of the link type, otherwise the target endpoint.
	 */
	public static IEndPointDescriptor getEndPointDescriptor(
			String linkTypeId, boolean isSource) throws TeamRepositoryException {
			ILinkType type = LinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
			if (type == null) {
				String error = NLS.bind("Unknown link type: {0}", linkTypeId);
				throw new TeamRepositoryException(error);
			}
			return isSource ? type.getSourceEndPointDescriptor() : type.getTargetEndPointDescriptor();
		}

	/**
	 * AddLinkCommand and RemoveLinkCommand change existingReferences; the subscriber commands
	 * change the subscriptions of workingCopy.
	 */
	public abstract void modify(IWorkItem workingCopy, IWorkItemReferences existingReferences);
	
	/**
	 * Holds the endpoint and reference fixed at construction for the add and remove commands.
	 */
	private static abstract class BaseLinkCommand extends LinkCommand {

		private final IEndPointDescriptor fEndPointDescriptor;
		private final IReference fReference;

		public BaseLinkCommand(IEndPointDescriptor endPointDescriptor, IReference reference) {
			fEndPointDescriptor = endPointDescriptor;
			fReference = reference;
		}

		protected IEndPointDescriptor getEndPointDescriptor() {
			return fEndPointDescriptor;
		}
		protected IReference getReference() {
			return fReference;
		}
	}
	public static class AddLinkCommand extends BaseLinkCommand {

		public AddLinkCommand(IEndPointDescriptor endPointDescriptor, IReference reference) {
			super(endPointDescriptor, reference);
		}

		@Override
		public void modify(IWorkItem workingCopy, IWorkItemReferences existingReferences) {
			IReference link = getReference();
			// On a multi-valued endpoint the reference is added only if no equal one exists; a
			// single-valued endpoint is overwritten by set, replacing its current value.
			if (getEndPointDescriptor().isMultiValued()) {
				List<IReference> references = collectExistingReferences(existingReferences);
				if (!contains(references, link)) {
					existingReferences.add(getEndPointDescriptor(), link);
				}
			}	
			else {
				existingReferences.set(getEndPointDescriptor(), link);
			}
		}
		
		private List<IReference> collectExistingReferences(IWorkItemReferences existingReferences) {
			IEndPointDescriptor endPointDescriptor = getEndPointDescriptor();
			List<IReference> references = new ArrayList<IReference>();
			// For a symmetric link type a link can be stored under either end, so references from
			// both the source and target ends are gathered for the duplicate check.
			if (!WorkItemLinkTypes.isSymmetric(endPointDescriptor)) {
				references.addAll(existingReferences.getReferences(endPointDescriptor));
			}
			else {
			    ILinkType linkType = endPointDescriptor.getLinkType();
				references.addAll(existingReferences.getReferences(linkType.getSourceEndPointDescriptor()));
				references.addAll(existingReferences.getReferences(linkType.getTargetEndPointDescriptor()));
			}
			return references;
		}

		private IReference findExistingReference(List<IReference> existingReferences, IReference link) {
			for (IReference existing : existingReferences) {
				// Comments are left out of the comparison, so re-adding the same target with a new
				// comment counts as a duplicate and the old comment stays.
				if (existing.sameDetailsExcludingCommentAs(link)) {
					return existing;
				}
			}
			return null;
		}

		private boolean contains(List<IReference> existingReferences, IReference link) {
			IReference existing = findExistingReference(existingReferences, link);
			if (existing != null) {
				return true;
			}
			return false;
		}
	}

	public static class RemoveLinkCommand extends BaseLinkCommand {

		public RemoveLinkCommand(IEndPointDescriptor endPointDescriptor, IReference reference) {
			super(endPointDescriptor, reference);
		}

		@Override
		public void modify(IWorkItem workingCopy, IWorkItemReferences existingReferences) {
			// Removes the reference object that createLinkCommand found in the current reference
			// set.
			existingReferences.remove(getReference());
		}
	}
	
	public static class AddSubscriberCommand extends LinkCommand {
	    private final IContributorHandle fSubscriber;
	    
	    public AddSubscriberCommand(IContributorHandle subscriber) {
	        fSubscriber = subscriber;
        }
	    
        @Override
        public void modify(IWorkItem workingCopy, IWorkItemReferences existingReferences) {
            ISubscriptions subscriptions = workingCopy.getSubscriptions();
            // The contains check makes adding a subscriber who is already subscribed a no-op.
            if (!subscriptions.contains(fSubscriber)) {
                subscriptions.add(fSubscriber);
            }
        }
	}
	
    public static class RemoveSubscriberCommand extends LinkCommand {
        private final IContributorHandle fSubscriber;
        
        public RemoveSubscriberCommand(IContributorHandle subscriber) {
            fSubscriber = subscriber;
        }
        
        @Override
        public void modify(IWorkItem workingCopy, IWorkItemReferences existingReferences) {
            ISubscriptions subscriptions = workingCopy.getSubscriptions();
            // The contains check makes removing a subscriber who is not subscribed a no-op.
            if (subscriptions.contains(fSubscriber)) {
                subscriptions.remove(fSubscriber);
            }
        }
    };
}
