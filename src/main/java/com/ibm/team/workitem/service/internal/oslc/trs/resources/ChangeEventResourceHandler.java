/*
 * Resolves a change event id from the request path to a change event and renders it through the
 * tracked-resource-set provider registered for its category. When no item has that id, it falls
 * back to a last-read sentinel: a copy of a real change event with a fixed category and string
 * extensions recording the original id and category. The static helpers build such sentinels, find
 * one by its source event's id and time, and build a resource context. For a sentinel, that
 * context binds the original id, so both kinds of event resolve through the same getChangeEvent
 * lookup.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.ErrorResource;

import java.util.HashMap;
import java.util.Map;

public class ChangeEventResourceHandler extends AbstractService implements IResourceHandler {

    /**
     * String-extension key holding the item UUID of the change event a sentinel was copied from;
     * it is also the key both sentinel queries match on.
     */
    public static final String LAST_READ_CHANGE_ID = "LAST_READ_CHANGE_ID";
    /**
     * String-extension key holding the source event's category, read back in getResourceProvider
     * to choose the provider for a sentinel.
     */
    public static final String LAST_READ_CHANGE_CATEGORY = "LAST_READ_CHANGE_CATEGORY";

    private static final FoundationLog LOGGER = FoundationLog.getLog(ChangeEventResourceHandler.class);

    /**
     * Path variable carrying the change event id; getChangeEvent reads it and createContext binds
     * it, so both must use the same name.
     */
    private static final String VAR_CHANGE_EVENT_ID = "changeEventId";

    /**
     * Key under which ResourceHandlerRegistry holds this handler's variable path template, used by
     * createContext.
     */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trs.changeEvent";

    /**
     * Repository and bad-request failures become an ErrorResource instead of propagating; the
     * result can still be null when the event has no category or no provider.
     */
    @Override
    public IResource getResource(ResourceContext context) {
        try {
            IChangeEvent changeEvent = getChangeEvent(context);
            return getChangeResource(changeEvent);
        } catch (TeamRepositoryException e) {
            return new ErrorResource(e);
        } catch (BadRequestException e) {
            return new ErrorResource(e);
        }
    }

    private IChangeEvent getChangeEvent(ResourceContext context) throws TeamRepositoryException, BadRequestException {
        String id = context.getPathVariable(VAR_CHANGE_EVENT_ID);
        IChangeEventHandle changeEventHandle = (IChangeEventHandle) ResourceUtils.getHandle(IChangeEvent.ITEM_TYPE, id);
        // If the id no longer names an item, a sentinel whose LAST_READ_CHANGE_ID extension equals
        // the id is tried; ItemNotFoundException is thrown only when neither exists.
        if (!getRepositoryItemService().itemExists(changeEventHandle)) {
            changeEventHandle = fetchLastReadChangeEventSentinel(id);
            if (changeEventHandle == null) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
            }
        }
        // Fetched with COMPLETE so that the category and string extensions read later by
        // getChangeResource are populated.
        return (IChangeEvent) getRepositoryItemService().fetchItem(changeEventHandle, IRepositoryItemService.COMPLETE);
    }

    /**
     * The type argument is ignored; any value that is not an IChangeEvent yields null.
     */
    @Override
    public IResource getResourceFor(String type, Object value) {
        IResource resource = null;
        if (value instanceof IChangeEvent) {
            resource = getChangeResource((IChangeEvent) value);
        }
        return resource;
    }

    /**
     * Returns null for an event without a category, and also when no provider matches, in which
     * case the event's UUID is logged.
     */
    private IResource getChangeResource(IChangeEvent changeEvent) {
        IResource changeResource = null;
        if (changeEvent.getCategory() != null) {
            ITrackedResourceSetProvider resourceProvider = getResourceProvider(changeEvent);
            if (resourceProvider != null) {
                changeResource = resourceProvider.getChangeResource(changeEvent);
            } else {
                LOGGER.error(NLS.bind("No TRS provider found for change event {0}", changeEvent.getItemId().getUuidValue()),
                    null);
            }
        }
        return changeResource;
    }

    private ITrackedResourceSetProvider getResourceProvider(IChangeEvent changeEvent) {
        String category = changeEvent.getCategory();
        if (category != null) {
            try {
                // For a sentinel, the stored source category replaces the sentinel category, so
                // the sentinel is rendered by the same provider as its source event.
                if (ChangeEventsProvider.LAST_READ_CHANGE_SENTINEL_CATEGORY.equals(category)) {
                    category = changeEvent.getStringExtension(LAST_READ_CHANGE_CATEGORY);
                    if (category == null) {
                        // sentinels without the category extension fall back to the work item provider
                        return TRSRegistry.getTrackedResourceSetProviders()
                            .getProvider(IWorkItem.ITEM_TYPE, null);
                    }
                }
                // Registry lookup failures are logged and fall through to the null return.
                return TRSRegistry.getTrackedResourceSetProviders().getProvider(category);
            } catch (TeamRepositoryException e) {
                FoundationLog logger = FoundationLog.getLog(ChangeEventResourceHandler.class);
                logger.error(e.getLocalizedMessage(), e);
            }
        }
        return null;
    }

    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IQueryService getQueryService() {
        return (IQueryService) getService(IQueryService.class);
    }

    /**
     * Finds a sentinel by source id alone; the page size of 1 and the length check mean only a
     * single returned handle is accepted, otherwise null.
     */
    private IChangeEventHandle fetchLastReadChangeEventSentinel(String lastReadChangeId)
        throws TeamRepositoryException {
        IChangeEventHandle lastReadChangeSentinel = null;

        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate =
            model.eventCategory()._eq(query.newStringArg())._and(
                model.stringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg()));
        query.filter(predicate);

        // The argument order must match the order in which newStringArg created the placeholders:
        // category, extension key, extension value.
        IItemHandle[] result =
            getQueryService().queryItems(query, new Object[] {
                ChangeEventsProvider.LAST_READ_CHANGE_SENTINEL_CATEGORY, LAST_READ_CHANGE_ID, lastReadChangeId},
                1).handlesAsArray();
        if (result != null && result.length == 1) {
            lastReadChangeSentinel = (IChangeEventHandle) result[0];
        }
        return lastReadChangeSentinel;
    }

    /**
     * A sentinel is addressed by its source event's id, not its own UUID, so a request for it
     * reaches the original event while that still exists.
     */
    public static ResourceContext createContext(IChangeEvent changeEvent) {
        Map<String, String> bindings = new HashMap<String, String>();
        if (ChangeEventsProvider.LAST_READ_CHANGE_SENTINEL_CATEGORY.equals(changeEvent.getCategory())) {
            bindings.put(VAR_CHANGE_EVENT_ID, changeEvent.getStringExtension(LAST_READ_CHANGE_ID));
        } else {
            bindings.put(VAR_CHANGE_EVENT_ID, changeEvent.getItemId().getUuidValue());
        }

        VariablePath variablePath =
            ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(actualPath, variablePath.getVariablePath());
    }

    /**
     * Like fetchLastReadChangeEventSentinel, but takes the id from the given event itself and also
     * requires an equal event time; the arguments supply three strings and then the date-time, in
     * placeholder order.
     */
    public static IChangeEventHandle getLastReadChangeSentinel(IChangeEvent lastReadChange, IQueryService queryService)
        throws TeamRepositoryException {
        IChangeEventHandle lastReadChangeSentinel = null;

        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate =
            model.eventCategory()._eq(query.newStringArg())._and(
                model.stringExtensions()._eqKeyValue(query.newStringArg(), query.newStringArg()))._and(
                model.eventTime()._eq(query.newDateTimeArg()));
        query.filter(predicate);

        IItemHandle[] result =
            queryService.queryItems(query, new Object[] {
                ChangeEventsProvider.LAST_READ_CHANGE_SENTINEL_CATEGORY, LAST_READ_CHANGE_ID,
                lastReadChange.getItemId().getUuidValue(), lastReadChange.getTime()}, 1).handlesAsArray();
        if (result != null && result.length == 1) {
            lastReadChangeSentinel = (IChangeEventHandle) result[0];
        }
        return lastReadChangeSentinel;
    }

    /**
     * The sentinel copies the source's context, item and time, and records the source id and
     * category. Because the copy loop runs after those two setStringExtension calls, a source that
     * already carries either key with a non-empty value overwrites them.
     */
    public static IChangeEvent createLastReadChangeEventSentinel(IChangeEvent lastReadChange) {
        IChangeEvent sentinel = IChangeEvent.FACTORY.newInstance(null);
        sentinel.setCategory(ChangeEventsProvider.LAST_READ_CHANGE_SENTINEL_CATEGORY);
        sentinel.setContextId(lastReadChange.getContextId());
        sentinel.setItem(lastReadChange.getItem());
        sentinel.setTime(lastReadChange.getTime());
        sentinel.setStringExtension(LAST_READ_CHANGE_ID, lastReadChange.getItemId().getUuidValue());
        sentinel.setStringExtension(LAST_READ_CHANGE_CATEGORY, lastReadChange.getCategory());
        for (Object key : ((Item) lastReadChange).getStringExtensions().keySet()) {
            copyStringExtension(lastReadChange, sentinel, (String) key);
        }
        return sentinel;
    }

    /**
     * Null or empty values are skipped, leaving any value the target already holds for that key.
     */
    private static void copyStringExtension(IChangeEvent sourceEvent, IChangeEvent targetEvent, String key) {
        String value = sourceEvent.getStringExtension(key);
        if (value != null && !value.isEmpty()) {
            targetEvent.setStringExtension(key, value);
        }
    }

}
