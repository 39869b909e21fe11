/*
 * Presents one repository change event as a TRS change-log entry. The event comes either from an
 * id in the request path or from an event object passed in directly. findChangeEvent loads and
 * caches the event; if the id no longer names an event, it falls back to a last-read sentinel
 * whose string extension stores that id. findWorkItem caches the resource of the referenced work
 * item, and getChildResource uses both lookups to answer the changed, order and type properties.
 * Static helpers build sentinels from an event, find stored sentinels by query, and decide whether
 * an event is consistent enough to serve.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Messages;
import com.ibm.team.workitem.service.internal.oslc.resources.URIResource;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Resource class representing a work item change event
 *
 */
public class ChangeEventResource extends AbstractTRSResource implements ICompositeResource, ILicenseProtectedResource {

    /**
     * Handler id whose registered variable path template createContext binds to build this
     * resource's path.
     */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trs.changeEvent"; //$NON-NLS-1$
    private static final String VAR_CHANGE_EVENT_ID = "changeEventId"; //$NON-NLS-1$

    /**
     * Key of the string extension on a sentinel that holds the uuid of the real change event it
     * stands for.
     */
    public static final String LAST_READ_CHANGE_ID = "LAST_READ_CHANGE_ID"; //$NON-NLS-1$

    private String fRequestRepositoryURL;
    private final IRepositoryItemService fRepositoryItemService;
    private final IQueryService fQueryService;
    /**
     * Cached event, either preset by the second constructor or loaded on the first findChangeEvent
     * call.
     */
    private IChangeEvent fChangeEvent = null;
    /**
     * Stays null when the event has no item or the item is gone.
     */
    private IResource fWorkItem = null;
    /**
     * Records that the lookup ran, so a cached null result is not looked up again.
     */
    private boolean fWorkItemFetched = false;

    public ChangeEventResource(ResourceContext resourceContext, String requestRepositoryURL,
            IRepositoryItemService repositoryItemService, IQueryService queryService,
            ILicenseService licenseService) {
        super(resourceContext, "changeEvent", licenseService); //$NON-NLS-1$
        fRequestRepositoryURL = requestRepositoryURL;
        fRepositoryItemService = repositoryItemService;
        fQueryService = queryService;
    }

    public ChangeEventResource(IChangeEvent changeEvent, String requestRepositoryURL,
            IRepositoryItemService repositoryItemService, IQueryService queryService,
            ILicenseService licenseService) {
        // The context is derived from the event before fChangeEvent is assigned. With the event
        // preset, findChangeEvent never reads the repository for this instance.
        this(createContext(changeEvent), requestRepositoryURL, repositoryItemService, queryService, licenseService);
        fChangeEvent = changeEvent;
    }

    private static ResourceContext createContext(IChangeEvent changeEvent) {
        Map<String, String> bindings = new HashMap<String, String>();
        // For a sentinel the path id is the stored uuid of the real event, not the sentinel's own
        // item id, so the sentinel gets the same URI as the event it replaces. findChangeEvent
        // reverses this by searching for a sentinel when that id names no existing event.
        if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(changeEvent.getCategory())) { //$NON-NLS-1$
            bindings.put(VAR_CHANGE_EVENT_ID, changeEvent.getStringExtension(LAST_READ_CHANGE_ID));
        } else {
            bindings.put(VAR_CHANGE_EVENT_ID, changeEvent.getItemId().getUuidValue());
        }
        VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        // Binding fills the template variable with the id, giving the concrete path; the context
        // keeps both the concrete path and the template.
        IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(actualPath, variablePath.getVariablePath());
    }

    public IChangeEvent findChangeEvent() throws TeamRepositoryException, BadRequestException {
        if (fChangeEvent == null) {
            String id = getContext().getPathVariable(VAR_CHANGE_EVENT_ID);
            // The path id is turned into a handle and checked for existence first, because the
            // event it named may have been removed while a sentinel remembering its uuid remains.
            IChangeEventHandle changeEventHandle = (IChangeEventHandle) ResourceUtils.getHandle(
                    IChangeEvent.ITEM_TYPE, id);
            if (!fRepositoryItemService.itemExists(changeEventHandle)) {
                // not a change event - try to find the sentinel
                changeEventHandle = fetchLastReadChangeEventSentinel(id);
                if (changeEventHandle == null)
                    throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
            }
            // A complete fetch makes the time and string extensions available to getOrder and
            // getChildResource.
            fChangeEvent = (IChangeEvent) fRepositoryItemService.fetchItem(changeEventHandle,
                    IRepositoryItemService.COMPLETE);
        }
        return fChangeEvent;
    }

    /**
     * Returns null when no sentinel matches, which findChangeEvent turns into
     * ItemNotFoundException.
     */
    private IChangeEventHandle fetchLastReadChangeEventSentinel(String lastReadChangeId) throws TeamRepositoryException {
        IChangeEventHandle lastReadChangeSentinel = null;

        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Matches events of the sentinel category whose LAST_READ_CHANGE_ID extension equals the
        // given id. The three string arguments are bound in order: category, extension key,
        // extension value.
        IPredicate predicate = model.eventCategory()._eq(query.newStringArg())
                ._and(model.stringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg()));
        query.filter(predicate);

        // The result limit of 1 means only the first match is used if several sentinels share the
        // id.
        IItemHandle[] result = fQueryService.queryItems(query, new Object[] { "com.ibm.team.workitem.trs.changes.lastRead.sentinel", //$NON-NLS-1$
                LAST_READ_CHANGE_ID, lastReadChangeId }, 1).handlesAsArray();
        if (result != null && result.length == 1) {
            lastReadChangeSentinel = (IChangeEventHandle) result[0];
        }
        return lastReadChangeSentinel;
    }

    /**
     * Find the TRS Resource for the change event's referenced work item.  If the item has been deleted, this
     * will return null.
     * @return the work item resource, or null if there is none
     */
    private IResource findWorkItem() throws TeamRepositoryException, BadRequestException {
        if (!fWorkItemFetched) {
            IChangeEvent changeEvent = findChangeEvent();
            if (changeEvent.getItem() != null) {
                // Existence is checked because a deleted work item's handle can still be on the
                // event; in that case fWorkItem stays null.
                if (fRepositoryItemService.itemExists(changeEvent.getItem())) { // tests if work item exists
                    fWorkItem = ResourceHandlerRegistry.getInstance().getResource(
                            "workItem", changeEvent.getItem()); //$NON-NLS-1$
                }
            }
            // Set after both null cases as well, so the repository is consulted at most once per
            // instance.
            fWorkItemFetched = true;
        }
        return fWorkItem;
    }

    @Override
    public IResource getChildResource(final IAttributeResource attribute, RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        IChangeEvent changeEvent = findChangeEvent();
        // Validation runs before any property is answered, so an inconsistent event becomes a bad
        // request instead of a partial entry.
        if (!isValidChangeEvent(changeEvent, fRepositoryItemService)) {
            throw new BadRequestException(NLS.bind(Messages.getClientString("TRSChangeEventResource.INVALID_CHANGE_EVENT"), //$NON-NLS-1$
                    changeEvent.getItemId()));
        }
        // The property depends on the requested OSLC version; a null or unhandled property falls
        // through to return null.
        Property property = attribute.getDescriptor().getProperty(parameters.getOSLCVersion());
        if (property != null) {
            if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_CHANGED.equals(property)) {
                // fall back to the deleted work item's location when the work item has been deleted
                IResource workItemResource = findWorkItem();
                if (workItemResource != null) {
                    return workItemResource;
                } else {
                    // For the work item change and delete categories, isValidChangeEvent has
                    // already required this extension once the item no longer exists. The stored
                    // location is relative and is resolved against the request repository URL
                    // under the resource alias to give an absolute URI.
                    String deletedWorkItemLoc = changeEvent.getStringExtension("deleted_workitem_rel_named_loc"); //$NON-NLS-1$
                    URI relativeLoc = URI.create(deletedWorkItemLoc);
                    URI absoluteLoc = ResourceUtils.createServiceAliasReference(fRequestRepositoryURL,
                            "resource", relativeLoc); //$NON-NLS-1$
                    return new URIResource(absoluteLoc);
                }
            } else if (JazzIdentifiers.CHANGE_EVENT_PROPERTY_ORDER.equals(property)) {
                return getResource(attribute, getOrder());
            } else if (RDFIdentifiers.TYPE.equals(property)) {
                // Types are decided in order. A predecessor state means Modification. Otherwise an
                // existing work item means Creation, as does a creation-event marker kept for a
                // deleted item; anything else is Deletion. Example: empty predecessor state,
                // deleted item and no marker gives Deletion.
                String predecessorState = changeEvent.getStringExtension("predecessor_state_id"); //$NON-NLS-1$
                if (predecessorState != null && !predecessorState.isEmpty()) {
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Modification")); //$NON-NLS-1$
                } else if (findWorkItem() != null) {
                    return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation")); //$NON-NLS-1$
                } else {
                    String creationEvent = changeEvent.getStringExtension("deleted_workitem_creation_event"); //$NON-NLS-1$
                    if (creationEvent != null && !creationEvent.isEmpty()) {
                        return new URIResource(URI.create("http://galbenia.net/ns/trs#Creation")); //$NON-NLS-1$
                    } else {
                        return new URIResource(URI.create("http://galbenia.net/ns/trs#Deletion")); //$NON-NLS-1$
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        // Change events have no title.
        return null;
    }

    /**
     * Return the time of the change event in milliseconds, which is used to order the change events.
     *
     * @return The time of the change event in milliseconds
     * @throws TeamRepositoryException
     * @throws BadRequestException
     */
    public Long getOrder() throws TeamRepositoryException, BadRequestException {
        // The event Date converts to epoch milliseconds and is boxed to Long; an event one second
        // after the epoch gives 1000.
        return findChangeEvent().getTime().getTime();
    }

    /**
     * Create an IChangeEvent representing the last read change event.
     *
     * @param lastReadChange
     */
    public static IChangeEvent createLastReadChangeEventSentinel(IChangeEvent lastReadChange) {
        // The sentinel keeps the original's item, context and time, so its order and properties
        // match the original. LAST_READ_CHANGE_ID stores the original's uuid so the sentinel can
        // be found from the original's URI.
        IChangeEvent sentinel = IChangeEvent.FACTORY.newInstance(null);
        sentinel.setCategory("com.ibm.team.workitem.trs.changes.lastRead.sentinel"); //$NON-NLS-1$
        sentinel.setContextId(lastReadChange.getContextId());
        sentinel.setItem(lastReadChange.getItem());
        sentinel.setTime(lastReadChange.getTime());
        sentinel.setStringExtension(LAST_READ_CHANGE_ID, lastReadChange.getItemId().getUuidValue());

        // Copying these three extensions lets the sentinel report the same type and the same
        // deleted-item location as the original.
        copyStringExtension(lastReadChange, sentinel, "predecessor_state_id"); //$NON-NLS-1$
        copyStringExtension(lastReadChange, sentinel, "deleted_workitem_creation_event"); //$NON-NLS-1$
        copyStringExtension(lastReadChange, sentinel, "deleted_workitem_rel_named_loc"); //$NON-NLS-1$

        return sentinel;
    }

    private static void copyStringExtension(IChangeEvent sourceEvent, IChangeEvent targetEvent, String key) {
        String value = sourceEvent.getStringExtension(key);
        // Null and empty values are skipped, leaving the key unset on the target.
        if (value != null && !value.isEmpty())
            targetEvent.setStringExtension(key, value);
    }

    /**
     * Validate that a change event may be returned to the caller.  TRS mandates certain work item state is present
     * at different types of events.
     *
     * Specifically, we do not allow scenario:
     * - item deletion events that still reference an item or lack the deleted item's location
     *
     * @param changeEvent The event to test
     * @param repositoryItemService An item service
     * @return true if the change event may be returned
     * @throws TeamRepositoryException
     */
    public static boolean isValidChangeEvent(IChangeEvent changeEvent, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
        IItemHandle changedItem = changeEvent.getItem();
        String category = changeEvent.getCategory();

        // Events with no category are never served.
        if (category == null || category.isEmpty()) {
            return false;
        }

        if ("com.ibm.team.feeds.workItemChange".equals(category) || "com.ibm.team.feeds.approvalChange".equals(category)) { //$NON-NLS-1$ //$NON-NLS-2$

            // Change and approval events must reference a work item. The item must exist exactly
            // when no deleted-item location is set. Example: an existing item with a location set
            // gives false, and a deleted item without one also gives false.
            if (changedItem != null && changedItem.getItemType().equals(IWorkItem.ITEM_TYPE)) {
                boolean itemExists = repositoryItemService.itemExists(changedItem);
                boolean isDeleteChangeEvent = checkForStringExtension(changeEvent, "deleted_workitem_rel_named_loc"); //$NON-NLS-1$

                // If the referenced item still exists, then we require a non-deletion event.
                // On the other hand, if the referenced item is deleted, a deletion event is required.
                return itemExists ? !isDeleteChangeEvent : isDeleteChangeEvent;
            }
            return false;
        } else if ("com.ibm.team.feeds.workItemDelete".equals(category)) { //$NON-NLS-1$
            // Delete events must not reference an item and must carry the deleted item's location.
            if (changedItem != null)
                return false;

            if (!checkForStringExtension(changeEvent, "deleted_workitem_rel_named_loc")) //$NON-NLS-1$
                return false;

            return true;
        } else if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(category)) { //$NON-NLS-1$
            // A sentinel is rejected only when it references an item that no longer exists; a
            // sentinel with no item is accepted.
            if (changedItem != null && !repositoryItemService.itemExists(changedItem)) {
                return false;
            }
            return true;
        }
        // Any other category is rejected.
        return false;
    }

    /**
     * Null and empty values both count as absent.
     */
    private static boolean checkForStringExtension(IChangeEvent changeEvent, String key) {
        String stringExtension = changeEvent.getStringExtension(key);
        if (stringExtension != null && !stringExtension.isEmpty())
            return true;
        return false;
    }

    /**
     * Find saved state about the last change event successfully processed by the client.
     * @param lastReadChange
     * @param queryService
     * @return the change event matching the given change event's state
     */
    public static IChangeEventHandle getLastReadChangeSentinel(IChangeEvent lastReadChange, IQueryService queryService)
            throws TeamRepositoryException {
        IChangeEventHandle lastReadChangeSentinel = null;
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        // Unlike fetchLastReadChangeEventSentinel, this query also matches on event time. A
        // sentinel is found only if it records both the given event's uuid and its exact time.
        // Arguments are bound as category, key, uuid, time.
        IPredicate predicate = model.eventCategory()._eq(query.newStringArg())
                ._and(model.stringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg()))
                ._and(model.eventTime()._eq(query.newDateTimeArg()));
        query.filter(predicate);

        IItemHandle[] result = queryService.queryItems(query, new Object[] { "com.ibm.team.workitem.trs.changes.lastRead.sentinel", //$NON-NLS-1$
                LAST_READ_CHANGE_ID, lastReadChange.getItemId().getUuidValue(), lastReadChange.getTime() }, 1).handlesAsArray();
        // With a limit of 1, null is returned when there is no match, otherwise the first match.
        if (result != null && result.length == 1) {
            lastReadChangeSentinel = (IChangeEventHandle) result[0];
        }
        return lastReadChangeSentinel;
    }

}
