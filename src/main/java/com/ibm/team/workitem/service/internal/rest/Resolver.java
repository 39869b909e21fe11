/*
 * Turns work item attribute values into objects the REST layer can present, and memoises the
 * repository lookups those values need. resolveAttributeValue treats the type, state and
 * resolution attributes and two synthetic attributes specially. Every other attribute is read
 * through the queryable attribute and passed to adapt, which maps enumeration identifiers to
 * literals, durations, access context ids and tag lists. Every lookup method shares one
 * per-instance map keyed by a slash-joined prefix and item ids, so a repeated key returns the
 * stored result, null included, without another repository call.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.model.ConfigurationItem;
import com.ibm.team.workitem.common.internal.model.Resolution;
import com.ibm.team.workitem.common.internal.model.State;
import com.ibm.team.workitem.common.internal.model.WorkItemType;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.query.ServerEvaluationContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Resolver {
    /**
     * Prefixes keep the cache keys of different lookups apart; the process area, access context,
     * workflow and type lookups use IWorkItem property constants as their prefix instead.
     */
    private static final String KEY_PREFIX_QUERYABLE_ATTRIBUTE = "queryableAttribute";
    private static final String KEY_PREFIX_PROVIDER_CONFIGURATION = "providerConfiguration";
    private static final String KEY_PREFIX_ATTRIBUTES = "attributes";
    private static final String KEY_PREFIX_AUDITABLE = "auditable";
    private static final String KEY_PREFIX_REFERENCES = "references";
    private static final String KEY_PREFIX_CATEGORY_NAME = "categoryName";
    private static final String KEY_PREFIX_ITERATION_NAME = "iterationName";
    private static final String KEY_PREFIX_ENUMERATION = "enumeration";
    /**
     * Identifier written into state and resolution literals when the work item has no state or
     * resolution, or when no workflow is found.
     */
    private static final String NULL_IDENTIFIER = "null";
    private final IWorkItemCommon fWorkItemCommon;
    /**
     * Values may be null, which is why each lookup tests containsKey instead of checking get for
     * null; nothing in this class removes entries, so results live as long as the resolver.
     */
    private final Map<String, Object> fCache;
    
    public Resolver(IWorkItemCommon workItemCommon) {
        fWorkItemCommon = workItemCommon;
        fCache = new HashMap<String, Object>();
    }
    
    /**
     * Checks run in a fixed order: the type attribute first, then state and resolution by
     * identifier, then the synthetic teamArea and stateGroup. Everything else goes through the
     * attribute's own getValue and then adapt.
     */
    public Object resolveAttributeValue(IQueryableAttribute attribute, IWorkItem workItem) throws TeamRepositoryException {
        String attributeType = attribute.getAttributeType();
        IProjectAreaHandle projectArea = workItem.getProjectArea();
        
        if ("type".equals(attributeType)) {
            IWorkItemType type = resolveWorkItemType(workItem);
            if (type != null) {
                return type;
            }
            // No type was found, so a placeholder carrying the raw type id is returned and the
            // caller still gets a non-null type.
            return createEmptyWorkItemType(projectArea, workItem.getWorkItemType());
        }
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            IWorkflowInfo workflowInfo = resolveWorkflowInfo(workItem);
            if (workflowInfo != null) {
                return createStateLiteral(projectArea, workItem.getState2(), workflowInfo);
            }
            // Without a workflow, state and resolution share one empty literal with id "null" and
            // an empty name.
            return createEmptyWorkflowLiteral(projectArea);
        }
        if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            IWorkflowInfo workflowInfo = resolveWorkflowInfo(workItem);
            if (workflowInfo != null) {
                return createResolutionLiteral(projectArea, workItem.getResolution2(), workflowInfo);
            }
            return createEmptyWorkflowLiteral(projectArea);
        }
        if (attribute.isSynthetic()) {
            if ("teamArea".equals(attribute.getIdentifier())) {
                return resolveProcessArea(workItem);
            }
            if ("stateGroup".equals(attribute.getIdentifier())) {
                IWorkflowInfo workflowInfo = resolveWorkflowInfo(workItem);
                if (workflowInfo == null) {
                    // With no workflow the state group is reported as 0.
                    return new Integer(0);
                }
                return workflowInfo.getStateGroup(workItem.getState2());
            }
        }
        
        // A fresh server evaluation context is built for the work item's project area on each
        // call.
        Object value = attribute.getValue(workItem, new ServerEvaluationContext(projectArea, fWorkItemCommon), null);
        return adapt(value, attribute, projectArea);
    }
    
    /**
     * Computes what the attribute holds when unset, converted the same way as real values. Only
     * work-item-backed queryable attributes supply a project area here; for other kinds adapt
     * receives a null project area.
     */
    public Object resolveAttributeNullValue(IQueryableAttribute attribute) throws TeamRepositoryException {
        
        IProjectAreaHandle projectArea = null;
        if (attribute instanceof QueryableWorkItemAttribute) {
            projectArea = ((QueryableWorkItemAttribute)attribute).getAttribute().getProjectArea();
        }
        return adapt(attribute.getNullValue(), attribute, projectArea);
    }
    
    /**
     * Converts a raw value by attribute type; any type not matched below is returned unchanged.
     */
    private Object adapt(Object value, IQueryableAttribute attribute, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        
        String attributeType = attribute.getAttributeType();
        
        if (AttributeTypes.isEnumerationAttributeType(attributeType)) {
            
            IEnumeration<? extends ILiteral> enumeration = resolveEnumeration(attribute, projectArea);
            Identifier<? extends ILiteral> identifier = (Identifier<? extends ILiteral>)value;
            
            // Called on the raw type because the literal type is a wildcard. An identifier the
            // enumeration doesn't know becomes an ad-hoc literal named by its string id. A null
            // identifier with no literal returns null.
            ILiteral literal = ((IEnumeration)enumeration).findEnumerationLiteral(identifier);
            if (literal == null && identifier != null) {
                return createLiteral(projectArea, identifier.getStringIdentifier());
            }
            return literal;
        }

        if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
            
            // Always returns a list, which is empty when value is null. Each element is mapped
            // like a single enumeration value and input order is kept, so an unknown id becomes an
            // ad-hoc literal in its original position.
            ArrayList<Object> result = new ArrayList<Object>();
            if (value != null) {
                IEnumeration<? extends ILiteral> enumeration = resolveEnumeration(attribute, projectArea);
                for (Object object : (Collection<?>)value) {
                    Identifier<? extends ILiteral> identifier = (Identifier<? extends ILiteral>)object;
                    ILiteral literal = ((IEnumeration)enumeration).findEnumerationLiteral(identifier);
                    if (literal == null && identifier != null) {
                        result.add(createLiteral(projectArea, identifier.getStringIdentifier()));
                        continue;
                    }
                    result.add(literal);
                }
            }
            return result;
        }

        if ("duration".equals(attributeType)) {
            // A null duration maps to Duration.UNSPECIFIED; otherwise the Long is wrapped, e.g.
            // 3600000L becomes new Duration(3600000).
            return (value == null) ? Duration.UNSPECIFIED : new Duration(((Long)value).longValue());
        }
        if ("uuid".equals(attributeType)) {          
            // uuid attributes hold an access context id, resolved through the cache; a null id
            // yields null.
            return resolveAccessContext((UUID)value);
        }

        // Tag collections are joined into one comma-separated string; a tags value that is not a
        // collection is returned as is.
        if ("tags".equals(attributeType) && value instanceof Collection<?>) {
            return SeparatedStringList.toCommaSeparatedValue((Collection<String>)value);
        }
        return value;
    }

    /**
     * Cached per project area and attribute id, e.g. the key queryableAttribute/{area
     * uuid}/{attribute id}; a null result from the factory is cached as well.
     */
    public IQueryableAttribute resolveAttribute(String attributeId, IQueryableAttributeFactory factory, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_QUERYABLE_ATTRIBUTE, projectArea.getItemId().getUuidValue(), attributeId);
        if (fCache.containsKey(key)) {
            return (IQueryableAttribute)fCache.get(key);
        }
        IQueryableAttribute result = factory.findAttribute(projectArea, attributeId, fWorkItemCommon.getAuditableCommon(), null);
        fCache.put(key, result);
        return result;
    }

    /**
     * Collects the project area's attributes that apply to this work item: built-in and internal
     * ones, plus custom attributes declared by its type or carried by the item. The type lookup
     * tries the type cache of IWorkItemCommon first and then a repository lookup. If neither finds
     * the type, only the item's own custom attributes count.
     */
    public List<IAttribute> resolveAttributes(IWorkItem workItem) throws TeamRepositoryException {
        
        IProjectAreaHandle projectArea = workItem.getProjectArea();
        
        String workItemType = workItem.getWorkItemType();
        IWorkItemType type = fWorkItemCommon.findCachedWorkItemType(projectArea, workItemType);
        if (type == null) {
            type = fWorkItemCommon.findWorkItemType(projectArea, workItemType, null);
        }
        
        // Custom attributes arrive as handles, while the loop below tests full IAttribute objects
        // against this set.
        ItemHandleAwareHashSet<IAttributeHandle> workItemAttributes = new ItemHandleAwareHashSet<IAttributeHandle>();
        if (type != null) {
            workItemAttributes.addAll(type.getCustomAttributes());
        }
        
        workItemAttributes.addAll(workItem.getCustomAttributes());

        // Each attribute is resolved by iterating a cached list of attributes of the project area
        List<IAttribute> allAttributes = resolveProjectAreaAttributes(projectArea);
        
        List<IAttribute> result = new ArrayList<IAttribute>();
        // Result order follows the project area's attribute list, not the order of the custom
        // attribute handles.
        for (IAttribute attribute : allAttributes) {
            if (attribute.isBuiltIn() || attribute.isInternal()
                    || workItemAttributes.contains(attribute)) {
                result.add(attribute);
            }
        }
        
        return result;
    }
    
    /**
     * One findAttributes call per project area for the life of this resolver.
     */
    private List<IAttribute> resolveProjectAreaAttributes(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_ATTRIBUTES, projectArea.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (List<IAttribute>)fCache.get(key);
        }
        List<IAttribute> result = fWorkItemCommon.findAttributes(projectArea, null);
        fCache.put(key, result);
        return result;
    }
    
    /**
     * Cached per attribute item id.
     */
    public IProviderConfiguration resolveProvider(IAttribute attribute) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_PROVIDER_CONFIGURATION, attribute.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (IProviderConfiguration)fCache.get(key);
        }
        IProviderConfiguration result = fWorkItemCommon.getProviderConfiguration(attribute, null);
        fCache.put(key, result);
        return result;
    }
    /**
     * Hierarchical category name, cached per category item id.
     */
    public String resolveCategoryName(ICategoryHandle handle) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_CATEGORY_NAME, handle.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (String)fCache.get(key);
        }
        String result = fWorkItemCommon.resolveHierarchicalName(handle, null);
        fCache.put(key, result);
        return result;
    }
    /**
     * Iteration path text built by IterationsHelper, cached per iteration item id.
     */
    public String resolveIterationName(IIterationHandle handle) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_ITERATION_NAME, handle.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (String)fCache.get(key);
        }
        String result = IterationsHelper.createIterationPath(handle, fWorkItemCommon.getAuditableCommon(), null);
        fCache.put(key, result);
        return result;
    }
    /**
     * A cached auditable is reused only if it satisfies the requested profile. Otherwise it is
     * fetched again and the fresh result replaces the entry. resolveAuditables reads the same
     * keys, so the two methods see each other's entries.
     */
    @SuppressWarnings("unchecked")
    public <R extends IAuditable> R resolveAuditable(IAuditableHandle handle, ItemProfile<R> profile) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_AUDITABLE, handle.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            R cached = (R) fCache.get(key);
            if (profile.isMatched(cached)) {
                return cached;
            }
        }
        R result = (R)fWorkItemCommon.getAuditableCommon().resolveAuditable(handle, profile, null);
        fCache.put(key, result);
        return result;
    }
    /**
     * Batch form of resolveAuditable. Cache hits that match the profile fill their slot directly;
     * each miss leaves a null slot and records its position. For example, handles [a, b, c] with
     * only b cached give indexes [0, 2], and the two fetched items are written into slots 0 and 2.
     * Fetched items are not stored in the cache by this method.
     */
    @SuppressWarnings("unchecked")
    public <R extends IAuditable> List<R> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<R> profile) throws TeamRepositoryException {
        List<R> result = new ArrayList<R>(handles.size());
        List<Integer> indexes = new LinkedList<Integer>();
        List<IAuditableHandle> toBeResolved = new LinkedList<IAuditableHandle>();
        for (int idx=0; idx <handles.size(); idx++) {
            IAuditableHandle handle = handles.get(idx);
            String key = createKey(KEY_PREFIX_AUDITABLE, handle.getItemId().getUuidValue());
            if (fCache.containsKey(key)) {
                R cached = (R)fCache.get(key);
                if (profile.isMatched(cached)) {
                    result.add(cached);
                    continue;
                }
            }
            result.add(null);
            indexes.add(idx);
            toBeResolved.add(handle);
        }
        
        // Called even when every handle was a cache hit, in which case the list passed is empty.
        List<R> resolved = fWorkItemCommon.getAuditableCommon().resolveAuditablesPermissionAware(toBeResolved, profile, null);
        
        Iterator resIt=resolved.iterator();
        Iterator indIt = indexes.iterator();
        // Pairs each fetched item with the next recorded position, so the fetched list has to
        // match toBeResolved position for position.
        while (resIt.hasNext()) {
        	R curRes = (R)resIt.next();
        	Integer curInd = (Integer)indIt.next();
        	result.set(curInd, (R)curRes);
        }
        
        return result;
    }
    
    /**
     * Cached per work item item id.
     */
    public IWorkItemReferences resolveReferences(IWorkItem workItem) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_REFERENCES, workItem.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (IWorkItemReferences)fCache.get(key);
        }
        IWorkItemReferences result = fWorkItemCommon.resolveWorkItemReferences(workItem, null);
        fCache.put(key, result);
        return result;
    }
    
    /**
     * The key joins the project area property name with the work item's own id, so the process
     * area is stored once per work item.
     */
    protected IProcessAreaHandle resolveProcessArea(IWorkItem workItem) throws TeamRepositoryException {
        String key = createKey(IWorkItem.PROJECT_AREA_PROPERTY, workItem.getItemId().getUuidValue());
        if (fCache.containsKey(key)) {
            return (IProcessAreaHandle)fCache.get(key);
        }
        IProcessAreaHandle result = fWorkItemCommon.findProcessArea(workItem, null);
        fCache.put(key, result);
        return result;
    }
    
    /**
     * A null context id returns null before any key is built or lookup made.
     */
    protected Object resolveAccessContext(UUID contextId) {
        if (contextId == null) return null;
        
        String key = createKey(IWorkItem.CONTEXT_ID_PROPERTY, contextId.getUuidValue());
        if (fCache.containsKey(key)) {
            return fCache.get(key);
        }
        Object result = fWorkItemCommon.getAuditableCommon().resolveAccessContext(contextId, null);
        fCache.put(key, result);
        return result;
        
        
    }
    
	/**
	 * The workflow is keyed by project area and type id, so work items of the same type share one
	 * lookup, and a null result is cached too.
	 */
	protected IWorkflowInfo resolveWorkflowInfo(IWorkItem workItem) throws TeamRepositoryException {
        String key = createKey(IWorkItem.WORKFLOW_SURROGATE_PROPERTY, workItem.getProjectArea().getItemId().getUuidValue(), workItem.getWorkItemType());
        if (fCache.containsKey(key)) {
            return (IWorkflowInfo)fCache.get(key);
        }
        IWorkflowInfo result = fWorkItemCommon.findWorkflowInfo(workItem, null);
        fCache.put(key, result);
        return result;
	}
	
    /**
     * Keyed like the workflow lookup by project area and type id, using a different prefix.
     */
    protected IWorkItemType resolveWorkItemType(IWorkItem workItem) throws TeamRepositoryException {
        String key = createKey(IWorkItem.TYPE_PROPERTY, workItem.getProjectArea().getItemId().getUuidValue(), workItem.getWorkItemType());
        if (fCache.containsKey(key)) {
            return (IWorkItemType)fCache.get(key);
        }
        IWorkItemType result = fWorkItemCommon.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
        fCache.put(key, result);
        return result;
    }
    
    /**
     * Cached per project area and attribute identifier; the cast requires a work-item-backed
     * queryable attribute.
     */
    protected IEnumeration<? extends ILiteral> resolveEnumeration(IQueryableAttribute attribute, IProjectAreaHandle projectArea) throws TeamRepositoryException {
        String key = createKey(KEY_PREFIX_ENUMERATION, projectArea.getItemId().getUuidValue(), attribute.getIdentifier());
        if (fCache.containsKey(key)) {
            return (IEnumeration<? extends ILiteral>)fCache.get(key);
        }
        IEnumeration<? extends ILiteral> result = fWorkItemCommon.resolveEnumeration(((QueryableWorkItemAttribute)attribute).getAttribute(), null);
        fCache.put(key, result);
        return result;
    }

    
    /**
     * Joins the parts with '/', e.g. ("attributes", "abc") gives "attributes/abc".
     */
    private String createKey(String ... parts) {
        StringBuffer result = new StringBuffer();
        for (int idx=0; idx<parts.length; idx++) {
            if (idx>0) {
                result.append('/');
            }
            result.append(parts[idx]);
        }
        return result.toString();
    }
    
    /**
     * The name falls back to the raw state id when the workflow gives none. A null identifier
     * keeps whatever name the workflow returns and uses "null" as the literal's id.
     */
    private static ILiteral createStateLiteral(IProjectAreaHandle projectArea, Identifier<IState> identifier, IWorkflowInfo workflowInfo) {
        String name = workflowInfo.getStateName(identifier);
        if (name == null && identifier != null) {
            name = identifier.getStringIdentifier();
        }
        URL url = workflowInfo.getStateIconName(identifier);
        String stateIdentifier = (identifier != null) ? identifier.getStringIdentifier() : NULL_IDENTIFIER;
        return new State(projectArea, workflowInfo.getIdentifier(), stateIdentifier, name, url);
    }

    /**
     * Same rules as createStateLiteral, applied to the workflow's resolution names and icons.
     */
    private static ILiteral createResolutionLiteral(IProjectAreaHandle projectArea, Identifier<IResolution> identifier, IWorkflowInfo workflowInfo) {
        String name = workflowInfo.getResolutionName(identifier);
        if (name == null && identifier != null) {
            name = identifier.getStringIdentifier();
        }
        URL iconUrl = workflowInfo.getResolutionIconName(identifier);
        
        String resolutionIdentifier = (identifier != null) ? identifier.getStringIdentifier() : NULL_IDENTIFIER;
        
        return new Resolution(projectArea, workflowInfo.getIdentifier(), resolutionIdentifier, name, iconUrl);
    }
    
    private Object createEmptyWorkflowLiteral(IProjectAreaHandle projectAreaHandle) {
        return new ConfigurationItem(projectAreaHandle, NULL_IDENTIFIER, "", null, -1);
    }
    
    /**
     * Ad-hoc literal for an identifier the enumeration lacks, using the identifier as its name
     * too.
     */
    private Object createLiteral(IProjectAreaHandle projectAreaHandle, String identifier) {
        return new ConfigurationItem(projectAreaHandle, identifier, identifier, null, -1);
    }
    
    /**
     * Placeholder type with an empty name and the given id, used when the work item's type cannot
     * be found.
     */
    private IWorkItemType createEmptyWorkItemType(IProjectAreaHandle projectAreaHandle, String identifier) {
        return new WorkItemType(projectAreaHandle, identifier, "", Collections.EMPTY_LIST, identifier, Collections.EMPTY_LIST, null, null, -1);
    }
}
