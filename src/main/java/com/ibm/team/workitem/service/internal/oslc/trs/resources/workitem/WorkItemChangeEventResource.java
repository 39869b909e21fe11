package com.ibm.team.workitem.service.internal.oslc.trs.resources.workitem;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ChangeEventResourceHandler;

import java.net.URI;

@SuppressWarnings("restriction")
public class WorkItemChangeEventResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

	private String fRequestRepositoryURL;
	private final IRepositoryItemService fRepositoryItemService;
	private final IChangeEvent fChangeEvent;
	private IResource fWorkItem = null;
	private boolean fWorkItemFetched = false;

	public WorkItemChangeEventResource(IChangeEvent event, String requestRepositoryURL, IRepositoryItemService repositoryItemService,
									   IQueryService queryService, ILicenseService licenseService) {
		super(ChangeEventResourceHandler.createContext(event), "changeEvent", licenseService);
		this.fChangeEvent = event;
		this.fRequestRepositoryURL = requestRepositoryURL;
		this.fRepositoryItemService = repositoryItemService;
	}

	/**
	 * Resolves the changed work item at most once per resource; the result, including null when
	 * the item is absent or no longer exists, is cached by fWorkItemFetched.
	 */
	private IResource findWorkItem() throws TeamRepositoryException, BadRequestException {
		if (!fWorkItemFetched) {

			if (fChangeEvent.getItem() != null &&
				fRepositoryItemService.itemExists(fChangeEvent.getItem())) {

				fWorkItem = ResourceHandlerRegistry.getInstance().getResource("workItem", fChangeEvent.getItem());
			}
			// Set even when no item was found, so a deleted item is not looked up again on later
			// calls.
			fWorkItemFetched = true;
		}

		return fWorkItem;
	}

	//
	// IOSLCResource
	//

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {

		// check whether the change event is a valid change event
		if (!isValidChangeEvent(fChangeEvent, fRepositoryItemService)) {
			// if not, then reject the request
			throw new BadRequestException(NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), //$NON-NLS-1$
					 fChangeEvent.getItemId(), new Object[0]));
		}

		Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
		if (property != null) {
			if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {
				// look for a WorkItem
				IResource workItem = findWorkItem();
				if (workItem != null) {
					return workItem;
				}

				// if we can't find the WorkItem then fall back on the deleted_workitem_rel_named_loc
				// attribute that should be set on the change event
				String deletedWorkItemLoc = fChangeEvent.getStringExtension("deleted_workitem_rel_named_loc");
				// Reached only when the work item cannot be resolved; relies on the event carrying
				// deleted_workitem_rel_named_loc, which isValidChangeEvent requires for events
				// whose item no longer exists.
				URI relativeLoc = URI.create(deletedWorkItemLoc);
				URI absoluteLoc =
					ResourceUtils.createServiceAliasReference(fRequestRepositoryURL,
															  "resource",
															  relativeLoc);

				return new URIResource(absoluteLoc);
			} else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(property)) {
				return getResource(attribute,getOrder());
			} else if (RDFIdentifiers.TYPE.equals(property)) {
				// Order matters: a predecessor state marks a modification before existence is
				// checked, so an existing item without one is reported as a creation.
				String predecessorState = fChangeEvent.getStringExtension("predecessor_state_id");

				if (predecessorState != null && !predecessorState.isEmpty()) {
					// its a modification
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification"));
				} else if (findWorkItem() != null) {
					// its a creation
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation"));
				} else {

					// Could still be a creation event if the creation event extension is set
					String creationEvent = fChangeEvent.getStringExtension("deleted_workitem_creation_event");
					// An item that no longer exists can still be reported as a creation when its
					// creation event was recorded on the change event.
					if (creationEvent != null && !creationEvent.isEmpty()) {
						return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation"));
					}

					// its a deletion
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Deletion"));
				}
			}
		}

		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	//
	// ICompositeResource
	//
	public Long getOrder() throws TeamRepositoryException, BadRequestException {
		// The event time in milliseconds serves as the ordering key of the change.
		return fChangeEvent.getTime().getTime();
	}



	//
	// new API
	//

	/**
	 * Returns the change event associated with this resource
	 */
	public IChangeEvent getChangeEvent() {
		return this.fChangeEvent;
	}

	/**
	 * Returns true if the change event adheres to the change event protocol and can be used by
	 * an integration
	 */
	public static boolean isValidChangeEvent(IChangeEvent changeEvent, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		// if the item handle is not filled out on the change event then we won't be able to resolve to an item
		IItemHandle changedItem = changeEvent.getItem();
		// Decides validity purely from the category; an empty or unknown category is always
		// rejected.
		String category = changeEvent.getCategory();

		if (category == null || category.isEmpty()) {
			return false;
		}

		if ("com.ibm.team.feeds.workItemChange".equals(category) ||
				"com.ibm.team.feeds.approvalChange".equals(category) ||
				"com.ibm.team.feeds.workItemLinkTypeMappingChanged".equals(category)) {
			// workitem hasn't been filled out or the item on the change event is not a workitem
			if (changedItem == null || !changedItem.getItemType().equals(IWorkItem.ITEM_TYPE) ) {
				return false;
			}

			boolean itemExists = repositoryItemService.itemExists(changedItem);

			// if the deleted_workitem_rel_named_loc extension has a value then this is a workitem deletion
			boolean isDeleteChangeEvent = checkForStringExtension(changeEvent, "deleted_workitem_rel_named_loc");

			// A work item change is valid only when existence and the deletion marker agree: an
			// existing item must not carry deleted_workitem_rel_named_loc, and a missing item must
			// carry it.
			return itemExists ? !isDeleteChangeEvent : isDeleteChangeEvent;
		}

		// if this is a delete event then the item shouldn't be defined
		if ("com.ibm.team.feeds.workItemDelete".equals(category)) {
			// item should not be resolvable anymore

			if (changedItem != null) {
				return false;
			}

			// deleted_workitem_rel_named_loc should be filled out with a value for deletion events
			if (checkForStringExtension(changeEvent, "deleted_workitem_rel_named_loc")) {
				return true;
			} else {
				return false;
			}
		}

		// The sentinel category is accepted with no item, or with an item that still exists.
		if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) {
			return changedItem == null || repositoryItemService.itemExists(changedItem);
		} else {
			// category not handled for TRS integration
			return false;
		}
	}

	/**
	 * True only for a non-null, non-empty extension value.
	 */
	private static boolean checkForStringExtension(IChangeEvent changeEvent, String extension) {
		String extensionValue = changeEvent.getStringExtension(extension);
		return extensionValue != null && !extensionValue.isEmpty();
	}
}
