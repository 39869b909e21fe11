// Stand-in for the host platform's AttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeIdentifiers {

	public static final java.util.List<AttributeDescriptor> ATTRIBUTE_DESCRIPTORS = new java.util.ArrayList<AttributeDescriptor>();

	/** The built-in attributes: identifier, type, name, read-only (set on creation or by the system, not by a client), full-text kind (the index reads the summary as the name, the description and the comments as the content and the tags as tags). */
	static {
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("id", "integer", "Id", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("summary", "mediumHtml", "Summary", false, "_name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("description", "html", "Description", false, "_content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("type", "type", "Type", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("state", "smallString", "Status", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("resolution", "smallString", "Resolution", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("priority", "priority", "Priority", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("severity", "severity", "Severity", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("owner", "contributor", "Owned By", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("creator", "contributor", "Created By", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("creationDate", "timestamp", "Creation Date", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("modified", "timestamp", "Modified Date", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("modifiedBy", "contributor", "Modified By", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("category", "category", "Filed Against", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("target", "interval", "Planned For", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("projectArea", "projectArea", "Project Area", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("tags", "tags", "Tags", false, "_tags")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("comments", "comments", "Discussion", false, "_content")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("approvals", "approvals", "Approvals", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("subscriptions", "subscriptions", "Subscribed By", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("foundIn", "deliverable", "Found In", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("resolver", "contributor", "Resolved By", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("dueDate", "timestamp", "Due Date", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("resolutionDate", "timestamp", "Resolution Date", true, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("timeSpent", "duration", "Time Spent", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("duration", "duration", "Estimate", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("correctedEstimate", "duration", "Corrected Estimate", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ATTRIBUTE_DESCRIPTORS.add(new AttributeDescriptor("contextId", "uuid", "Access Context", false, IAttribute.FULL_TEXT_KIND_DEFAULT)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The built-in attributes of the 3.0 model that a project area may not declare. */
	public static final java.util.Set<String> BUILT_IN_3_0 = new java.util.HashSet<String>();
}
