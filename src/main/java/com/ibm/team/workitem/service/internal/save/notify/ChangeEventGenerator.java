package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IWorkItemProcessChangeEventService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.SaveOperationParameter;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.linkdetection.AtUserLinkDetector;
import com.ibm.team.workitem.common.internal.linkdetection.SimpleWorkItemLinkDetectorContextProvider;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IStatus;

/**
 * Utility class for creating change events. Change events are generated based on differences
 * between two states, the old state (if existent) and the new state.
 * 
 */
public class ChangeEventGenerator {
	/**
	 * Summaries and names in event titles are shortened to this many characters.
	 */
	private static final int MAX_SUMMARY_LENGTH = 100;
	
	/**
	 * maximum length of a change event description; longer descriptions are truncated to this value
	 */
	private final static int LONG_STRING_LENGTH = 32768;

	private static FoundationLog fgLogger = FoundationLog.getLog(ChangeEventGenerator.class);
	
	private static LinkDetector fgAtUserLinkDetector;
	private static LinkDetector fgLinkDetector;
	
	static {
		fgLinkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
		
		// A second detector that keeps only AtUserLinkDetector instances, so mention scanning
		// matches nothing but @user links.
		fgAtUserLinkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
		// Removes detectors while iterating the list it returned; this relies on
		// getTextLinkDetectors returning a copy of the detector list.
		List<TextLinkDetector> detectors = fgAtUserLinkDetector.getTextLinkDetectors();
		for(TextLinkDetector current : detectors) {
			if( ! (current instanceof AtUserLinkDetector)) {
				fgAtUserLinkDetector.removeTextLinkDetector(current);
			}
		}
	}
	
	/**
	 * Generates a change event for a workitem deletion.
	 * 
	 * @param deletedWorkItem the workitem about to be deleted.
	 * @param changeService the underlying change service.
	 * @param workItemRepositoryService the workitem repository service used for extension methods 
	 * @param timeService the time service used to compute the time for the change events.
	 */
	public static void generateChangeEventForWorkItemDelete(IWorkItem deletedWorkItem, IChangeEventService changeService, 
			IWorkItemRepositoryService workItemRepositoryService, ITimeService timeService) {
		// The event is created with no item. The deleted item's named location is stored as a
		// relative URI, because the item itself will no longer resolve.
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(null);
		event.setContextId(deletedWorkItem.getContextId());
		event.setCategory("com.ibm.team.feeds.workItemDelete"); //$NON-NLS-1$
		// Passes null as the repository root, so the location is built relative to the repository.
		event.setStringExtension("deleted_workitem_rel_named_loc", Location.namedLocation(deletedWorkItem, null).toRelativeUri().toString()); //$NON-NLS-1$
		
		try {
			workItemRepositoryService.setChangeEventModifiedTime(event, timeService.getCurrentTimestamp());
			changeService.save(event);
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_SAVING_CHANGE_EVENT"), e);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Generates the change events for all workitems, deliverables and categories saved in this
	 * operation. Links created or deleted on other workitems by this operation are added to the
	 * events of those workitems; workitems not saved in this operation get events of their own.
	 *  
	 * @param saveOperationParameter the parameter of the entire save operation, including references
	 * that need to be stored in other workitems, too.
	 * @param accessService the server of the services.
	 */
	public static void generateChangeEvents(ISaveOperationParameter saveOperationParameter, IAuditableServer accessService,
			IWorkItemRepositoryService workItemRepositoryService, ITimeService timeService) {
		// Maps the item id of each work item that a saved work item links to onto the links made
		// from the other side; used to show the link on both ends.
		Map<UUID, Set<ILink>> additionallyCreated = new HashMap<UUID, Set<ILink>>();
		Map<UUID, Set<ILink>> additionallyDeleted = new HashMap<UUID, Set<ILink>>();
		
		for(ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {
			if(saveParameter.getNewState() instanceof IWorkItem) {
				WorkItemReferences references = (WorkItemReferences) saveParameter.getNewReferences();
				add(additionallyCreated, references.getCreatedReferences());
				add(additionallyDeleted, references.getDeletedReferences());
			}
		}

		Timestamp modified;
		try {
			modified = timeService.getCurrentTimestamp();
		} catch (TeamRepositoryException e) {
			// If the time service fails, the local clock is used so that events can still be
			// generated.
			modified = new Timestamp(System.currentTimeMillis());
		}
		
		for(ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {
			if(saveParameter.getNewState() instanceof IWorkItem) {
				UUID itemId = saveParameter.getNewState().getItemId();
				WorkItemReferences references = (WorkItemReferences) saveParameter.getNewReferences();
				
				// Each remove takes the entry for a work item saved in this operation, so the
				// loops below build separate events only for work items outside the save.
				Collection<ILink> updatedCreated = getUpdated(references.getCreatedLinks(), additionallyCreated.remove(itemId));
				Collection<ILink> updatedDeleted = getUpdated(references.getDeletedLinks(), additionallyDeleted.remove(itemId));
				
				// References are rebuilt only when another saved work item added a link not
				// already known here; otherwise the original references object is kept.
				if(updatedCreated != null || updatedDeleted != null) {
					if(updatedCreated == null) {
						updatedCreated = references.getCreatedLinks();
					}
					if(updatedDeleted == null) {
						updatedDeleted = references.getDeletedLinks();
					}
					
					references = new WorkItemReferences((IWorkItem) saveParameter.getNewState(), references.getOriginalLinks(), updatedCreated, updatedDeleted);
				}

				// Overwritten on each saved item, so the separate events below take the modified
				// time of the last saved auditable, or the server time if none was saved.
				modified = ((Auditable)saveParameter.getNewState()).getModified();
				generateChangeEvent(saveParameter, references, modified, accessService, workItemRepositoryService);
			} else if(saveParameter.getNewState() instanceof IDeliverable) {
				modified = ((Auditable)saveParameter.getNewState()).getModified();
				generateChangeEvent(saveParameter, null, modified, accessService, workItemRepositoryService);
			} else if(saveParameter.getNewState() instanceof Category) {
				modified = ((Auditable)saveParameter.getNewState()).getModified();
				generateChangeEvent(saveParameter, null, modified, accessService, workItemRepositoryService);
			}
		}
		// Copies the key set before iterating because the loop removes entries from the map. Work
		// items that had only deletions are picked up by the second loop.
		for(UUID itemId : new ArrayList<UUID>(additionallyCreated.keySet())) {
			Set<ILink> created = additionallyCreated.remove(itemId);
			Set<ILink> deleted = additionallyDeleted.remove(itemId);
			generateChangeEvent(accessService, itemId, created, deleted, modified, saveOperationParameter.getUserTimeZone(), saveOperationParameter.isImport(), workItemRepositoryService);
		}
		for(UUID itemId : new ArrayList<UUID>(additionallyDeleted.keySet())) {
			Set<ILink> deleted = additionallyDeleted.remove(itemId);
			generateChangeEvent(accessService, itemId, Collections.<ILink> emptySet(), deleted, modified, saveOperationParameter.getUserTimeZone(), saveOperationParameter.isImport(), workItemRepositoryService);
		}
	}
	
	private static void generateChangeEvent(IAuditableServer accessService, UUID itemId, Set<ILink> created, Set<ILink> deleted, Timestamp modified, TimeZone userTimeZone, boolean administrative, IWorkItemRepositoryService workItemRepositoryService) {
		if(created == null) {
			created = Collections.<ILink> emptySet();
		}
		if(deleted == null) {
			deleted = Collections.<ILink> emptySet();
		}
		
		try {
			ISaveParameter saveParameter = createTemporarySaveParameter(accessService, itemId, created, deleted, userTimeZone, administrative);
			generateChangeEvent(saveParameter, (WorkItemReferences) saveParameter.getNewReferences(), modified, accessService, workItemRepositoryService);
		} catch (TeamRepositoryException x) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_GENERATING_WORKITEM_CHANGE_EVENT"), x); //$NON-NLS-1$
		}
	}

	private static ISaveParameter createTemporarySaveParameter(IAuditableServer accessService, UUID itemId, 
			Collection<ILink> createdLinks, Collection<ILink> deletedLinks, TimeZone userTimeZone, boolean administrative) throws TeamRepositoryException 
	{
		IWorkItemCommon workItemCommon = (IWorkItemCommon) accessService.getPeer(IWorkItemCommon.class);
		IWorkItem workItem = (IWorkItem) accessService.resolveAuditable(accessService.createAuditableHandle(IWorkItem.ITEM_TYPE, itemId, null), IWorkItem.FULL_PROFILE, null);
		IProcessAreaHandle handle = workItemCommon.findProcessArea(workItem, null);
		IProcessArea area = (IProcessArea) accessService.resolveAuditable(handle, ItemProfile.createFullProfile(handle.getItemType()), null);
		IDevelopmentLine developmentLine = Utils.findDevelopmentLine(accessService, workItem, area, null);
		
		ILinkService linkService = (ILinkService) accessService.getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(workItem);
		// Builds the link state before this save by putting back links that were deleted and
		// dropping links that were created.
		Set<ILink> originalLinks = new ItemHandleAwareHashSet<ILink>(linkServiceLibrary.findLinks(reference).getAllLinksFromHereOn());
		originalLinks.addAll(deletedLinks);
		originalLinks.removeAll(createdLinks);
		
		ISaveOperationParameter saveOperationParameter = new SaveOperationParameter(accessService, userTimeZone, administrative);
		IWorkItemReferences newReferences = new WorkItemReferences(workItem, originalLinks, createdLinks, deletedLinks);
		// Old and new state are the same resolved work item, so attribute comparison shows no
		// change and only the link differences count.
		return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.operation.workItemSave", workItem, newReferences, workItem, null, area, developmentLine, area, developmentLine, Collections.<IWorkItem> emptyList(), null, Collections.<IAttribute> emptySet()); //$NON-NLS-1$
	}
	
	private static Collection<ILink> getUpdated(List<ILink> known, Set<ILink> additional) {
		if(additional != null && !additional.isEmpty()) {
			Set<ILink> set = new ItemHandleAwareHashSet<ILink>(known);
			// addAll returns false when every additional link is already known, and null then
			// tells the caller no rebuild is needed.
			if(set.addAll(additional)) {
				return set;
			}
		}
		return null;
	}
	
	private static void add(Map<UUID, Set<ILink>> map, IReference[] references) {
		for(IReference reference : references) {
			if(reference.isItemReference()) {
				if(((IItemReference) reference).getReferencedItem() instanceof IWorkItemHandle) {
					UUID itemId = ((IItemReference) reference).getReferencedItem().getItemId();
					
					Set<ILink> set = map.get(itemId);
					if(set == null) {
						set = new ItemHandleAwareHashSet<ILink>();
						map.put(itemId, set);
					}
					
					set.add(reference.getLink());
				}
			}
		}
	}


	/**
	 * Generates the change events based on the save details. The change events are saved
	 * using the IChangeEventService service against the specific repository.
	 * 
	 * @param saveDetails the details of the version of the individual workitem.
	 * @param wiReferences the references on the workitem.
	 * @param modified the modified timestamp servering as modified time stamp of the change event.
	 * @param accessService the server of the services.
	 * @param workItemRepositoryService the service used to set the modified time of the change event.
	 */
	private static void generateChangeEvent(ISaveParameter saveDetails, WorkItemReferences wiReferences, Timestamp modified, IAuditableServer accessService, 
			IWorkItemRepositoryService workItemRepositoryService) {
		if (saveDetails == null) {
			throw new NullPointerException("saveDetails"); //$NON-NLS-1$
		}
        if (saveDetails.getNewState() instanceof WorkItem) {
            generateWorkItemChangeEvent(saveDetails, wiReferences, modified, accessService, workItemRepositoryService);
        }
        else if (saveDetails.getNewState() instanceof IDeliverable) {
            generateDeliverableChangeEvent(saveDetails, modified, accessService, workItemRepositoryService);
        }
		else if (saveDetails.getNewState() instanceof Category) {
            generateCategoryChangeEvent(saveDetails, modified, accessService, workItemRepositoryService);
		}
	}
    

    /**
     * Generates the category change event based on the save details. The change event is saved
     * using the IChangeEventService service against the specific repository.
     * 
     * @param saveDetails the details of the version of the individual workitem.
     * @param modified the modified timestamp servering as modified time stamp of the change event.
     * @param accessService the server of the services.
     * @param workItemRepositoryService the service used to set the modified time of the change event.
     */
    private static void generateCategoryChangeEvent(ISaveParameter saveDetails, Timestamp modified, IAuditableServer accessService, 
            IWorkItemRepositoryService workItemRepositoryService) {
		IWorkItemProcessChangeEventService changeService = (IWorkItemProcessChangeEventService) accessService.getService(IWorkItemProcessChangeEventService.class);
		// Fails hard when the service is missing; save errors later on are only logged.
		if (changeService == null) {
			throw new NullPointerException("Could not instantiate IChangeEventService"); //$NON-NLS-1$
		}
		
        ICategory compareState = (ICategory) saveDetails.getOldState();
        ICategory newCategory = (ICategory) saveDetails.getNewState();
		LocalizationContext lc = null;
		try {
			lc = LocalizationContext.createProjectAreaContext(accessService, newCategory.getProjectArea(), null);
		} catch (TeamRepositoryException e) {
			fgLogger.warn(Messages.getServerString("ChangeEventGenerator.CANNOT_DETERMINE_LOCALIZATION_CONTEXT"), e); //$NON-NLS-1$
			lc = LocalizationContext.getDefault();
		}
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(newCategory);
		event.setContextId(newCategory.getContextId());
		event.setCategory("com.ibm.team.workitem.feed.categoryChange"); //$NON-NLS-1$
		IWorkItemServer workItemServer = (IWorkItemServer) accessService.getServerLibrary(IWorkItemServer.class);
		if (workItemServer == null) {
			throw new AssertionFailedException("Could not instantiate IWorkItemServer"); //$NON-NLS-1$
		}
		
		event.setProcessArea(saveDetails.getNewProcessArea());
		event.setTime(modified);
		// Shortens the name before it goes into the localized "new" template.
		String name = com.ibm.team.workitem.common.internal.util.Utils.shorten(newCategory.getName(), MAX_SUMMARY_LENGTH);
		
		if (saveDetails.isCreation()) {
			name = NLS.bind(Messages.getString(lc, "ChangeEventGenerator.NEW_CATEGORY"), //$NON-NLS-1$
								name);
		}
		
		event.setTitle(name);
		
		if (compareState != null) {
			event.setStringExtension("predecessor_state_id", compareState.getStateId().getUuidValue()); //$NON-NLS-1$
		}
		try {
			workItemRepositoryService.setChangeEventModifiedTime(event, modified);
			changeService.save(event);
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_SAVING_CHANGE_EVENT"), e); //$NON-NLS-1$
		}
	}

    
    /**
     * Generates the deliverable change event based on the save details. The change event is saved
     * using the IChangeEventService service against the specific repository.
     * 
     * @param saveDetails the details of the version of the individual workitem.
     * @param modified the modified timestamp servering as modified time stamp of the change event.
     * @param accessService the server of the services.
     * @param workItemRepositoryService the service used to set the modified time of the change event.
     */
    private static void generateDeliverableChangeEvent(ISaveParameter saveDetails, Timestamp modified, IAuditableServer accessService, 
            IWorkItemRepositoryService workItemRepositoryService) {
		IWorkItemProcessChangeEventService changeService = (IWorkItemProcessChangeEventService) accessService.getService(IWorkItemProcessChangeEventService.class);
		if (changeService == null) {
			throw new NullPointerException("Could not instantiate IChangeEventService"); //$NON-NLS-1$
		}
		
        IDeliverable compareState = (IDeliverable) saveDetails.getOldState();
        IDeliverable newDeliverable = (IDeliverable) saveDetails.getNewState();
		LocalizationContext lc = null;
		try {
			lc = LocalizationContext.createProjectAreaContext(accessService, newDeliverable.getProjectArea(), null);
		} catch (TeamRepositoryException e) {
			fgLogger.warn(Messages.getServerString("ChangeEventGenerator.CANNOT_DETERMINE_LOCALIZATION_CONTEXT"), e); //$NON-NLS-1$
			lc = LocalizationContext.getDefault();
		}
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(newDeliverable);
		event.setContextId(newDeliverable.getContextId());
		event.setCategory("com.ibm.team.workitem.feed.deliverableChange"); //$NON-NLS-1$
		IWorkItemServer workItemServer = (IWorkItemServer) accessService.getServerLibrary(IWorkItemServer.class);
		if (workItemServer == null) {
			throw new AssertionFailedException("Could not instantiate IWorkItemServer"); //$NON-NLS-1$
		}
		
		event.setProcessArea(saveDetails.getNewProcessArea());
		event.setTime(modified);
		String name = com.ibm.team.workitem.common.internal.util.Utils.shorten(newDeliverable.getName(), MAX_SUMMARY_LENGTH);
		
		if (saveDetails.isCreation()) {
			name = NLS.bind(Messages.getString(lc, "ChangeEventGenerator.NEW_DELIVERABLE"), //$NON-NLS-1$
								name);
		}
		
		event.setTitle(name);
		
		if (compareState != null) {
			event.setStringExtension("predecessor_state_id", compareState.getStateId().getUuidValue()); //$NON-NLS-1$
		}
		try {
			workItemRepositoryService.setChangeEventModifiedTime(event, modified);
			changeService.save(event);
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_SAVING_CHANGE_EVENT"), e); //$NON-NLS-1$
		}
	}
    

	/**
	 * Generates the workitem change event based on the save details. The change event is saved
	 * using the IChangeEventService service against the specific repository.
	 * 
	 * @param saveDetails the details of the version of the individual workitem.
	 * @param wiReferences the references on the workitem.
	 * @param modified the modified timestamp servering as modified time stamp of the change event.
	 * @param accessService the server of the services.
	 * @param workItemRepositoryService the service used to set the modified time of the change event.
	 */
	private static void generateWorkItemChangeEvent(ISaveParameter saveDetails, WorkItemReferences wiReferences, Timestamp modified, IAuditableServer accessService, 
			IWorkItemRepositoryService workItemRepositoryService) {
		if (saveDetails == null) {
			throw new NullPointerException("saveDetails"); //$NON-NLS-1$
		}
		IChangeEventService changeService = (IChangeEventService) accessService.getService(IChangeEventService.class);
		if (changeService == null) {
			throw new NullPointerException("Could not instantiate IChangeEventService"); //$NON-NLS-1$
		}
		
		IWorkItem compareState = (IWorkItem) saveDetails.getOldState();
		IWorkItem newWorkitem = (IWorkItem) saveDetails.getNewState();
		LocalizationContext lc = null;
		// If this fails, lc stays null, and the Messages.getString calls below are passed null.
		try {
			lc = LocalizationContext.createProjectAreaContext(accessService, newWorkitem.getProjectArea(), null);
		} catch (TeamRepositoryException e) {
			// ignore any exception here ...
		}
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(newWorkitem);

		boolean skipMail = saveDetails.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.skipMail"); //$NON-NLS-1$
		
		event.setStringExtension("skip_mail", Boolean.toString(skipMail)); //$NON-NLS-1$
		
		event.setContextId(newWorkitem.getContextId());
		event.setCategory("com.ibm.team.feeds.workItemChange"); //$NON-NLS-1$
		IWorkItemServer workItemServer = (IWorkItemServer) accessService.getServerLibrary(IWorkItemServer.class);
		if (workItemServer == null) {
			throw new AssertionFailedException("Could not instantiate IWorkItemServer"); //$NON-NLS-1$
		}
		try {
			Identifier<ISeverity> severity = newWorkitem.getSeverity();
			if(severity != null) {
				String severityName = null;
        
				IAttribute severityAttribute = workItemServer.findAttribute(newWorkitem.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, null);
				IEnumeration<ISeverity> enumeration = (IEnumeration<ISeverity>) workItemServer.resolveEnumeration(severityAttribute, null);
				if(enumeration != null) {
					ILiteral literal = enumeration.findEnumerationLiteral(severity);
					if (literal != null) {
						severityName = literal.getName();
					}
				}
				event.setPriority((severityName != null) ? severityName : severity.getStringIdentifier());
			}
		} catch (TeamRepositoryException e1) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_ON_FETCHING_SEVERITY"), e1); //$NON-NLS-1$
		}
		event.setAuthor(newWorkitem.getOwner());
		event.setTime(modified);
		ItemHandleAwareHashSet<IContributorHandle> contributors = new ItemHandleAwareHashSet<IContributorHandle>();
		contributors.add(newWorkitem.getCreator());
		contributors.addAll(Arrays.asList(newWorkitem.getSubscriptions().getContents()));
		// When the owner changes, the previous owner is kept as a contributor so they are still
		// told about the handover, unless the previous owner was the null contributor.
		if (compareState != null && 
			compareState.getOwner() != null && 
			newWorkitem.getOwner() != null && 
			!newWorkitem.getOwner().sameItemId(compareState.getOwner()))
		{
			AttributeType attributeType = AttributeTypes.getAttributeType("contributor"); //$NON-NLS-1$
			try {
				IContributorHandle nullValue = (IContributorHandle) attributeType.getNullValue(accessService, null);
				if (!compareState.getOwner().sameItemId(nullValue)) {
					contributors.add(compareState.getOwner());
				}
			} catch (TeamRepositoryException e) {
				fgLogger.warn(Messages.getServerString("ChangeEventGenerator.ERROR_RETRIEVING_OWNER_PROPERTY_NULL_VALUE"), e); //$NON-NLS-1$
			}
		}
		Collection<?> customItemReferences = ((WorkItem)newWorkitem).getItemExtensions().values(); 
		collectContributors(contributors, customItemReferences);
		Collection<?> extensions = ((WorkItem)newWorkitem).getMultiItemExtensions().values();
		for(Object object : extensions) {
			if(object instanceof Collection<?>) {
				collectContributors(contributors, (Collection<?>) object);
			}
		}
		event.setContributors(contributors.toList());
		
		event.setProcessArea(saveDetails.getNewProcessArea());
		// Shortens the summary before escaping it, so escaped entities are never cut in half.
		String summary = com.ibm.team.workitem.common.internal.util.Utils.shorten(newWorkitem.getHTMLSummary().getPlainText(), MAX_SUMMARY_LENGTH);
		summary = XMLString.createFromPlainText(summary).getXMLText();
		String title;
		if (saveDetails.isCreation()) {
			title = NLS.bind(Messages.getString(lc, "ChangeEventGenerator.NEW_WORKITEM"), //$NON-NLS-1$
								summary, 
								new Object[] { WorkItemTextUtilities.getWorkItemId(newWorkitem) });
		} else {
			title = NLS.bind(Messages.getString(lc, "ChangeEventGenerator.CHANGED_WORKITEM"), //$NON-NLS-1$
					summary, 
					new Object[] { WorkItemTextUtilities.getWorkItemId(newWorkitem) });
		}
		event.setTitle(title);
		
		String modifierName = null;
		String modifier;
		IContributor contributor = fetchContributor(accessService, accessService.getUser());
		if (contributor != null) {
			String contributorUrl = getContributorURL(contributor, accessService);
			String email = contributor.getEmailAddress();
			if (contributorUrl != null) {
				modifierName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
				// Prefers a profile link, then a mailto link, then the plain escaped name;
				// modifierName stays null in that last case and when the contributor is unknown.
				modifier = NLS.bind("<a href=\"{0}\">{1}</a>", contributorUrl, XMLString.createFromPlainText(contributor.getName()).getXMLText()); //$NON-NLS-1$
			} else if (email != null && email.trim().length() > 0) {
				modifierName = XMLString.createFromPlainText(contributor.getName()).getXMLText();
				modifier = NLS.bind("<a href=\"mailto:{0}\">{1}</a>", XMLString.createFromPlainText(email).getXMLText(), XMLString.createFromPlainText(contributor.getName()).getXMLText()); //$NON-NLS-1$
			} else {
				modifier = XMLString.createFromPlainText(contributor.getName()).getXMLText();
			}
		} else {
			modifier = NLS.bind("&lt;{0}&gt;", Messages.getString(lc, "ChangeEventGenerator.UNKNOWN"), new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		boolean foundChange = false;
		// collect all changes, including the links, to determine if *any* changes have been made
		// that are relevant to users.
		StringBuilder allChanges = new StringBuilder();
		try {
			StringBuilder attributeChanges = new StringBuilder();
			ChangePresentation.getInstance().getChangeHTML(lc, attributeChanges, accessService, newWorkitem, compareState, saveDetails.isCreation());
			String as = attributeChanges.toString();
			// Output that is only whitespace does not count as a change.
			if(as.trim().length() > 0) {
			    foundChange = true;
			}
			allChanges.append(as);
		} catch (TeamRepositoryException e1) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_COMPUTING_WORKITEM_CHANGES"), e1); //$NON-NLS-1$
			allChanges.append(Messages.getString(lc, "ChangeEventGenerator.CHANGES_ERROR")); //$NON-NLS-1$
		}
		String repositoryUrl = accessService.getPublicRepositoryURI();
		
		try {
			if(createLinkHTML(allChanges, lc, wiReferences, newWorkitem, accessService, workItemServer, repositoryUrl)) {
				foundChange = true;
			}
		} catch (TeamRepositoryException e) {
			fgLogger.warn(Messages.getServerString("ChangeEventGenerator.ERROR_COMPUTING_WORKITEM_CHANGES"), e); //$NON-NLS-1$
			allChanges.append(Messages.getString(lc, "ChangeEventGenerator.CHANGES_ERROR")); //$NON-NLS-1$
		}

		String description = getValidChangeDescription(saveDetails, lc, modifier, allChanges);
		
		// Create events for new @user mentions in comments, summary and description.
		// A copied workitem is compared against the workitem it was copied from.
		IWorkItem originalWorkItem;
		// A newly created copy is compared with the work item it was copied from, so mentions
		// carried over from the copy do not raise events again.
		if((originalWorkItem = getOriginalWorkItem(compareState, wiReferences, accessService)) != null) {
			generateMessagesAtMeChangeEvents(accessService, changeService, originalWorkItem, newWorkitem, event, modifier, modifierName, lc, workItemRepositoryService, skipMail);
		} else {
			generateMessagesAtMeChangeEvents(accessService, changeService, compareState, newWorkitem, event, modifier, modifierName, lc, workItemRepositoryService, skipMail);
		}
		
		// Only saves an event when there were attribute or link changes; mention events above are
		// saved either way.
		if(foundChange) {
			addReferencesStateExtension(event, wiReferences, accessService);
			event.setDescription(description);

			new ActivityStreamExtension(saveDetails, accessService).apply(event);
			
			if (compareState != null) {
				event.setStringExtension("predecessor_state_id", compareState.getStateId().getUuidValue()); //$NON-NLS-1$
			}
			try {
				workItemRepositoryService.setChangeEventModifiedTime(event, modified);
				changeService.save(event);
			} catch (TeamRepositoryException e) {
				fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_SAVING_CHANGE_EVENT"), e); //$NON-NLS-1$
			}
			// Runs even if saving the change event failed.
			ApprovalEventGenerator.createApprovalChangeEvent(contributor, compareState, newWorkitem, saveDetails.isCreation(), accessService, workItemRepositoryService, skipMail);
		} 
	}

	private static String getValidChangeDescription(ISaveParameter saveDetails, LocalizationContext lc, String modifier, StringBuilder allChanges) {
		// we keep cutting entries if we still exceed the field size
		String description = "";
		// Tries the full change list first, then cuts back to the start of each earlier "<tr>" row
		// so only whole table rows are kept. Example: with rows at offsets 0, 40 and 90 in a
		// 130-char builder, the offsets tried are 130, 90, 40, 0; lastIndexOf returning -1 ends
		// the loop.
		for(int offset = allChanges.length(); offset >= 0; offset = allChanges.lastIndexOf("<tr>", offset - 1)) {
			StringBuilder descriptionBuilder = new StringBuilder();
			if (saveDetails.isCreation()) {
				descriptionBuilder.append(NLS.bind(Messages.getString(lc, "ChangeEventGenerator.CREATED"), modifier, new Object[] { })); //$NON-NLS-1$
			} else {
				descriptionBuilder.append(NLS.bind(Messages.getString(lc, "ChangeEventGenerator.CHANGED"), modifier, new Object[] { })); //$NON-NLS-1$
			}
			if(allChanges.length() > 0) {
				descriptionBuilder.append("<table class=\"changes\">"); //$NON-NLS-1$
				// At offset 0 every row is dropped, and a single placeholder row stands in for the
				// omitted details.
				String truncatedChanges = allChanges.substring(0, offset);
				if(truncatedChanges.length() > 0) {
					descriptionBuilder.append(truncatedChanges);
				} else {
					descriptionBuilder.append("<tr><td>").append(Messages.getString(lc, "ChangeEventGenerator.OMITTING_OVERLONG_DETAILS")).append("</td></tr>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				descriptionBuilder.append("</table>\n"); //$NON-NLS-1$
			}
			description = descriptionBuilder.toString();
			IStatus status = IItemValidator.INSTANCE.validateAttribute(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, description);
			// Only a size violation makes the loop try a shorter cut; any other validation result
			// returns the current description as is.
			if(status instanceof IStringSizeConstraintErrorStatus) {
				continue;
			}
			return description;
		}
		// still too long: truncate to the maximum description length
		return description.substring(0, Math.min(LONG_STRING_LENGTH, description.length()));
	}

	
	private static IWorkItem getOriginalWorkItem(IWorkItem compareState, WorkItemReferences wiReferences, IAuditableServer accessService) {
		// if we compare against a prior workitem state, typically, the 
		// workitem already exists an an ordinary update is made
		// missing states indicate a workitem creation
		if (compareState == null) {
			// in this case a workitem is created and typically is copied 
			// from an existing workitem
			for (IReference ref : wiReferences.getReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM)) {
				if (ref.isItemReference()) {
					IWorkItemHandle originalWorkItemHandle = (IWorkItemHandle)((IItemReference)ref).getReferencedItem();
					IWorkItem originalWorkItem = null;
					try {
						originalWorkItem = (IWorkItem) accessService.resolveAuditable(originalWorkItemHandle, IWorkItem.FULL_PROFILE, null);
						return originalWorkItem;
					} catch (TeamRepositoryException e){
							//fall back in case an exception was thrown
							return null;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Collects the contributors from the custom attributes. These contributors often are 
	 * interested in the workitem.
	 * 
	 * @param contributors the collection of all contributors. The additional contributors
	 * will be added to this collection.
	 * @param customItemReferences the reference of contributors
	 */
	private static void collectContributors(
			Set<IContributorHandle> contributors,
			Collection<?> customItemReferences) {
		for(Object itemHandle : customItemReferences) {
			if(itemHandle instanceof IContributorHandle) {
				contributors.add((IContributorHandle) itemHandle);
			}
		}
	}
	
	/**
	 * Generate change events for users newly mentioned in a work item's added comments, its summary
	 * or its description, compared to the previous version of the work item.
	 *  
	 * @param compareState - oldWorkItem
	 */
	private static void generateMessagesAtMeChangeEvents(IAuditableServer accessService, IChangeEventService changeService, IWorkItem compareState,
			IWorkItem newWorkitem, IChangeEvent event, String modifier, String modifierName,  LocalizationContext lc, IWorkItemRepositoryService workItemRepositoryService, boolean skipMail) {
		
		int oldCommentCount = 0;
		int newCommentCount = newWorkitem.getComments().getContents().length;
		
		if(compareState != null) {
			oldCommentCount = compareState.getComments().getContents().length;
		}
		
		if(newCommentCount > oldCommentCount) {
			Comment[] newComments = (Comment[]) newWorkitem.getComments().getContents();
			// Treats comments past the old count as new; this assumes comments are only ever
			// appended, never removed or reordered.
			for(int i=oldCommentCount; i<newCommentCount; i++) {
				
				XMLString changeText = newComments[i].getHTMLContent();
				
				// Find all new user links in the comment
				List<URI> newUris = extractContributorUrisOutOfText(null, changeText, newWorkitem.getProjectArea(), accessService.getPublicRepositoryURI());
				List<IContributorHandle> mentionedUsers = resolveUrisToContributors(accessService, newUris);
				if(mentionedUsers.size() > 0) {
					URI commentURI = ItemURI.createWorkItemCommentURI(accessService, newWorkitem, i);
					// The comment index is zero-based in the URI but one-based in the displayed
					// text.
					String whereTheContributorIsMentioned = NLS.bind(Messages.getString(lc, "ChangeEventGenerator.MENTIONED_IN_COMMENT"), commentURI, i+1); //$NON-NLS-1$
					saveMessageAtMeEvent(changeService, newWorkitem, event, modifier, mentionedUsers, changeText, whereTheContributorIsMentioned, modifierName, accessService, workItemRepositoryService, skipMail);
				}
			}
		}
		
		// Process any @user links that may have been added to the summary of the work item
		if( compareState == null || !newWorkitem.getHTMLSummary().equals(compareState.getHTMLSummary()) ) {
			List<IContributorHandle> mentionedUsersInSummary = new ArrayList<IContributorHandle>();
			XMLString newSummaryText = newWorkitem.getHTMLSummary();
			
			XMLString oldSummaryText = null;
			if(compareState != null) {
				oldSummaryText = compareState.getHTMLSummary();
			}
			
			List<URI> newSummaryUris = extractContributorUrisOutOfText(oldSummaryText, newSummaryText, newWorkitem.getProjectArea(), accessService.getPublicRepositoryURI());
			mentionedUsersInSummary = resolveUrisToContributors(accessService, newSummaryUris);

			if(mentionedUsersInSummary.size() > 0) {
				saveMessageAtMeEvent(changeService, newWorkitem, event, modifier, mentionedUsersInSummary, newSummaryText, Messages.getString(lc, "ChangeEventGenerator.MENTIONED_IN_SUMMARY"), modifierName, accessService, workItemRepositoryService, skipMail); //$NON-NLS-1$
			}
		}
		
		// Process any @user links that may have been added to the description of the work item
		if( compareState == null || !newWorkitem.getHTMLDescription().equals(compareState.getHTMLDescription()) ) {
			List<IContributorHandle> mentionedUsersInDescription = new ArrayList<IContributorHandle>();
			XMLString newDescriptionText = newWorkitem.getHTMLDescription();
			
			XMLString oldDescriptionText = null;
			if(compareState != null) {
				oldDescriptionText = compareState.getHTMLDescription();
			}
			
			List<URI> newSummaryUris = extractContributorUrisOutOfText(oldDescriptionText, newDescriptionText, newWorkitem.getProjectArea(), accessService.getPublicRepositoryURI());
			mentionedUsersInDescription = resolveUrisToContributors(accessService, newSummaryUris);

			if(mentionedUsersInDescription.size() > 0) {
				saveMessageAtMeEvent(changeService, newWorkitem, event, modifier, mentionedUsersInDescription, newDescriptionText, Messages.getString(lc, "ChangeEventGenerator.MENTIONED_IN_DESCRIPTION"), modifierName, accessService, workItemRepositoryService, skipMail); //$NON-NLS-1$
			}
		}
		
	}

	/**
	 * Returns a list of contributors objects from a list of contributor URIs
	 * 
	 * @param accessService
	 * @param newSummaryUris the contributor URIs
	 * @return the distinct contributors that could be resolved
	 */
	private static List<IContributorHandle> resolveUrisToContributors(IAuditableServer accessService, List<URI> newSummaryUris) {
		Set<IContributorHandle> mentionedUsers = new ItemHandleAwareHashSet<IContributorHandle>();
		ILocationService locService = (ILocationService) accessService.getService(ILocationService.class);
		for(URI uri : newSummaryUris) {
			try {
				Location location = Location.location(uri);
				// Compared by identity to IContributor.ITEM_TYPE, so other item types are skipped
				// without a lookup.
				if(location.getItemType() == IContributor.ITEM_TYPE) {
					IItemHandle itemHandle = locService.resolveItemHandle(location);
					if(itemHandle instanceof IContributorHandle) {
						IContributorHandle contributorHandle = (IContributorHandle) itemHandle;
						if(!mentionedUsers.contains(contributorHandle)) {
							mentionedUsers.add(contributorHandle);
						}
					}
				}
			} catch (ItemNotFoundException e) {
				// Ignore the contributor as they may have been deleted since their link was added
			} catch(TeamRepositoryException e) {
				fgLogger.error(Messages.getServerString("ChangeEventGenerator.UNABLE_TO_RESOLVE_CONTRIBUTOR"), e); //$NON-NLS-1$
			} catch(IllegalArgumentException e) {
				// Ignore the contributor as they may have been deleted since their link was added
				// Also catches the case where the location's item type is flagged as unknown
			}
		}
		return new ArrayList<IContributorHandle>(mentionedUsers);
	}
	
	/**
	 * Adds the URIs of the contributors mentioned in the text to the given list
	 * 
	 * @param linkDetector the detector used to find the mentions
	 * @param projectArea
	 * @param uris the list the URIs are added to
	 * @param text
	 * @param repoUri
	 */
	private static void extractAtUserUris(LinkDetector linkDetector, IProjectAreaHandle projectArea, List<URI> uris, String text, String repoUri) {
        List<DetectedTextLink> newLinksPlainText;
        // The context set here must still apply when match runs, so both calls share one lock on
        // the shared detector.
        synchronized (linkDetector) {
            try {
                // If the repository URI is malformed the context is left unchanged, so the
                // previous caller's context may still apply.
                linkDetector.setContext(new SimpleWorkItemLinkDetectorContextProvider(new URI(repoUri), projectArea));
            } catch (URISyntaxException e) {
                // Ignore
            }
            newLinksPlainText = linkDetector.match(text);
        }
        
        for(DetectedTextLink dtl : newLinksPlainText) {
            if( dtl instanceof AtUserLinkDetector.DetectedAtUserLink ) {
                uris.addAll(dtl.createURIs());
            }
        }
	}
	
	/**
	 * Returns a list of contributor URIs that have been mentioned in the newText, but NOT the oldText
	 * 
	 * @param oldText
	 * @param newText
	 * @param projectArea
	 * @param repoUri
	 * @return the distinct URIs of the newly mentioned contributors
	 */
	private static List<URI> extractContributorUrisOutOfText(
			XMLString oldText, XMLString newText,
			IProjectAreaHandle projectArea, String repoUri) 
	{
		List<URI> newUris = new ArrayList<URI>();
		List<URI> returnUris = new ArrayList<URI>();
		
		extractAtUserUris(fgAtUserLinkDetector, projectArea, newUris, newText.getPlainText(), repoUri);
		
		if(oldText != null) {
			List<URI> oldUris = new ArrayList<URI>();
			// Removes each old mention once per occurrence, so a user mentioned twice in the new
			// text and once in the old text is still reported.
			extractAtUserUris(fgAtUserLinkDetector, projectArea, oldUris, oldText.getPlainText(), repoUri);
			
			for(URI uri : oldUris) {
				int index;
				if( (index = newUris.indexOf(uri)) >= 0) {
					newUris.remove(index);
				}
			}
		}
		
		// Remove any duplicates
		for(URI uri : newUris) {
			if(!returnUris.contains(uri)) {
				returnUris.add(uri);
			}
		}
		
		return returnUris;
	}
	
	private static void saveMessageAtMeEvent(IChangeEventService changeService,
			IWorkItem newWorkitem, IChangeEvent event, String modifier,
			List<IContributorHandle> mentionedUsers,
			XMLString changeText, String whereTheContributorIsMentioned, String modifierName,
			IAuditableServer accessService, IWorkItemRepositoryService workItemRepositoryService, boolean skipMail) {
		
		IChangeEvent messageAtMeEvent = IChangeEvent.FACTORY.newInstance(newWorkitem);
		messageAtMeEvent.setStringExtension("skip_mail", Boolean.toString(skipMail)); //$NON-NLS-1$
		messageAtMeEvent.setContextId(newWorkitem.getContextId());
		messageAtMeEvent.setCategory("com.ibm.team.feeds.messagesAtMe"); //$NON-NLS-1$
		
		ItemHandleAwareHashSet<IContributorHandle>mentionedUsersHashSet = new ItemHandleAwareHashSet<IContributorHandle>(mentionedUsers);

		// If the work item owner is in the mentionedUsersHashSet, set the change event author to be the owner.
		// Otherwise, set the author of the change event to be the null contributor.
		IContributorHandle owner = newWorkitem.getOwner();
		// Sets the owner as author only when the owner is among those mentioned, and otherwise
		// uses the null contributor, so the owner is not credited with a mention that was not
		// theirs.
		if(mentionedUsersHashSet.contains(owner)) {
			messageAtMeEvent.setAuthor(owner);
		} else {
			IAuditableHandle unassignedContributorHandle = accessService.createAuditableHandle(IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
			messageAtMeEvent.setAuthor((IContributorHandle) unassignedContributorHandle);
		}
		
		messageAtMeEvent.setTime(event.getTime());
		messageAtMeEvent.setTitle(event.getTitle());
		messageAtMeEvent.setContributors(mentionedUsers);
		
		messageAtMeEvent.setPriority(event.getPriority());
		messageAtMeEvent.setStringExtension("com.ibm.team.workitem.messagesAtMeEventModifierName", com.ibm.team.workitem.common.internal.util.Utils.shorten(modifierName, getMaxStateExtensionSize())); //$NON-NLS-1$
		
		StringBuilder messageAtMeDesc = new StringBuilder();
		messageAtMeDesc.append(modifier);		
		messageAtMeDesc.append(whereTheContributorIsMentioned);
		messageAtMeDesc.append(DefaultChangePresentation.fixXHTML(Utils.insertLinks(changeText, fgLinkDetector, newWorkitem, accessService.getPublicRepositoryURI())));

		messageAtMeEvent.setDescription(messageAtMeDesc.toString());
		
		try {
			messageAtMeEvent.setStringExtension("activityType", "http://galbenia.net/ns/cm#mention/message"); //$NON-NLS-1$ //$NON-NLS-2$
			// Shortens the plain text to 160 characters for the "target" extension.
			messageAtMeEvent.setStringExtension("target", com.ibm.team.workitem.common.internal.util.Utils.shorten(changeText.getPlainText(), 160)); //$NON-NLS-1$
			changeService.save(messageAtMeEvent);
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_SAVING_CHANGE_EVENT"), e); //$NON-NLS-1$
		}
	}
	
	private static boolean createLinkHTML(StringBuilder desc, LocalizationContext lc, WorkItemReferences wiReferences, IWorkItem workItem, IAuditableServer auditableServer,
				IWorkItemServer workItemServer, String repositoryUrl) throws TeamRepositoryException {
		boolean foundChange = false;
		
		boolean hasOSLCLinkTypeMappings = workItemServer.hasOSLCLinkTypeMappings(workItem.getProjectArea());
		
		List<IEndPointDescriptor> endpointDescriptors = wiReferences.getChangedReferenceTypes(); 
		String projectUUID = workItem.getProjectArea().getItemId().getUuidValue();
		String workitemUUID = workItem.getItemId().getUuidValue();
		for (IEndPointDescriptor descriptor : endpointDescriptors)
		{
			String configurationUri = null;
			if ( hasOSLCLinkTypeMappings) {
				configurationUri = workItemServer.getConfigurationManagementUriByLinkType(projectUUID, workitemUUID, descriptor.getLinkType().getLinkTypeId());
			}
			
			List<IReference> createdReferences = wiReferences.getCreatedReferences(descriptor);
			List<IReference> deletedReferences = wiReferences.getDeletedReferences(descriptor);
			Map<IReference, IReference> renamed = new HashMap<IReference, IReference>();
			// An attachment that shows up in both created and deleted with the same item id counts
			// as renamed, since only its comment (the name) differs.
			if (WorkItemEndPoints.ATTACHMENT.equals(descriptor)) {
				// handle attachments with names
				for (IReference a : createdReferences) {
					for (IReference r : deletedReferences) {
						if (a.isItemReference() &&
								r.isItemReference()) {
							if (((IItemReference) a).getReferencedItem().sameItemId(((IItemReference) r).getReferencedItem())) {
								renamed.put(r, a);
							}
						}
					}
				}
				createdReferences.removeAll(renamed.values());
				deletedReferences.removeAll(renamed.keySet());
				// This comparator is not a consistent ordering when comments are null: it returns
				// -1 for both argument orders.
				Collections.sort(createdReferences, new Comparator<IReference>() {
					public int compare(IReference o1, IReference o2) {
						String c1 = o1.getComment();
						String c2 = o2.getComment();
						if (c1 != null &&
							c2 != null) {
							return c1.compareTo(c2);
						}
						return -1;
					}
				});
			}
			// The row header is written even if addLinkFromReference adds nothing; foundChange is
			// set only when some link text was produced.
			if ((createdReferences.size() > 0) || (deletedReferences.size() > 0) || (renamed.isEmpty() == false)) {
				desc.append("<tr><td>"); //$NON-NLS-1$
				desc.append(NLS.bind(DefaultChangePresentation.getLinkLabel(lc), descriptor.getDisplayName(), new Object[] { }));
				desc.append("&nbsp;"); //$NON-NLS-1$
				desc.append("</td><td>"); //$NON-NLS-1$
				if (deletedReferences.size() > 0) {
					desc.append(DefaultChangePresentation.getRemovedLabel(lc));
					desc.append(':');
					desc.append("\n<br />");  //$NON-NLS-1$
				}
				for (IReference reference : deletedReferences) {
					StringBuilder change = new StringBuilder();
					addLinkFromReference(change, reference, auditableServer, repositoryUrl, configurationUri);
					if (change.length() > 0) {
						desc.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
						desc.append(change.toString());
						desc.append("\n<br />");  //$NON-NLS-1$
						foundChange = true;
					}
				}
				if (createdReferences.size() > 0) {
					desc.append(DefaultChangePresentation.getAddedLabel(lc));
					desc.append(':');
					desc.append("\n<br />");  //$NON-NLS-1$
				}
				for (IReference reference : createdReferences) {
					StringBuilder change = new StringBuilder();
					addLinkFromReference(change, reference, auditableServer, repositoryUrl, configurationUri);
					if (change.length() > 0) {
						desc.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
						desc.append(change.toString());
						desc.append("\n<br />");  //$NON-NLS-1$
						foundChange = true;
					}
				}
				if (renamed.isEmpty() == false) {
					desc.append(DefaultChangePresentation.getRenamedLabel(lc));
					desc.append(':');
					desc.append("\n<br />");  //$NON-NLS-1$
					for (IReference reference : renamed.keySet()) {
						StringBuilder change = new StringBuilder();
						addLinkFromReference(change, reference, auditableServer, repositoryUrl, configurationUri);
						change.append("&nbsp;"); //$NON-NLS-1$
						change.append(DefaultChangePresentation.getToLabel(lc));
						change.append("&nbsp;"); //$NON-NLS-1$
						addLinkFromReference(change, renamed.get(reference), auditableServer, repositoryUrl, configurationUri);
						// Always true because "&nbsp;" is appended above, so a rename counts as a
						// change even when both names are empty.
						if (change.length() > 0) {
							desc.append("&nbsp;&nbsp;&nbsp;&nbsp;"); //$NON-NLS-1$
							desc.append(change.toString());
							desc.append("\n<br />");  //$NON-NLS-1$
							foundChange = true;
						}
						
					}
				}
				desc.append("</td></tr>"); //$NON-NLS-1$
			}
		}

		return foundChange;
	}


	/**
	 * Adds the changed reference types as extension to the change event,
	 * this includes the number of added and removed references per type.
	 * 
	 * @param event The change event.
	 * @param wiReferences Work item reference information.
	 * @param auditableserver The current server.
	 */
	private static void addReferencesStateExtension(IChangeEvent event,
			WorkItemReferences wiReferences, IAuditableServer auditableserver) {
		List<IEndPointDescriptor> endpointDescriptors = wiReferences.getChangedReferenceTypes();
		
		StringBuilder types = new StringBuilder();
		for(IEndPointDescriptor desc : endpointDescriptors) {
			types.append(desc.getDisplayName());
			types.append(':');
			List<IReference> createdReferences = wiReferences.getCreatedReferences(desc);
			// Keys are built from the display name, so two descriptors with the same display name
			// overwrite each other's counts and comments.
			event.setStringExtension(desc.getDisplayName() + "_added_count", createdReferences.size() +""); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i=0;i<createdReferences.size();i++) {
				IReference reference = createdReferences.get(i);
				String comment = getComment(auditableserver, reference);
				event.setStringExtension(desc.getDisplayName() + "_added_comment" +i, comment); //$NON-NLS-1$
			}
			
			List<IReference> deletedReferences = wiReferences.getDeletedReferences(desc);
			event.setStringExtension(desc.getDisplayName() + "_deleted_count", deletedReferences.size() +""); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i=0;i<deletedReferences.size();i++) {
				IReference reference = deletedReferences.get(i);
				String comment = getComment(auditableserver, reference);
				event.setStringExtension(desc.getDisplayName() + "_deleted_comment" +i, comment); //$NON-NLS-1$
			}
			
		}
		
		// Avoid to create and store extensions too long.
		for (int i = 0; ( ( i * getMaxStateExtensionSize() ) < types.length() ) ; i++ ) {
			String key = "reference_types"; //$NON-NLS-1$
			if (i > 0 ) {
				key = key + i;
			}
			final int offset = i * getMaxStateExtensionSize();
			final int length = Math.min(getMaxStateExtensionSize(), types.length()-offset);
			event.setStringExtension(key, com.ibm.team.workitem.common.internal.util.Utils.shorten(types.substring(offset, offset + length), getMaxStateExtensionSize()));
		}
	}
	
	
	/**
	 * Extracts the given comment for an added reference. If the reference points to
	 * a workitem, a link to the workitem is added if possible without exceeding the
	 * maximum length of a state extension value.
	 * 
	 * @param auditableserver Auditable server.
	 * @param reference the reference to get the comment for.
	 * @return Returns the comment.
	 */
	private static String getComment(IAuditableServer auditableserver,
			IReference reference) {
		
		String comment = reference.getComment();
		
		int maxSize = getMaxStateExtensionSize();
		try {
			if (reference.isItemReference()){
				IItemReference itemref = (IItemReference) reference;
				IItemHandle referencedItem = itemref.getReferencedItem();
				if (referencedItem != null &&
					isWorkitemType(referencedItem.getItemType())) {
					String webURL = getWebUiURL((IWorkItemHandle)referencedItem, auditableserver);
					
					if (webURL != null &&
						webURL.length() <= maxSize) {
						// The URL is appended only if it fits on its own, and the comment is
						// shortened to leave room for it, so the combined value stays within
						// maxSize.
						webURL = NLS.bind(" ({0})", webURL, new Object[] {}); //$NON-NLS-1$
						
						comment = NLS.bind("{0}{1}", com.ibm.team.workitem.common.internal.util.Utils.shorten(comment,maxSize-webURL.length()),webURL); //$NON-NLS-1$
					}
				}
			}
		} catch (TeamRepositoryException e) {
			fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_CREATING_WORKITEM_WEBUI_URL"), e);  //$NON-NLS-1$
		}
		
		// the comment must fit into a single state extension value
		comment = com.ibm.team.workitem.common.internal.util.Utils.shorten(comment, maxSize);

		return comment;
	}


	/**
	 * Returns the maximum size for a single state extension value.
	 * 
	 * @return the maximum size of a state extension.
	 */
	private static int getMaxStateExtensionSize() {
		// The longest value stored in a single string extension of a change event.
		return 250;
	}
	

	/**
	 * Returns <code>true</code>, if the given item type is the same as a workitem
	 * item type.
	 * 
	 * @param type item type to check.
	 * @return Returns <code>true</code>, if this item type is a workitem item type.
	 */
	private static boolean isWorkitemType(IItemType type) {
		if (IWorkItem.ITEM_TYPE.getNamespaceURI().equals(type.getNamespaceURI()) &&
			IWorkItem.ITEM_TYPE.getName().equals(type.getName())) {
				return true;
		}
		return false;
	}

	
	/**
	 * Extracts the workitem web ui url from the given workitem handle.
	 * 
	 * @param wihandle workitem handle to create url from.
	 * @param auditableserver Auditable server from the context.
	 * @return Returns the url or <code>null</code>, if no url can be extracted.
	 * @throws TeamRepositoryException Thrown in case of errors to extract the url.
	 */
	private static String getWebUiURL(IWorkItemHandle wihandle, IAuditableServer auditableserver) throws TeamRepositoryException {
		try {
			IWorkItem workItem = (IWorkItem) auditableserver.resolveAuditable(wihandle, IWorkItem.FULL_PROFILE, null);
			return Utils.createWebUIURL(workItem, auditableserver.getPublicRepositoryURI());
		} catch (URISyntaxException x) {
			throw new TeamRepositoryException(x);
		}
	}
	
	private static String getContributorURL(IContributor contributor, IAuditableServer auditableserver) {
		String publicUriRoot = auditableserver.getPublicRepositoryURI();
		if (publicUriRoot == null) {
			return null;
		}
		// Drops one trailing slash before building the absolute contributor location from the
		// root.
		if (publicUriRoot.endsWith("/")) {
			publicUriRoot = publicUriRoot.substring(0, publicUriRoot.length() - 1);
		}
		try {
			Location location = Location.namedLocation(contributor, publicUriRoot);
			return location.toAbsoluteUri().toString();
		} catch (IllegalStateException e) {
			// ignore
		}  
		return null;
	}

	private static void addLinkFromReference(StringBuilder buffer, IReference reference, IAuditableServer server, String repositoryUrl, String configurationUri) {
		// References with no comment produce no output at all, so the caller treats them as no
		// visible change.
		if (reference.getComment() == null ||
			reference.getComment().trim().length() == 0) {
			return;
		}
		String comment = XMLString.createFromPlainText(reference.getComment()).getXMLText();
		if (comment.trim().length() == 0) {
			return;
		}
		boolean isLink = false;
		if (reference.isURIReference()) {
			URI uri = ((IURIReference)reference).getURI();
			if (uri != null &&
				uri.isAbsolute()) { //we assume that only absolute links are meant to be links
				isLink = true;
				String uriString = uri.toString();
				if ( configurationUri != null ) {
					uriString = ConfigurationManagementUtil.appendConfigurationURIParameter(uriString, configurationUri);
				}
				buffer.append("<a href=\""); //$NON-NLS-1$
				buffer.append(XMLString.createFromPlainText(uriString).getXMLText());
				buffer.append("\">"); //$NON-NLS-1$
			}
		} else {
			Object resolved = reference.resolve();
			if (resolved instanceof IAuditableHandle) {
				isLink = true;
				buffer.append("<a href=\"");  //$NON-NLS-1$
				String link = null;
				if (resolved instanceof IWorkItemHandle) {
					try {
						final IWorkItem workitem = (IWorkItem) server.resolveAuditable((IAuditableHandle)resolved, ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE), null);
						Location location = Location.namedLocation(workitem, repositoryUrl);
						link = location.toAbsoluteUri().toString();
					} catch (TeamRepositoryException e1) {
						// ignore
					}
				}
				// Uses the generic auditable URI when the reference is not a work item or the work
				// item could not be resolved.
				if (link == null) {
					buffer.append(ItemURI.generateAuditableURI(server.getPublicRepositoryURI(), resolved));
				} else {
					buffer.append(link);
				}
				buffer.append("\">");  //$NON-NLS-1$
			}
		}
		buffer.append(comment);
		if (isLink) {
			buffer.append("</a>");  //$NON-NLS-1$
		}		
	}
	
	private static IContributor fetchContributor(IAuditableServer accessService, IContributorHandle handle) {
		if(handle != null) {
			try {
				IAuditable auditable = accessService.resolveAuditable(handle, ItemProfile.createFullProfile(IContributor.ITEM_TYPE), null);
				// Returns null for anything that is not a contributor, and the caller then shows
				// the "unknown" modifier.
				if(!(auditable instanceof IContributor)) {
					return null;
				}
				return (IContributor) auditable;
			} catch(TeamRepositoryException e) {
				fgLogger.error(Messages.getServerString("ChangeEventGenerator.ERROR_RESOLVING_CONTRIBUTOR"), e); //$NON-NLS-1$
			}
		}
		return null;
	}
}
