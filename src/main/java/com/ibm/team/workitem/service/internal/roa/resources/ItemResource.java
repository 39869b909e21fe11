/*
 * Base for resources that expose one auditable repository item, identified by the "id" path
 * variable. The item is loaded lazily on the first findItem call: the path variable becomes a
 * handle, the exact state is fetched when the handle carries a state id and the current item
 * otherwise, and the item type is checked before the cast. The EMF object, modification time, ETag
 * and state path all read that cached item, and a constructor that takes an item skips the fetch.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;

/**
 * Base class for resources based on {@link IAuditable} items.
 * 
 * @param <T> the actual type of item exposed by this resource
 */
public abstract class ItemResource<T extends IAuditable> extends EMFResource {

    /**
     * Template segment representing the item id of the current item.
     */
    public static final String VAR_ITEM_ID= "id"; //$NON-NLS-1$

    /**
     * Expected item type; used to build the handle from the path and to reject fetched items of
     * any other type.
     */
    private final IItemType fItemType;
    private final IRepositoryItemService fItemService;
    /**
     * Cached item, set by the constructor or on the first findItem call and reused afterwards.
     */
    private T fItem;

    /**
     * Leaves the item null so it is resolved from the request path on demand.
     */
    public ItemResource(ResourceContext context, IItemType itemType, String attributeType, IRepositoryItemService itemService) {
        this(context, null, itemType, attributeType, itemService);
    }

    public ItemResource(ResourceContext context, T item, IItemType itemType, String attributeType, IRepositoryItemService itemService) {
        super(context, attributeType);
        fItemType= itemType;
        fItemService= itemService;
        fItem= item;
    }

    public T findItem() throws TeamRepositoryException, BadRequestException {
        if (fItem == null) {
            fItem= resolveItem();
        }
        return fItem;
    }

    /**
     * A null handle becomes ItemNotFoundException naming the raw path value. A handle with a state
     * id fetches that state, otherwise the current item is fetched; both use the COMPLETE profile
     * and then pass the type check.
     */
    @SuppressWarnings("unchecked")
    protected T resolveItem() throws BadRequestException, TeamRepositoryException, ItemNotFoundException {
        IAuditableHandle handle= getItemHandle();
        if (handle == null) {
            throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getPathParameter()));
        }

        if (handle.hasStateId()) {
            return checkType(fItemService.fetchState(handle, IRepositoryItemService.COMPLETE));
        }
        return checkType(fItemService.fetchItem(handle, IRepositoryItemService.COMPLETE));
    }

    /**
     * Item types are compared by identity, so the fetched item must be exactly fItemType;
     * otherwise the bad request names the item's UUID and both type names.
     */
    @SuppressWarnings("unchecked")
    protected T checkType(IItem item) throws BadRequestException {
        if (fItemType != item.getItemType()) {
            throw new BadRequestException(NLS.bind(Messages.getServerString("ItemResource.WRONG_ITEM_TYPE"), item.getItemId().getUuidValue(), new Object[] { item.getItemType().getName(), fItemType.getName() })); //$NON-NLS-1$
        }
        return (T)item;
    }

    @Override
    protected EObject findEObject() throws TeamRepositoryException, BadRequestException {
        return (EObject)findItem();
    }

    /**
     * Eclipse Assert throws when the context has no "id" path variable, before any handle parsing
     * takes place.
     */
    public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
        String handleString= getPathParameter();
        Assert.isNotNull(handleString, Messages.getServerString("ItemResource.MISSING_CFG_PARAM")); //$NON-NLS-1$
        return (IAuditableHandle)ResourceUtils.getHandle(fItemType, handleString);
    }

    protected String getPathParameter() {
        return getContext().getPathVariable(VAR_ITEM_ID);
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        // A new Timestamp is created from the item's modified time; an item never saved (the
        // draft of a new work item) has none.
        Date modified= findItem().modified();
        return modified == null ? null : new Timestamp(modified.getTime());
    }

    /**
     * Uses the state id of the loaded item, so a resource resolved from a state handle reports
     * that state's tag.
     */
    @Override
    protected String getETag() throws TeamRepositoryException, BadRequestException {
        return findItem().getStateId().getUuidValue();
    }

    protected IRepositoryItemService getItemService() {
        return fItemService;
    }

    /**
     * Replaces the last segment of this resource's path with the loaded item's handle string, so a
     * path a/b/X becomes a/b followed by that string.
     */
    @Override
    public IPath getStatePath() throws TeamRepositoryException, BadRequestException {
        IAuditable auditable= findItem();
        String handleString= ResourceUtils.getHandleString(auditable, true);
        IPath path= getPath();
        IPath resourceCollectionPath= path.removeLastSegments(1);
        return resourceCollectionPath.append(handleString);
    }

}
