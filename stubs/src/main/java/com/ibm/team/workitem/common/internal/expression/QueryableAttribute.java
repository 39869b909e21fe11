// Stand-in for the host platform's work item query model: a queryable attribute made from its descriptor; a child attribute, an attribute of the referenced item with its type, keeps its parent.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;

public class QueryableAttribute implements IQueryableAttribute {

	private final QueryableAttributeDescriptor fDescriptor;
	private final QueryableAttribute fParent;

	public QueryableAttribute(QueryableAttributeDescriptor descriptor) {
		this(descriptor, null);
	}

	public QueryableAttribute(String identifier, String attributeType, String displayName) {
		this(new QueryableAttributeDescriptor(identifier, displayName, attributeType));
	}

	private QueryableAttribute(QueryableAttributeDescriptor descriptor, QueryableAttribute parent) {
		fDescriptor = descriptor;
		fParent = parent;
	}

	public String getIdentifier() {
		return fDescriptor.getIdentifier();
	}

	/**
	 * An attribute of the value this attribute holds: the property of a getter of the value's interface (for an item or a list of
	 * items, the referenced item type's, whose query model has these fields and references), with the attribute type of the getter's
	 * value; null for any other identifier, and where the value has no such interface.
	 */
	public IQueryableAttribute getChildAttribute(String identifier) {
		Class<?> value = getValueInterface();
		for (java.lang.reflect.Method getter : value == null ? new java.lang.reflect.Method[0] : value.getMethods()) {
			String property = getter.getParameterCount() == 0 ? getter.getName().replaceFirst("^(get|is)(?=[A-Z])", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (property.length() > 0 && property.length() < getter.getName().length() && identifier.equals(java.beans.Introspector.decapitalize(property)))
				return new QueryableAttribute(new QueryableAttributeDescriptor(identifier, identifier, getAttributeType(getter.getReturnType())), this);
		}
		return null;
	}

	/** The interface of the value that this attribute holds: the item interface of the item type that it refers to, or null. */
	protected Class<?> getValueInterface() {
		String type = com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(getAttributeType());
		com.ibm.team.repository.common.IItemType itemType = "interval".equals(type) ? com.ibm.team.process.common.IIteration.ITEM_TYPE : com.ibm.team.workitem.common.model.AttributeTypes.getItemType(type); //$NON-NLS-1$
		return itemType == null ? null : com.ibm.team.repository.common.IItemType.ItemHandles.itemInterface(itemType);
	}

	/** The attribute type of values of this class: an item type's for its handles, else string, boolean, integer, long, timestamp or null. */
	private static String getAttributeType(Class<?> valueClass) {
		com.ibm.team.repository.common.IItemType itemType = com.ibm.team.repository.common.IItemType.ItemHandles.itemType(valueClass);
		if (itemType != null) // an iteration's: interval, as the registry types iterations
			return itemType == com.ibm.team.process.common.IIteration.ITEM_TYPE ? "interval" : com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(itemType) == null ? null : com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(itemType).getIdentifier(); //$NON-NLS-1$
		if (java.util.Date.class.isAssignableFrom(valueClass))
			return "timestamp"; //$NON-NLS-1$
		return valueClass == String.class ? "string" : valueClass == boolean.class || valueClass == Boolean.class ? "boolean" : valueClass == int.class || valueClass == Integer.class ? "integer" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: valueClass == long.class || valueClass == Long.class ? "long" : null; //$NON-NLS-1$
	}

	/** The attribute this child attribute was taken from (null for a top-level one). */
	public IQueryableAttribute getParent() {
		return fParent;
	}

	@Override
	public String toString() {
		return fParent == null ? getIdentifier() : fParent + "." + getIdentifier(); //$NON-NLS-1$
	}

	public String getDisplayName() {
		return fDescriptor.getDisplayName();
	}

	public String getAttributeType() {
		return fDescriptor.getAttributeType();
	}

	public boolean isSynthetic() {
		return false;
	}

	/** The stand-in reads no attribute values from work items. */
	public Object getValue(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.expression.variables.IEvaluationContext context, Object monitor) {
		return null;
	}

	/** The value that stands for "unset": null for the stand-in's attribute types. */
	public Object getNullValue() {
		return null;
	}

	public boolean isStateExtension() {
		return false;
	}

	public Object hasNullValue() {
		return null;
	}
}
