/*
 * Resolves a queryable attribute to the query-model node or field it denotes, starting from a root
 * dynamic query model. The parent node is found by walking the attribute's ancestor path and
 * turning each non-link step into a reference; the result is cached per instance. State-extension
 * attributes are not direct fields. Their type name picks an extensions property on the parent,
 * and the value reference or field of that property stands for the attribute. Item-valued
 * extensions can be narrowed to a concrete item query model taken from a static table.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExtensibleItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.QueryException;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.query.BaseAttachmentQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseCategoryQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseDeliverableQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class ReferencePath
{
    /**
     * Extension entries carry a key field and a value field. getField and getReference resolve the
     * value side for a state-extension attribute, and getStateExtensionKeyField returns the key
     * side.
     */
    static final String STATE_EXTENSIONS_KEY = "key"; //$NON-NLS-1$
    static final String STATE_EXTENSIONS_VAL = "value"; //$NON-NLS-1$
    
    /**
     * Several type names share one property. For example, mediumHtml, tags and eSignature all map
     * to the medium string extensions, and duration maps to the long extensions, as long does.
     */
    private static HashMap<String, String> fgStateExtensionTypeMap = new HashMap<String, String>();
    /**
     * Gives the root query model used to narrow an item-valued extension reference. An item type
     * missing from this map cannot be narrowed and keeps the untyped value reference.
     */
    private static HashMap<IItemType, IItemQueryModel> fgItemQueryModelMap;

    static {
        fgStateExtensionTypeMap.put("smallString", IExtensibleItem.STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("mediumString", IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("mediumHtml", IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("html", IExtensibleItem.LARGE_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("string", IExtensibleItem.LARGE_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("boolean", IExtensibleItem.BOOLEAN_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("integer", IExtensibleItem.INT_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("long", IExtensibleItem.LONG_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("decimal", IExtensibleItem.BIG_DECIMAL_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("timestamp", IExtensibleItem.TIMESTAMP_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("tags", IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("duration", IExtensibleItem.LONG_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("eSignature", IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
        fgStateExtensionTypeMap.put("wiki", IExtensibleItem.LARGE_STRING_EXTENSIONS_QUERY_PROPERTY); //$NON-NLS-1$
    }

    static {
        fgItemQueryModelMap = new HashMap<IItemType, IItemQueryModel>();
        fgItemQueryModelMap.put(IContributor.ITEM_TYPE, BaseContributorQueryModel.ContributorQueryModel.ROOT);
        fgItemQueryModelMap.put(IWorkItem.ITEM_TYPE, BaseWorkItemQueryModel.WorkItemQueryModel.ROOT);
        fgItemQueryModelMap.put(IAttachment.ITEM_TYPE, BaseAttachmentQueryModel.AttachmentQueryModel.ROOT);
        fgItemQueryModelMap.put(ICategory.ITEM_TYPE, BaseCategoryQueryModel.CategoryQueryModel.ROOT);
        fgItemQueryModelMap.put(IDeliverable.ITEM_TYPE, BaseDeliverableQueryModel.DeliverableQueryModel.ROOT);
        fgItemQueryModelMap.put(IIteration.ITEM_TYPE, BaseIterationQueryModel.IterationQueryModel.ROOT);
        fgItemQueryModelMap.put(ITeamArea.ITEM_TYPE, BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT);
        fgItemQueryModelMap.put(IProjectArea.ITEM_TYPE, BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT);
    }
    
    private final IQueryableAttribute fAttribute;
    private final IDynamicQueryModel fRoot;
    /**
     * Computed on first use by getParentReference and reused after that, since root and attribute
     * are fixed for the instance.
     */
    private IDynamicQueryModel fParentReference;
    
    public ReferencePath(IDynamicQueryModel root, IQueryableAttribute attribute) {
        fRoot = root;
        fAttribute = attribute;
    }
    
    public static IItemQueryModel getItemQueryModel(IItemType type) {
        Assert.isNotNull(type);
        return fgItemQueryModelMap.get(type);
    }
    
    /**
     * Returns false only when getField throws QueryException, which happens when a state-extension
     * attribute has a type that getExtensionsQueryProperty cannot map. Other exceptions propagate.
     */
    public boolean isField() {
    	try {
    		getField();
    		return true;
		} catch (QueryException e) {
		}
		return false;
	}
    
    /**
     * QueryException is unchecked here, so an unmappable state-extension type escapes this method.
     * Callers that only need a yes or no answer use isField.
     */
    public IField getField() {
        if (fAttribute.isStateExtension()) {
            // For a state extension the attribute's identifier is not used. Instead, the value
            // field of the extensions model chosen by its type is returned.
            IDynamicQueryModel stateExtensions = getStateExtensionQueryModel(getParentReference(), fAttribute);
            return stateExtensions.getField(STATE_EXTENSIONS_VAL);
        }
        return getParentReference().getField(fAttribute.getIdentifier());
    }
    
    public IDynamicQueryModel getReference() {
    	return getReference(false);
    }
    
    /**
     * With cast true, an item-valued state extension is narrowed to the target item's query model,
     * so fields of that item can be reached from the result.
     */
    public IDynamicQueryModel getReference(boolean cast) {
        return getReference(getParentReference(), fAttribute, cast);
    }
    
    private static IDynamicQueryModel getReference(IDynamicQueryModel parent, IQueryableAttribute attribute, boolean cast) {
        if (attribute.isStateExtension()) {
            IDynamicQueryModel stateExtensions = getStateExtensionQueryModel(parent, attribute);
            IDynamicQueryModel valueModel = stateExtensions.getReference(STATE_EXTENSIONS_VAL);
            // Narrowing happens only when AttributeTypes gives an item type that
            // fgItemQueryModelMap has a model for. For example, an item type absent from the map
            // leaves iqm null, and valueModel is returned unchanged.
            if (cast) {
            	IItemType itemType = AttributeTypes.getItemType(attribute.getAttributeType());
            	IItemQueryModel iqm = itemType != null ? getItemQueryModel(itemType) : null;
            	if (iqm != null) {
            		// The value model is cast to a single-item query model, retyped to iqm by
            		// _target, and AbstractQueryPathModel.getImplementation supplies the dynamic
            		// model that is returned.
            		return AbstractQueryPathModel.getImplementation(((ISingleItemQueryModel) valueModel)._target(iqm));
            	}
            }
            return valueModel;
        }
        return parent.getReference(attribute.getIdentifier());
    }
    
    public IDynamicQueryModel getParentReference() {
        if (fParentReference == null) {
            IDynamicQueryModel parent = fRoot;
            // An attribute with no parent resolves against the root itself.
            if (fAttribute.getParent() != null) {
                List<IQueryableAttribute> path = QueryableAttributePath.getPath(fAttribute.getParent());
                // Each step is resolved with cast true, so that after an item-valued extension
                // step the next step finds its fields on the narrowed model.
                for (IQueryableAttribute step : path) {
                    // Skip QueryableLinkAttribute
                	if (!(step instanceof QueryableLinkAttribute))
                		parent = getReference(parent, step, true);
                }
            }
            fParentReference = parent;
        }
        return fParentReference;
    }

    public IDynamicQueryModel getStateExtensionQueryModel() {
        return getStateExtensionQueryModel(getParentReference(), fAttribute);
    }
    
    /**
     * Returns null for attributes that are not state extensions. For state extensions, the
     * property name chosen by type is resolved as a reference on parent.
     */
    private static IDynamicQueryModel getStateExtensionQueryModel(IDynamicQueryModel parent, IQueryableAttribute attribute) {
        if (attribute.isStateExtension()) {
            String id = getExtensionsQueryProperty(attribute);
            return parent.getReference(id);
        }
        return null;
    }
    
    /**
     * Picks the typed extensions collection of the work item model that matches the property.
     * Non-extension attributes, and properties with no branch here such as the large string, item
     * and item list ones, give null.
     */
    public static IStateExtensions getStateExtensions(BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel, IQueryableAttribute attribute) {
        if (attribute.isStateExtension()) {
            String id = getExtensionsQueryProperty(attribute);
            if (IExtensibleItem.BOOLEAN_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.booleanExtensions();
            else if (IExtensibleItem.INT_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.intExtensions();
            else if (IExtensibleItem.LONG_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.longExtensions();
            else if (IExtensibleItem.STRING_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.stringExtensions();
            else if (IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.mediumStringExtensions();
            else if (IExtensibleItem.TIMESTAMP_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.timestampExtensions();
            else if (IExtensibleItem.BIG_DECIMAL_EXTENSIONS_QUERY_PROPERTY.equals(id))
                return workItemQueryModel.bigDecimalExtensions();
        }
        return null;
    }
    
    /**
     * Checks run in a fixed order and the first match wins: the table first, then enumeration,
     * enumeration list, the stringList type name, item and item list. For example, html resolves
     * from the table to the large string property, and an enumeration type absent from the table
     * resolves to the small string property.
     */
    private static String getExtensionsQueryProperty(IQueryableAttribute attribute) {
        String id = fgStateExtensionTypeMap.get(attribute.getAttributeType());
        if (id == null && AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
            id = IExtensibleItem.STRING_EXTENSIONS_QUERY_PROPERTY;
        }
        if (id == null && AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
            id = IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY;
        }
        if (id == null && "stringList".equals(attribute.getAttributeType())) { //$NON-NLS-1$
            id = IExtensibleItem.MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY;
        }
        if (id == null && AttributeTypes.isItemAttributeType(attribute.getAttributeType())) {
            id = WorkItem.ITEM_EXTENSIONS_PROPERTY;
        }
        if (id == null && AttributeTypes.isItemListAttributeType(attribute.getAttributeType())) {
            id = WorkItem.ITEM_LIST_EXTENSIONS_PROPERTY;
        }
        // A type that matches none of the checks raises QueryException with a localized message
        // naming the type.
        if (id == null) {
            String message = NLS.bind(com.ibm.team.workitem.common.internal.expression.Messages.getString("ReferencePath.UNKNOWN_STATE_EXTENSION_TYPE"), //$NON-NLS-1$
                    attribute.getAttributeType(), new Object[0]);
            throw new QueryException(message);
        }
        return id;
    }

    /**
     * Resolves from the item type's own query model rather than from a parent path. Returns null
     * when the attribute is not a state extension, and an unmappable extension type raises
     * QueryException.
     */
    public static IStringField getStateExtensionKeyField(IItemType itemType, IQueryableAttribute attribute) {
    	IDynamicQueryModel stateExtensions = getStateExtensionQueryModel(itemType.getQueryModel(), attribute);
        return (IStringField) (stateExtensions == null ? null : stateExtensions.getField(STATE_EXTENSIONS_KEY));
    }
}
