/*
 * Base for OSLC resources backed by one auditable repository item of a fixed item type. The item
 * is either given at construction or resolved on demand from the id path variable. It is fetched
 * completely through the repository item service and checked against the expected type. findItem
 * caches the item and updateItem replaces it. Modification time and ETag are read from the cached
 * item, and link properties come from the attribute registry for the resource's attribute type.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;

public abstract class ItemResource<T extends IAuditable> extends EMFResource {
    /**
     * Path variable holding the handle string that getItemHandle turns into an item handle.
     */
    public static final String VAR_ITEM_ID = "id";
    
    protected final IItemType fItemType;
    
    protected final IRepositoryItemService fItemService;
    
    /**
     * Null until findItem resolves it, unless an item was passed to the constructor.
     */
    private T fItem;

    public ItemResource(ResourceContext context, IItemType itemType, String attributeType, IRepositoryItemService itemService) {
        this(context, null, itemType, attributeType, itemService);
    }
    
    public ItemResource(ResourceContext context, T item, IItemType itemType, String attributeType, IRepositoryItemService itemService) {
        super(context, attributeType);
        fItemType = itemType;
        fItemService = itemService;
        fItem = item;
    }
    
    /**
     * Resolves only once. If resolveItem throws, the cache stays null and the next call tries
     * again.
     */
    public T findItem() throws TeamRepositoryException, BadRequestException {
        if (fItem == null) {
            fItem = resolveItem();
        }
        return fItem;
    }
    
    @SuppressWarnings("unchecked")
    protected T resolveItem() throws BadRequestException, TeamRepositoryException, ItemNotFoundException {
        IAuditableHandle handle = getItemHandle();
        // A missing handle becomes ItemNotFoundException, built with a message from the path
        // value.
        if (handle == null) {
            throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getPathParameter()));
        }
        // A handle that carries a state id names one stored state, so that exact state is fetched.
        // Otherwise the item's current state is fetched.
        if (handle.hasStateId()) {
            return checkType(fItemService.fetchState(handle, IRepositoryItemService.COMPLETE));
        } else {
            return checkType(fItemService.fetchItem(handle, IRepositoryItemService.COMPLETE));
        }
    }
    
    @SuppressWarnings("unchecked")
    protected T checkType(IItem item) throws BadRequestException {
        // Item types are compared with != (by identity). A mismatch becomes a BadRequestException
        // naming the item's UUID, its own type name and the expected type name.
        if (fItemType != item.getItemType()) {
            throw new BadRequestException(NLS.bind(Messages.getServerString("ItemResource.WRONG_ITEM_TYPE"), //$NON-NLS-1$
                    item.getItemId().getUuidValue(), new Object[] {item.getItemType().getName(), fItemType.getName()}));
        }
        return (T) item;
    }
    
    protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
        return (EObject) findItem();
    }
    
    public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
        String handleString = getPathParameter();
        // A missing id path variable fails this assertion and throws an assertion failure, not a
        // BadRequestException.
        Assert.isNotNull(handleString, Messages.getServerString("ItemResource.MISSING_CFG_PARAM")); //$NON-NLS-1$
        return (IAuditableHandle) ResourceUtils.getHandle(fItemType, handleString);
    }
    
    protected String getPathParameter() {
        return getContext().getPathVariable(VAR_ITEM_ID);
    }
   
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        // An item never saved (the draft of a new work item) has no modified date.
        java.util.Date modified = findItem().modified();
        return modified == null ? null : new Timestamp(modified.getTime());
    }
    
    public String getETag() throws TeamRepositoryException, BadRequestException {
        // The ETag is the cached item's state id as UUID text, so findItem must succeed first.
        return findItem().getStateId().getUuidValue();
    }
    
    protected IRepositoryItemService getItemService() {
        return fItemService;
    }
    
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }
    
    protected Collection<Property> getLinkProperties(Version version) {
        //Default implementation: returns all link attributes whose end point is not an item reference
        List<Property> properties = new ArrayList<Property>();
        // The version argument selects which property each descriptor reports. The order follows
        // the registry's collection for this attribute type.
        Collection<IAttributeDescriptor> descriptors = AttributeRegistry.getInstance().getAttributeDescriptor(getType());
        for (IAttributeDescriptor descriptor : descriptors) {
            if (descriptor instanceof LinkAttributeDescriptor) {
                LinkAttributeDescriptor linkDescriptor = (LinkAttributeDescriptor) descriptor;
                if (!linkDescriptor.getEndPointDescriptor().isItemReference()) {
                    properties.add(descriptor.getProperty(version));
                }
            }
        }
        return properties;
    }
    
    /**
     * Replaces the cached item without a type check, so later calls such as getETag and
     * getLastModified reflect newItem.
     */
    protected void updateItem(T newItem) {
        fItem = newItem;
    }
}
