/*
 * Converts work item attribute values into transfer objects and remembers the results, leaving the
 * actual conversion to subclasses. The public convertAttributeValue looks up the attribute by
 * identifier in a per-project-area map that is built once from the queryable attribute factory. It
 * then resolves the item's raw value through the Resolver and derives a string key from that
 * value. The abstract converter runs only when no result is cached under that key. Results live in
 * fCaches, one inner map per attribute identifier, plus a shared bucket keyed by DTOConverter's
 * class name that subclasses reach through the String-keyed addToCache and getFromCache.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.WorkflowItem;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDTOConverter {

    protected final Resolver fResolver;
    /**
     * The outer key is an attribute identifier or DTOConverter's class name. The inner key comes
     * from getCacheKey, possibly with a |qualified suffix.
     */
    private final Map<String, Map<String, Object>> fCaches;
    /**
     * Attribute lookup tables, one per project area, keyed by the area's item UUID and filled
     * lazily by getAttributeMap.
     */
    private Map<UUID,Map<String, IQueryableAttribute>> fAttributeMaps;
    protected final IAuditableCommon fAuditableCommon;

    public AbstractDTOConverter(IWorkItemCommon workItemCommon, IAuditableCommon auditableCommon) {
        this.fAuditableCommon = auditableCommon;
        this.fResolver = new Resolver(workItemCommon);
        fCaches = new HashMap<String, Map<String, Object>>();
        fAttributeMaps = new HashMap<UUID, Map<String, IQueryableAttribute>>();
    }

    /**
     * Subclass hook that does the real conversion on the already resolved value; isHTML is true
     * when the attribute type is in AttributeTypes.HTML_TYPES. A null return is not cached, so it
     * is recomputed on every call.
     */
    protected abstract Object convertAttributeValue(String attributeIdentifier, Object value, IItemHandle itemHandle, IProjectAreaHandle projectArea, boolean qualifyValues, boolean isHTML) throws TeamRepositoryException;

    /**
     * Shorthand for the unqualified conversion.
     */
    public Object convertAttributeValue(String attributeIdentifier, IWorkItem itemContext) throws TeamRepositoryException {
        return convertAttributeValue(attributeIdentifier, itemContext, false);
    }

    /**
     * Returns null without converting when the project area has no attribute with this identifier.
     * Values for which getCacheKey returns null get no key, so they bypass the cache and are
     * converted afresh on each call.
     */
    public Object convertAttributeValue(String attributeIdentifier, IWorkItem itemContext, boolean qualifyValues) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = itemContext.getProjectArea();
        IQueryableAttribute attribute = getAttributeMap(projectArea).get(attributeIdentifier);
        if (attribute == null) {
            return null;
        }

        Object resolved = fResolver.resolveAttributeValue(attribute, itemContext);
        String identifier = getCacheKey(resolved);
        if (identifier != null && qualifyValues) {
            // Example: a resolved value with key K is looked up and stored as "K|qualified" when
            // qualifyValues is true, and as plain K otherwise.
            identifier = identifier + "|qualified";
        }
        Object converted = getFromCache(attribute, identifier);
        // Qualified and unqualified conversions of a value are cached under separate keys.
        if (converted == null) {
            boolean isHTML = AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType());
            converted = convertAttributeValue(attributeIdentifier, resolved, itemContext.getItemHandle(), itemContext.getProjectArea(), qualifyValues, isHTML);
            if (converted != null) {
                addToCache(attribute, identifier, converted);
            }
        }
        return converted;
    }

    /**
     * Return a map of IQueriableAttribute objects (values) keyed by the attribute identifier (key)
     */
    protected Map<String, IQueryableAttribute> getAttributeMap(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Recreates the outer map if it is null, so lookups work even when no map has been
        // assigned.
        if (fAttributeMaps == null) {
            fAttributeMaps = new HashMap<UUID,Map<String, IQueryableAttribute>>();
        }

        Map<String, IQueryableAttribute> attributeMap = fAttributeMaps.get(projectArea.getItemId());
        // The first request for a project area loads every work item attribute from the factory,
        // and later requests reuse the stored map. If two attributes share an identifier, the
        // later one in the list wins.
        if (attributeMap == null) {
            IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
            attributeMap = new HashMap<String,IQueryableAttribute>();
            List<IQueryableAttribute> attributes = factory.findAllAttributes(projectArea, fAuditableCommon, null);
            for (IQueryableAttribute attribute: attributes) {
                attributeMap.put(attribute.getIdentifier(), attribute);
            }

            fAttributeMaps.put(projectArea.getItemId(), attributeMap);
            return attributeMap;
        }

        return attributeMap;
    }

    /**
     * Returns the cache of converted values kept for the given attribute identifier.
     */
    public Map<String, Object> getItemMap(String attributeIdentifier) {
        return fCaches.get(attributeIdentifier);
    }

    /**
     * Stores into the shared bucket keyed by DTOConverter's class name, not a per-attribute map. A
     * null key stores nothing.
     */
    protected void addToCache(String key, Object converted) {
        if (key == null) return;
        Map<String, Object> dtoCache = fCaches.get(DTOConverter.class.getName());
        if (dtoCache == null) {
            dtoCache = new HashMap<String, Object>();
            fCaches.put(DTOConverter.class.getName(), dtoCache);
        }
        dtoCache.put(key, converted);
    }

    /**
     * Per-attribute counterpart used by convertAttributeValue; it creates the attribute's inner
     * map on the first store.
     */
    private void addToCache(IQueryableAttribute attribute, String key, Object converted) {
        if (key == null) return;
        Map<String, Object> dtoCache = fCaches.get(attribute.getIdentifier());
        if (dtoCache == null) {
            dtoCache = new HashMap<String, Object>();
            fCaches.put(attribute.getIdentifier(), dtoCache);
        }
        dtoCache.put(key, converted);
    }

    protected Object getFromCache(String key) {
        if (key == null) return null;
        Map<String, Object> dtoCache = fCaches.get(DTOConverter.class.getName());
        if (dtoCache == null) return null;
        return dtoCache.get(key);
    }

    private Object getFromCache(IQueryableAttribute attribute, String key) {
        if (key == null) return null;
        Map<String, Object> dtoCache = fCaches.get(attribute.getIdentifier());
        if (dtoCache == null) return null;
        return dtoCache.get(key);
    }

    /*
     * Get the cache key for a resolved object
     */
    protected String getCacheKey(Object resolved) {
        if (resolved instanceof IItemHandle) {
            IItemHandle handle = (IItemHandle)resolved;
            return handle.getItemId().getUuidValue();
        } else if (resolved instanceof UUID) {
            return ((UUID) resolved).getUuidValue();
        } else if (resolved instanceof WorkflowItem) {
            WorkflowItem item = (WorkflowItem)resolved;
            return String.format("%s:%s", item.getWorkflowIdentifier(), item.getIdentifier2());
        } else if(resolved instanceof ILiteral) {
            ILiteral literal = (ILiteral)resolved;
            return literal.getIdentifier2().toString();
        } else if(resolved instanceof IWorkItemType) {
            IWorkItemType type = (IWorkItemType)resolved;
            return type.getIdentifier();
        } else if(resolved instanceof Identifier) {
            Identifier<?> identifier = (Identifier<?>)resolved;
            return identifier.getStringIdentifier();
        } else if (resolved instanceof ApprovalDescriptor) {
            ApprovalDescriptor approval = (ApprovalDescriptor)resolved;
            return (approval.getInternalId() != null) ? approval.getInternalId().getUuidValue() : null;
        }
        return null;
    }

}
