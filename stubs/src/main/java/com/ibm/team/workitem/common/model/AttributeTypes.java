// Stand-in for the host platform's AttributeTypes: the registry of work item attribute types by their
// identifier ("string", "integer", "contributor", "enumeration ids", "<type>List", ...), grouped into kinds.
package com.ibm.team.workitem.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AttributeTypes {

	private static Set<String> set(String... ids) {
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(ids)));
	}

	public static final Set<String> STRING_TYPES = set("smallString", "mediumString", "string"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static final Set<String> HTML_TYPES = set("html", "mediumHtml", "largeHtml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static final Set<String> EXTENDED_RICH_TEXT_TYPES = set("extendedRichText"); //$NON-NLS-1$

	public static final Set<String> NUMBER_TYPES = set("integer", "long", "decimal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final Set<String> OTHER_PRIMITIVE_TYPES = set("boolean", "timestamp", "duration", "uuid", "tags", "type", "stringList", "fileSize", "comments", "subscriptions", "approvals"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

	private static final Set<String> ITEM_TYPES = set("contributor", "category", "interval", "deliverable", "projectArea", "teamArea", "processArea", "workItem", "item", "iteration", "timeline"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

	private static final String LIST_SUFFIX = "List"; //$NON-NLS-1$

	/** The subscribers of a work item: a list of contributors under its own type id. */
	private static final String SUBSCRIPTIONS = "subscriptions"; //$NON-NLS-1$

	public static boolean isPrimitiveAttributeType(String id) {
		return STRING_TYPES.contains(id) || HTML_TYPES.contains(id) || EXTENDED_RICH_TEXT_TYPES.contains(id) || NUMBER_TYPES.contains(id) || OTHER_PRIMITIVE_TYPES.contains(id);
	}

	public static boolean isItemAttributeType(String id) {
		return ITEM_TYPES.contains(id);
	}

	public static boolean isListAttributeType(String id) {
		return id != null && (id.endsWith(LIST_SUFFIX) || SUBSCRIPTIONS.equals(id));
	}

	public static boolean isItemListAttributeType(String id) {
		return isListAttributeType(id) && isItemAttributeType(getContainedType(id));
	}

	/** Any other non-list type id names an enumeration, but for the workflow's resolutions (the OSLC attribute registry's type of the resolution attribute). */
	public static boolean isEnumerationAttributeType(String id) {
		return id != null && !isListAttributeType(id) && !isPrimitiveAttributeType(id) && !isItemAttributeType(id) && !"resolution".equals(id); //$NON-NLS-1$
	}

	public static boolean isEnumerationListAttributeType(String id) {
		return isListAttributeType(id) && isEnumerationAttributeType(getContainedType(id));
	}

	public static boolean isSupportedCustomAttributeType(String id) {
		return id != null && !"type".equals(id); //$NON-NLS-1$
	}

	/** The element type of a list type ("contributorList" and "subscriptions" give "contributor"); the id itself otherwise. */
	public static String getContainedType(String id) {
		return SUBSCRIPTIONS.equals(id) ? "contributor" : isListAttributeType(id) ? id.substring(0, id.length() - LIST_SUFFIX.length()) : id; //$NON-NLS-1$
	}

	public static AttributeType getContainerType(String id) {
		return AttributeType.forIdentifier(id + LIST_SUFFIX);
	}

	/** The attribute type of the items of this item type, or null. */
	public static AttributeType getAttributeType(com.ibm.team.repository.common.IItemType itemType) {
		for (String id : ITEM_TYPES)
			if (itemType != null && itemType.equals(getItemType(id)))
				return getAttributeType(id);
		return null;
	}

	public static AttributeType getAttributeType(String id) {
		return id == null ? null : AttributeType.forIdentifier(id);
	}

	/** The item type that an item attribute type refers to, or null. */
	public static com.ibm.team.repository.common.IItemType getItemType(String id) {
		switch (String.valueOf(id)) {
		case "contributor": return com.ibm.team.repository.common.IContributor.ITEM_TYPE; //$NON-NLS-1$
		case "category": return ICategory.ITEM_TYPE; //$NON-NLS-1$
		case "deliverable": return IDeliverable.ITEM_TYPE; //$NON-NLS-1$
		case "workItem": return IWorkItem.ITEM_TYPE; //$NON-NLS-1$
		case "projectArea": return com.ibm.team.process.common.IProjectArea.ITEM_TYPE; //$NON-NLS-1$
		case "teamArea": return com.ibm.team.process.common.ITeamArea.ITEM_TYPE; //$NON-NLS-1$
		case "iteration": return com.ibm.team.process.common.IIteration.ITEM_TYPE; //$NON-NLS-1$
		case "timeline": return com.ibm.team.process.common.IDevelopmentLine.ITEM_TYPE; //$NON-NLS-1$
		default: return null;
		}
	}
}
