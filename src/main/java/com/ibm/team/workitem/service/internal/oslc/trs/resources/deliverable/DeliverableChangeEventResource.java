/*
 * Wraps one deliverable change event as an entry in a tracked resource set change log. Every call
 * to getChildResource first checks that the event is still valid for its category and item, and
 * throws a bad-request error if not. It then answers three properties: the changed deliverable,
 * the order and the RDF type. The deliverable is looked up once through the resource handler
 * registry and kept in fDeliverable, with fDeliverableFetched recording that the lookup has run.
 * The order is the event time, and the type is a modification when the event carries a non-empty
 * predecessor state and a creation otherwise.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.deliverable;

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
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ChangeEventResourceHandler;

import java.net.URI;

public class DeliverableChangeEventResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

	private final IRepositoryItemService fRepositoryItemService;
	private final IChangeEvent fChangeEvent;
	/**
	 * Stays null when the event has no item or the item no longer exists, so the changed property
	 * then resolves to null.
	 */
	private IResource fDeliverable = null;
	/**
	 * Set even when the lookup finds nothing, so a missing deliverable is not looked up again on
	 * later requests.
	 */
	private boolean fDeliverableFetched = false;

	public DeliverableChangeEventResource(IChangeEvent changeEvent, String requestRepositoryURL, IRepositoryItemService repositoryItemService, IQueryService queryService, ILicenseService licenseService) {
		// The context is built from the event itself; requestRepositoryURL and queryService are
		// accepted but not kept.
		super(ChangeEventResourceHandler.createContext(changeEvent), "changeEvent", licenseService); //$NON-NLS-1$
		fChangeEvent = changeEvent;
		fRepositoryItemService = repositoryItemService;
	}
	
	private IResource findDeliverable() throws TeamRepositoryException, BadRequestException {
		if (!fDeliverableFetched) {
			if (fChangeEvent.getItem() != null) {
				// An item deleted after the event was recorded yields no resource instead of a
				// registry lookup on a missing item.
				if (fRepositoryItemService.itemExists(fChangeEvent.getItem())) {
					fDeliverable = ResourceHandlerRegistry.getInstance().getResource("deliverable", fChangeEvent.getItem());				
				}
			}
			fDeliverableFetched = true;
		}
		return fDeliverable;
	}

	@Override
	public IResource getChildResource(final IAttributeResource attribute, final RequestParameters parameters) throws TeamRepositoryException, BadRequestException {

		// Validation runs on every property request, so an event whose deliverable was deleted
		// fails all of its properties, with the event's item id in the message.
		if (!isValidChangeEvent(fChangeEvent, fRepositoryItemService)) {
			throw new BadRequestException(NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), fChangeEvent.getItemId())); //$NON-NLS-1$
		}
		
		// The property is resolved for the request's OSLC version; an attribute with no property
		// for that version falls through to null.
		final Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
		if (property != null) {
			if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {
				return findDeliverable();
			} 
			if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(property)) {
				// The Long from getOrder is wrapped as a resource for this attribute.
				return getResource(attribute, getOrder());
			}
			if (RDFIdentifiers.TYPE.equals(property)) {
				final String predecessorState = fChangeEvent.getStringExtension("predecessor_state_id");
				// A null or empty predecessor state both mean the item had no earlier state, so
				// either gives the creation type.
				if (predecessorState != null && !predecessorState.isEmpty()) {
					return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification"));
				}
				return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation"));
			}
		}
		
		return null;
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
	public Long getOrder() throws TeamRepositoryException, BadRequestException {
		// The numeric value of the event's time, boxed as a Long, serves as the order value.
		return fChangeEvent.getTime().getTime();
	}
		
	public IChangeEvent getChangeEvent() {
		return fChangeEvent;
	}
	
	/**
	 * Check that there exist items associated with the given change event
	 * 
	 * @return true if the change event still exists in the repository, false otherwise
	 */
	private boolean isValidChangeEvent(final IChangeEvent changeEvent, final IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		
		final IItemHandle changedItem = changeEvent.getItem();
		final String category = changeEvent.getCategory();
		
		// An event with no category cannot be matched to either accepted kind.
		if (category == null || category.isEmpty()) {
			return false;
		}
		
		if ("com.ibm.team.workitem.feed.deliverableChange".equals(category)) {
			// if changedItem return null, it means the change event is invalid
			if (changedItem == null) {
				return false;
			} else if (!changedItem.getItemType().equals(IDeliverable.ITEM_TYPE)) {
				return false;
			}
		
			return repositoryItemService.itemExists(changedItem);
		} else if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) {
			// a sentinel may have no changed item, so a null changedItem is valid here
			if (changedItem == null || repositoryItemService.itemExists(changedItem)) {
				return true;
			} else {
				return false;
			}
		} else {		
			// Any other category is rejected, even if its item exists.
			return false;
		}
		
	}

}
