/*
 * Represents one change event in the category tracked resource set and answers its TRS properties:
 * the changed category, the order and the event type. Every property request first checks that the
 * event is either a category change on an existing category or a last-read sentinel, and any other
 * event is rejected as a bad request. The changed category is resolved through the resource
 * registry at most once and cached, even when absent. The order is the event time in milliseconds.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.category;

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
import com.ibm.team.workitem.common.model.ICategory;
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

public class CategoryChangeEventResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

    private final IRepositoryItemService fRepositoryItemService;
    private final IChangeEvent fChangeEvent;

    /**
     * Cached category resource, which may stay null when the item is missing. fCategoryFetched
     * therefore records that the lookup has already run.
     */
    private IResource fCategory = null;
    private boolean fCategoryFetched = false;

    public CategoryChangeEventResource(IChangeEvent changeEvent, String repositoryURL, IRepositoryItemService repositoryItemService,
        IQueryService queryService, ILicenseService licenseService) {
        super(ChangeEventResourceHandler.createContext(changeEvent), "changeEvent", licenseService); //$NON-NLS-1$
        fChangeEvent = changeEvent;
        fRepositoryItemService = repositoryItemService;
    }

    private IResource findCategory() throws TeamRepositoryException, BadRequestException {
        if (!fCategoryFetched) {
            // A null or no-longer-existing item yields no category, which is the case for a
            // sentinel without an item.
            if (fChangeEvent.getItem() != null && fRepositoryItemService.itemExists(fChangeEvent.getItem())) {
                fCategory = ResourceHandlerRegistry.getInstance().getResource("category", fChangeEvent.getItem()); //$NON-NLS-1$
            }
            fCategoryFetched = true;
        }
        return fCategory;
    }

    @Override
    public IResource getChildResource(IAttributeResource property, RequestParameters parms)
        throws TeamRepositoryException, BadRequestException {
        // Validation runs on each property request, so once the category is deleted the event
        // fails here even if earlier properties were served.
        if (!isValidChangeEvent(fChangeEvent, fRepositoryItemService)) {
            throw new BadRequestException(
                NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), fChangeEvent.getItemId())); //$NON-NLS-1$
        }

        Property attributeProperty = property.getDescriptor().getProperty(parms.getOSLCVersion());
        if (attributeProperty != null) { // must be, but...
            if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(attributeProperty)) {
                return findCategory();
            } else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(attributeProperty)) {
                // The numeric order is wrapped as a resource for this attribute.
                return getResource(property, getOrder());
            } else if (RDFIdentifiers.TYPE.equals(attributeProperty)) {
                // An event with a null or empty predecessor state is typed as a creation, and any
                // other event as a modification.
                String predecessorState = fChangeEvent.getStringExtension("predecessor_state_id");
                if (predecessorState == null || predecessorState.isEmpty()) {
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation"));
                } else {
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification"));
                }
            }
        }

        return null;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    public Long getOrder() throws TeamRepositoryException, BadRequestException {
        // Event time in epoch milliseconds, so events order by when they happened, and two events
        // at the same millisecond get equal orders.
        return fChangeEvent.getTime().getTime();
    }

    public IChangeEvent getChangeEvent() {
        return fChangeEvent;
    }

    /**
     * Checked case by case: a null or empty category is invalid. A category change is valid only
     * for an existing item of the category type. A sentinel is valid with no item or with an
     * existing one. Every other category is invalid.
     */
    private boolean isValidChangeEvent(IChangeEvent changeEvent, IRepositoryItemService repositoryItemService)
        throws TeamRepositoryException {
        IItemHandle changedItem = changeEvent.getItem();
        String category = changeEvent.getCategory();
        if (category == null || category.isEmpty()) {
            return false;
        } else if ("com.ibm.team.workitem.feed.categoryChange".equals(category)) { //$NON-NLS-1$
            // The null check must come first, because the item type is read from the handle.
            return changedItem != null && changedItem.getItemType().equals(ICategory.ITEM_TYPE) && repositoryItemService.itemExists(changedItem);
        } else if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) { //$NON-NLS-1$
            return changedItem == null || repositoryItemService.itemExists(changedItem);
        } else {
            return false;
        }
    }
}
