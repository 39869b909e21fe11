// Stand-in for the host platform's WorkItemTemplateFacade: the attribute facade of work item templates.
// Public attribute names are the internal ones (public "type" and "identifier" stand for the work
// item type and the template-local id); the template's identifier, title and description are Dublin
// Core elements, everything else is in the change request namespace. A link end point's public name
// is its id (e.g. parent), an attribute type's is its own (a variable's type). Values are written as text: an
// item as its UUID, a timestamp as its milliseconds, an enumeration literal as its id, HTML as XML, a list (tags,
// a contributor or enumeration list) as its elements' texts separated by commas.
package com.ibm.team.workitem.common.internal.template;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacade;
import com.ibm.team.workitem.common.internal.identifiers.IInternalAttributeIdentifiers;
import com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemTemplateFacade extends AttributeFacade {

	private static final String RTC_NS = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$
	private static final String DC_NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final List<String> DUBLIN_CORE = Arrays.asList("identifier", "title", "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** Attributes that the repository sets, or that a template keeps apart (comments). */
	private static final List<String> UNSUPPORTED = Arrays.asList("id", "type", "state", "resolution", "creator", "creationDate", "modified", "modifiedBy", "projectArea", "comments", "subscriptions"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

	private final IProjectAreaHandle fProjectArea;
	private final IWorkItemCommon fWorkItemCommon;

	public WorkItemTemplateFacade(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
		fProjectArea = projectArea;
		fWorkItemCommon = workItemCommon;
	}

	/** Whether a template carries the attribute: not one that the repository sets. */
	public static boolean isSupportedWorkItemAttribute(IAttribute attribute) {
		return attribute != null && !UNSUPPORTED.contains(attribute.getIdentifier());
	}

	/** Whether the value is what a new work item has: empty, or the unassigned contributor. */
	public static boolean isDefaultValue(IWorkItemCommon workItemCommon, IAttribute attribute, IWorkItem workItem, Object value) {
		if (value instanceof IItemHandle)
			return DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(((IItemHandle) value).getItemId());
		if (value instanceof Collection)
			return ((Collection<?>) value).isEmpty();
		if (value instanceof XMLString)
			return ((XMLString) value).getXMLText().length() == 0;
		return value == null || value instanceof String && ((String) value).length() == 0;
	}

	/** The end point of a registered link type with that id that refers to work items, or null. */
	private static com.ibm.team.links.common.registry.IEndPointDescriptor endPoint(String id) {
		for (com.ibm.team.links.common.registry.ILinkType type : com.ibm.team.links.common.internal.registry.LinkTypeRegistry.INSTANCE.allEntries())
			for (com.ibm.team.links.common.registry.IEndPointDescriptor end : new com.ibm.team.links.common.registry.IEndPointDescriptor[] { type.getSourceEndPointDescriptor(), type.getTargetEndPointDescriptor() })
				if (end != null && id.equals(end.getId()) && IWorkItem.ITEM_TYPE.equals(end.getReferencedItemType()))
					return end;
		return null;
	}

	private IAttribute attribute(Identifier<?> identifier) {
		return identifier == null ? null : fWorkItemCommon.findAttribute(fProjectArea, identifier.getStringIdentifier(), null);
	}

	@SuppressWarnings("unchecked")
	public <T> Identifier<T> getInternalIdentifier(Identifier<?> publicIdentifier) {
		if (publicIdentifier == null)
			return null;
		String name = publicIdentifier.getStringIdentifier();
		if ("type".equals(name)) //$NON-NLS-1$
			return (Identifier<T>) IInternalAttributeIdentifiers.WORKITEM_TYPE;
		if ("identifier".equals(name)) //$NON-NLS-1$
			return (Identifier<T>) IInternalAttributeIdentifiers.WORKITEM_IDENTIFIER;
		if (publicIdentifier.getType() == com.ibm.team.workitem.common.internal.identifiers.IAttributeType.class)
			return (Identifier<T>) publicIdentifier;
		if (attribute(publicIdentifier) == null && endPoint(name) != null)
			return (Identifier<T>) Identifier.create(com.ibm.team.links.common.ILink.class, name);
		return attribute(publicIdentifier) == null ? null : (Identifier<T>) Identifier.create(IAttribute.class, name);
	}

	@SuppressWarnings("unchecked")
	public <T> Identifier<T> getPublicIdentifier(Identifier<?> internalIdentifier) {
		if (internalIdentifier != null && internalIdentifier.getType() == com.ibm.team.links.common.ILink.class)
			return endPoint(internalIdentifier.getStringIdentifier()) == null ? null : (Identifier<T>) Identifier.create(IPublicAttribute.class, internalIdentifier.getStringIdentifier());
		return attribute(internalIdentifier) == null ? null : (Identifier<T>) Identifier.create(IPublicAttribute.class, internalIdentifier.getStringIdentifier());
	}

	public String getNamespace(Identifier<?> identifier) {
		return identifier.getType() == IPublicAttribute.class && DUBLIN_CORE.contains(identifier.getStringIdentifier()) ? DC_NS : RTC_NS;
	}

	public String qualify(Identifier<?> identifier) {
		String namespace = getNamespace(identifier);
		return Namespaces.getNamespaces(namespace).get(namespace) + ':' + identifier.getStringIdentifier();
	}

	/** None is: a list is one value of a template, its elements separated by commas (the template's reader takes one text per attribute). */
	public boolean isMultiValueAttribute(Identifier<?> internalIdentifier) {
		return false;
	}

	public String getPublicValue(Identifier<?> internalIdentifier, Object internalValue) {
		if (internalValue == null)
			return null;
		if (internalValue instanceof IItemHandle)
			return ((IItemHandle) internalValue).getItemId().getUuidValue();
		if (internalValue instanceof XMLString)
			return ((XMLString) internalValue).getXMLText();
		if (internalValue instanceof Timestamp)
			return String.valueOf(((Timestamp) internalValue).getTime());
		if (internalValue instanceof Identifier)
			return ((Identifier<?>) internalValue).getStringIdentifier();
		if (internalValue instanceof Collection) {
			StringBuilder text = new StringBuilder();
			for (Object each : (Collection<?>) internalValue)
				text.append(text.length() == 0 ? "" : ",").append(getPublicValue(internalIdentifier, each)); //$NON-NLS-1$ //$NON-NLS-2$
			return text.toString();
		}
		return internalValue.toString();
	}

	/**
	 * The value of the attribute of that name from its text, by the attribute's type; the text itself
	 * for a Dublin Core element (the template's identifier, title and description, or a description)
	 * and where no attribute has the name.
	 */
	public Object getInternalValue(Identifier<?> publicIdentifier, Object publicValue) {
		if (publicIdentifier != null && publicIdentifier.getType() == com.ibm.team.links.common.ILink.class)
			return endPoint(publicIdentifier.getStringIdentifier()); // a link's end point
		IAttribute attribute = attribute(publicIdentifier);
		if (publicValue == null || attribute == null || DUBLIN_CORE.contains(publicIdentifier.getStringIdentifier()))
			return publicValue;
		String text = publicValue.toString();
		String type = attribute.getAttributeType();
		if (!AttributeTypes.isListAttributeType(type))
			return internalValue(type, text);
		List<Object> values = new ArrayList<Object>(); // the elements, by the list's element type
		for (String each : text.length() == 0 ? new String[0] : text.split(",")) //$NON-NLS-1$
			values.add(internalValue(AttributeTypes.getContainedType(type), each));
		return values;
	}

	private static Object internalValue(String type, String text) {
		if (AttributeTypes.isItemAttributeType(type)) {
			IItemType itemType = "interval".equals(type) ? IIteration.ITEM_TYPE : AttributeTypes.getItemType(type); //$NON-NLS-1$
			return itemType == null ? text : itemType.createItemHandle(UUID.valueOf(text), null);
		}
		if (AttributeTypes.HTML_TYPES.contains(type))
			return XMLString.createFromXMLText(text);
		if ("integer".equals(type)) //$NON-NLS-1$
			return Integer.valueOf(text);
		if ("long".equals(type) || "duration".equals(type)) //$NON-NLS-1$ //$NON-NLS-2$
			return Long.valueOf(text);
		if ("uuid".equals(type)) //$NON-NLS-1$
			return UUID.valueOf(text);
		if ("boolean".equals(type)) //$NON-NLS-1$
			return Boolean.valueOf(text);
		if ("timestamp".equals(type)) //$NON-NLS-1$
			return new Timestamp(Long.parseLong(text));
		if ("tags".equals(type)) //$NON-NLS-1$
			return text.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split(","))); //$NON-NLS-1$
		if (AttributeTypes.isEnumerationAttributeType(type))
			return Identifier.create(ILiteral.class, text);
		return text;
	}
}
