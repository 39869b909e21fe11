// Stand-in for the host platform's OSLC attribute registry: the attribute type descriptors by type id, and look-ups of their attributes by id or by property and version.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public class AttributeRegistry {

	private static final AttributeRegistry INSTANCE = new AttributeRegistry();

	private final java.util.Map<String, IAttributeTypeDescriptor> fTypes = new java.util.HashMap<String, IAttributeTypeDescriptor>();

	public static AttributeRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized IAttributeTypeDescriptor getTypeDescriptor(String attributeType) {
		return fTypes.get(attributeType);
	}

	public java.util.Collection<IAttributeDescriptor> getAttributeDescriptor(String attributeType) {
		IAttributeTypeDescriptor type = getTypeDescriptor(attributeType);
		return type == null ? java.util.Collections.<IAttributeDescriptor> emptyList() : type.getAttributeDescriptors();
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, String identifier) {
		for (IAttributeDescriptor descriptor : getAttributeDescriptor(attributeType)) {
			if (identifier.equals(descriptor.getInternalIdentifier()) || identifier.equals(descriptor.getPublicIdentifier()))
				return descriptor;
		}
		return null;
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, com.ibm.team.calm.foundation.common.Property property, com.ibm.team.calm.foundation.common.oslc.Version version) {
		for (IAttributeDescriptor descriptor : getAttributeDescriptor(attributeType)) {
			if (descriptor.matchesVersion(version) && property.equals(descriptor.getProperty(version)))
				return descriptor;
		}
		return null;
	}

	public com.ibm.team.calm.foundation.common.CustomNamespaceContext getNamespaceContext(String attributeType, com.ibm.team.calm.foundation.common.oslc.Version version) {
		IAttributeTypeDescriptor type = attributeType == null ? null : getTypeDescriptor(attributeType);
		return type == null ? getDefaultNamespaceContext() : type.getNamespaceContext(version);
	}

	/** The prefixes of the vocabularies that every OSLC document may use, for resources without an attribute type (such as errors). */
	private static com.ibm.team.calm.foundation.common.CustomNamespaceContext getDefaultNamespaceContext() {
		com.ibm.team.calm.foundation.common.CustomNamespaceContext context = new com.ibm.team.calm.foundation.common.CustomNamespaceContext();
		context.setPrefixSuggestion("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://www.w3.org/2000/01/rdf-schema#", "rdfs"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://purl.org/dc/terms/", "dc"); // the prefix of OSLC 1.0 documents, still read //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://purl.org/dc/terms/", "dcterms"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/ns/core#", "oslc"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/ns/cm#", "oslc_cmx"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/xmlns/cm/1.0/", "oslc_cm"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion(com.ibm.team.calm.foundation.common.oslc.CALMIdentifiers.NAMESPACE_URI, "calm"); //$NON-NLS-1$
		context.setPrefixSuggestion("http://galbenia.net/ns/ui#", "ui"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://galbenia.net/ns/config#", "config"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://xmlns.com/foaf/0.1/", "foaf"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://jazz.net/ns/process#", "process"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://www.w3.org/2002/07/owl#", "owl"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://jazz.net/ns/acp#", "acp"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion(com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers.NAMESPACE_URI, "jp"); //$NON-NLS-1$
		return context;
	}

	private final java.sql.Timestamp fLastModified = new java.sql.Timestamp(System.currentTimeMillis());

	/** When the registry was loaded, for the entity tags of resources made from it. */
	public java.sql.Timestamp getLastModified() {
		return fLastModified;
	}

	/** The attribute type descriptors served in the given OSLC version (the stand-in serves each type in every version). */
	public synchronized java.util.Collection<IAttributeTypeDescriptor> getTypeDescriptors(com.ibm.team.calm.foundation.common.oslc.Version version) {
		return new java.util.ArrayList<IAttributeTypeDescriptor>(fTypes.values());
	}

	public boolean hasAttributeType(String attributeType) {
		return getTypeDescriptor(attributeType) != null;
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, String namespaceURI, String name, com.ibm.team.calm.foundation.common.oslc.Version version) {
		return getAttributeDescriptor(attributeType, new com.ibm.team.calm.foundation.common.Property(namespaceURI, name), version);
	}

	private static final String DCTERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final String CM_1 = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	private static final String CM_2 = "http://open-services.net/ns/cm#"; //$NON-NLS-1$
	private static final String RTC_CM = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$
	private static final String RTC_EXT = "http://galbenia.net/xmlns/prod/jazz/rtc/ext/1.0/"; //$NON-NLS-1$

	/* The built-in types: the work item with its attribute descriptors, and the literal value types. */
	{
		TypeDescriptor workItem = new TypeDescriptor("workItem", "ChangeRequest", CM_1, CM_2, false); //$NON-NLS-1$ //$NON-NLS-2$
		workItem.add("id", "identifier", DCTERMS, DCTERMS, "integer", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("summary", "title", DCTERMS, DCTERMS, "mediumHtml", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("description", "description", DCTERMS, DCTERMS, "largeHtml", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("type", "type", DCTERMS, DCTERMS, "type", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("state", "status", CM_1, CM_2, "state", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("resolution", "resolution", RTC_CM, RTC_CM, "resolution", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("creationDate", "created", DCTERMS, DCTERMS, "timestamp", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("modified", "modified", DCTERMS, DCTERMS, "timestamp", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("creator", "creator", DCTERMS, DCTERMS, "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("owner", "contributor", DCTERMS, DCTERMS, "contributor", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("modifiedBy", "modifiedBy", RTC_CM, RTC_CM, "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("category", "filedAgainst", RTC_CM, RTC_CM, "category", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("target", "plannedFor", RTC_CM, RTC_CM, "interval", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("projectArea", "projectArea", RTC_CM, RTC_CM, "projectArea", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(workItem);
		register(new TypeDescriptor("type", "Type", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("state", "Status", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("category", "Category", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("interval", "Iteration", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("contributor", "Person", "http://xmlns.com/foaf/0.1/", "http://xmlns.com/foaf/0.1/", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		register(new TypeDescriptor("projectArea", "ProjectArea", "http://jazz.net/ns/process#", "http://jazz.net/ns/process#", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String literal : new String[] { "string", "smallString", "mediumString", "largeString", "html", "mediumHtml", "largeHtml", "integer", "long", "float", "decimal", "boolean", "timestamp", "uuid", "duration", "tags" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$
			register(new TypeDescriptor(literal, xmlSchemaType(literal), "http://www.w3.org/2001/XMLSchema#", "http://www.w3.org/2001/XMLSchema#", true)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The XML Schema datatype of the values of a literal attribute type: string for text, HTML, ids and tags, dateTime for timestamps, long for durations (milliseconds), else the type's own name. */
	private static String xmlSchemaType(String literal) {
		return literal.endsWith("tring") || literal.endsWith("tml") || "uuid".equals(literal) || "tags".equals(literal) ? "string" : "timestamp".equals(literal) ? "dateTime" : "duration".equals(literal) ? "long" : literal; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	}

	/* The process and planning item types that the OSLC resources serve without attributes of their own here. */
	{
		register(new TypeDescriptor("teamArea", "TeamArea", "http://jazz.net/ns/process#", "http://jazz.net/ns/process#", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		register(new TypeDescriptor("timeline", "Timeline", "http://jazz.net/ns/process#", "http://jazz.net/ns/process#", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		register(new TypeDescriptor("deliverable", "Deliverable", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("literal", "Literal", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		String core = "http://open-services.net/ns/core#"; //$NON-NLS-1$
		TypeDescriptor shape = new TypeDescriptor("resourceShape", "ResourceShape", core, core, false); //$NON-NLS-1$ //$NON-NLS-2$
		shape.add("title", "title", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		shape.add("describes", "describes", null, core, "uri", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		shape.addInlinedCollection("property", "property", null, core, "propertyShape"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(shape);
		TypeDescriptor propertyShape = new TypeDescriptor("propertyShape", "Property", core, core, false); //$NON-NLS-1$ //$NON-NLS-2$
		propertyShape.add("title", "title", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String property : new String[] { "name", "occurs", "valueType", "readOnly", "propertyDefinition", "range", "representation", "defaultValue" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			propertyShape.add(property, property, core, core, "readOnly".equals(property) ? "boolean" : "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		propertyShape.addInlined("allowedValues", "allowedValues", core, "allowedValues"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		propertyShape.add("allowedValue", "allowedValue", core, core, "literal", true); // the values a property shape lists in place (a time sheet entry's time codes) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(propertyShape);
		// a work item's discussion (OSLC 2.0) with its comments, and a comment's values (CommentResource: its identifier, else the comment's getters)
		TypeDescriptor discussion = new TypeDescriptor("comments", "Discussion", core, core, false); //$NON-NLS-1$ //$NON-NLS-2$
		discussion.add("discussionAbout", "discussionAbout", null, core, "workItem", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		discussion.addCollection("comment", "comment", null, core, "comment"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(discussion);
		TypeDescriptor comment = new TypeDescriptor("comment", "Comment", core, core, false); //$NON-NLS-1$ //$NON-NLS-2$
		comment.add("identifier", "identifier", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		comment.add("content", "description", DCTERMS, "html", "content"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		comment.add("creator", "creator", DCTERMS, "contributor", "creator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		comment.add("creationDate", "created", DCTERMS, "timestamp", "creationDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		register(comment);
		TypeDescriptor category = (TypeDescriptor) fTypes.get("category"); //$NON-NLS-1$
		category.add("hierarchicalName", "hierarchicalName", RTC_CM, RTC_CM, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		category.add("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		category.add("archived", "archived", RTC_CM, "boolean", "archived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		category.add("projectArea", "projectArea", RTC_CM, "projectArea", "projectArea"); // a project area's categories are queried by it (the OSLC client's categories of a project area) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/* The stored queries, the workflow's actions and resolutions, the attachments and the work item's time sheet with its entries, served as resources of their own. */
	{
		register(new TypeDescriptor("query", "Query", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("action", "Action", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		register(new TypeDescriptor("resolution", "Resolution", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
		// a workflow state's, resolution's and action's identifier, name and icon, a state's group and an action's result state (WorkflowCollectionResource)
		for (String workflowType : new String[] { "state", "resolution", "action" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			TypeDescriptor type = (TypeDescriptor) fTypes.get(workflowType);
			type.add("identifier", "identifier", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			type.add("title", "title", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			type.add("iconUrl", "iconUrl", RTC_CM, RTC_CM, "image", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		((TypeDescriptor) fTypes.get("state")).add("group", "group", RTC_CM, RTC_CM, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		((TypeDescriptor) fTypes.get("action")).add("resultState", "resultState", RTC_CM, RTC_CM, "state", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// an attachment's name, description and content, which AttachmentResource reads from the item and its update sets
		TypeDescriptor attachment = new TypeDescriptor("attachment", "Attachment", RTC_CM, RTC_CM, false); //$NON-NLS-1$ //$NON-NLS-2$
		attachment.addUpdatable("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attachment.addUpdatable("description", "description", DCTERMS, "string", "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attachment.addUpdatable("content", "content", RTC_CM, "content", "content"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		register(attachment);
		((TypeDescriptor) fTypes.get("workItem")).add("timeSheet", "timeSheet", RTC_CM, RTC_CM, "timeSheet", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TypeDescriptor timeSheet = new TypeDescriptor("timeSheet", "TimeSheet", RTC_CM, RTC_CM, false); //$NON-NLS-1$ //$NON-NLS-2$
		timeSheet.add("entry", "entry", RTC_CM, RTC_CM, "timeSheetEntry", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(timeSheet);
		register(new TypeDescriptor("timeSheetEntry", "TimeSheetEntry", RTC_CM, RTC_CM, false)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * The work item's values that its resource computes itself (WorkItemResource): by internal identifier, else by
	 * the property of the request's version.
	 */
	{
		String core = "http://open-services.net/ns/core#", acp = "http://jazz.net/ns/acp#", rdf = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TypeDescriptor workItem = (TypeDescriptor) fTypes.get("workItem"); //$NON-NLS-1$
		for (String name : new String[] { "shortName", "statusName", "typeName" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			workItem.add(name, name, RTC_CM, RTC_CM, "string", true); //$NON-NLS-1$
		// the state predicates, in OSLC 2.0 as the change request's own (oslc_cm:closed, ...), by which its queries ask for them
		java.util.Iterator<com.ibm.team.calm.foundation.common.Property> predicates = com.ibm.team.workitem.common.internal.oslc.OSLCCMIdentifiersV2.PREDICATES.iterator();
		for (String name : new String[] { "isClosed", "isFixed", "isInProgress", "isApproved", "isReviewed", "isVerified" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			workItem.add(name, name, RTC_CM, RTC_CM, "boolean", true); //$NON-NLS-1$
			com.ibm.team.calm.foundation.common.Property predicate = predicates.next();
			((AttributeDescriptor) workItem.fAttributes.get(workItem.fAttributes.size() - 1)).addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, predicate.getName(), predicate.getNamespaceURI());
		}
		for (String name : new String[] { "teamArea", "repository" }) //$NON-NLS-1$ //$NON-NLS-2$
			workItem.add(name, name, RTC_CM, RTC_CM, name, true);
		workItem.add("progressTracking", "progressTracking", RTC_CM, RTC_CM, "progress", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("schedule", "schedule", RTC_CM, RTC_CM, "schedule", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// and those of the OSLC 2.0 vocabularies, in OSLC 2.0 only (no namespace in the default version)
		workItem.add("serviceProvider", "serviceProvider", null, core, "serviceProvider", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("instanceShape", "instanceShape", null, core, "resourceShape", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("shortId", "shortId", null, core, "integer", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("accessContext", "accessContext", null, core, "uri", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		workItem.add("accessControl", "accessControl", null, acp, "accessControl", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(new TypeDescriptor("accessControl", "AccessControl", acp, acp, false)); //$NON-NLS-1$ //$NON-NLS-2$
		// its own RDF type, which the documents write beside the work item type's (a collection)
		workItem.addCollection("rdfType", "type", null, rdf, "uri"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String name : new String[] { "projectArea", "teamArea", "iteration" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			workItem.add("process." + name, name, null, com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers.NAMESPACE_URI, "uri", true); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * The work item's link attributes: one per end point of a registered link type whose other end refers to
	 * work items (a symmetric type's one end once), named <link type id>.<end point id> in the rtc_cm namespace.
	 */
	{
		TypeDescriptor workItem = (TypeDescriptor) fTypes.get("workItem"); //$NON-NLS-1$
		for (com.ibm.team.links.common.registry.ILinkType linkType : com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.allEntries()) {
			com.ibm.team.links.common.registry.IEndPointDescriptor source = linkType.getSourceEndPointDescriptor();
			com.ibm.team.links.common.registry.IEndPointDescriptor target = linkType.getTargetEndPointDescriptor();
			if (source.getReferencedItemType() == com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE)
				workItem.fAttributes.add(new LinkAttribute(target));
			if (!com.ibm.team.workitem.common.model.WorkItemLinkTypes.isSymmetric(linkType) && target.getReferencedItemType() == com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE)
				workItem.fAttributes.add(new LinkAttribute(source));
		}
	}

	/* A reference at a link attribute's URI end: a resource elsewhere, of no RDF type known here. */
	{
		register(new TypeDescriptor("reference", "reference", RTC_CM, RTC_CM, false) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public com.ibm.team.calm.foundation.common.Property getProperty(com.ibm.team.calm.foundation.common.oslc.Version version) {
				return null;
			}
		});
	}

	/*
	 * The attribute resources: a type's attribute (AttributeResource) and a project area's attribute item
	 * (WorkItemAttributeResource), whose values are read from the attribute item's getters.
	 */
	{
		TypeDescriptor attribute = new TypeDescriptor("attribute", "Attribute", RTC_CM, RTC_CM, false); //$NON-NLS-1$ //$NON-NLS-2$
		attribute.add("identifier", "identifier", DCTERMS, "string", "identifier"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("title", "title", DCTERMS, "string", "displayName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("type", "type", DCTERMS, "string", "attributeType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("readOnly", "readOnly", RTC_CM, "boolean", "readOnly"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("internal", "internal", RTC_CM, "boolean", "internal"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("fullTextType", "fullTextType", RTC_CM, "string", "fullTextKind"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attribute.add("enumeration", "enumeration", RTC_CM, RTC_CM, "boolean", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		attribute.add("valueSet", "valueSet", RTC_CM, RTC_CM, "literal", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(attribute);
		String core = "http://open-services.net/ns/core#"; //$NON-NLS-1$
		TypeDescriptor allowedValues = new TypeDescriptor("allowedValues", "AllowedValues", core, core, false); //$NON-NLS-1$ //$NON-NLS-2$
		allowedValues.add("allowedValue", "allowedValue", core, core, "literal", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(allowedValues);
		TypeDescriptor type = (TypeDescriptor) fTypes.get("type"); //$NON-NLS-1$
		type.add("identifier", "identifier", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		type.add("title", "title", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		type.add("category", "category", RTC_CM, RTC_CM, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/*
	 * The repository root and the attributes of the contributor, the process and planning items, the stored
	 * query, the time sheet entry and the literal, as their resources compute them: an EMF path (the 5
	 * argument add), else the item's feature of the public identifier's name, else the resource's own value.
	 */
	{
		String process = "http://jazz.net/ns/process#", foaf = "http://xmlns.com/foaf/0.1/", core = "http://open-services.net/ns/core#"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TypeDescriptor repository = new TypeDescriptor("repository", "RepositoryRoot", RTC_CM, RTC_CM, false); //$NON-NLS-1$ //$NON-NLS-2$
		repository.add("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		repository.add("authenticatedUser", "authenticatedUser", RTC_CM, RTC_CM, "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		repository.add("publicUri", "publicUri", RTC_CM, RTC_CM, "uri", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		register(repository);
		TypeDescriptor contributor = (TypeDescriptor) fTypes.get("contributor"); //$NON-NLS-1$
		contributor.add("name", "name", foaf, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		contributor.add("userId", "nick", foaf, "string", "userId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		contributor.add("emailAddress", "emailAddress", foaf, foaf, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		contributor.add("photo", "photo", foaf, foaf, "content", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		contributor.add("archived", "archived", RTC_CM, "boolean", "archived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (String area : new String[] { "projectArea", "teamArea" }) { //$NON-NLS-1$ //$NON-NLS-2$
			TypeDescriptor type = (TypeDescriptor) fTypes.get(area);
			type.add("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			type.add("summary", "description", DCTERMS, "string", "description/summary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			type.add("archived", "archived", RTC_CM, "boolean", "archived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			type.add("members", "members", process, process, "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			type.add("administrators", "administrators", process, process, "contributor", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		((TypeDescriptor) fTypes.get("projectArea")).add("initialized", "initialized", process, "boolean", "initialized"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		((TypeDescriptor) fTypes.get("projectArea")).add("detailedDescription", "detailedDescription", process, process, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		((TypeDescriptor) fTypes.get("teamArea")).add("projectArea", "projectArea", process, "projectArea", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		TypeDescriptor iteration = (TypeDescriptor) fTypes.get("interval"); //$NON-NLS-1$
		TypeDescriptor timeline = (TypeDescriptor) fTypes.get("timeline"); //$NON-NLS-1$
		for (TypeDescriptor type : new TypeDescriptor[] { iteration, timeline }) {
			type.add("label", "title", DCTERMS, "string", "label"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			type.add("id", "identifier", DCTERMS, "string", "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			type.add("archived", "archived", RTC_CM, "boolean", "archived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		iteration.add("startDate", "startDate", RTC_CM, "timestamp", "startDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		iteration.add("endDate", "endDate", RTC_CM, "timestamp", "endDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		iteration.add("parent", "parent", RTC_CM, "interval", "parent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		iteration.add("developmentLine", "timeline", RTC_CM, "timeline", "developmentLine"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		iteration.add("projectArea", "projectArea", RTC_CM, RTC_CM, "projectArea", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		timeline.add("projectArea", "projectArea", RTC_CM, "projectArea", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		timeline.add("currentIteration", "currentIteration", RTC_CM, "interval", "currentIteration"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TypeDescriptor deliverable = (TypeDescriptor) fTypes.get("deliverable"); //$NON-NLS-1$
		deliverable.add("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		deliverable.add("creationDate", "created", DCTERMS, "timestamp", "creationDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		deliverable.add("iteration", "iteration", RTC_CM, "interval", "iteration"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		deliverable.add("projectArea", "projectArea", RTC_CM, "projectArea", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		deliverable.add("archived", "archived", RTC_CM, "boolean", "archived"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		deliverable.add("accessContext", "accessContext", core, core, "uri", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TypeDescriptor query = (TypeDescriptor) fTypes.get("query"); //$NON-NLS-1$
		query.add("name", "title", DCTERMS, "string", "name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		query.add("description", "description", DCTERMS, "string", "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		query.add("creator", "creator", DCTERMS, "contributor", "creator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		query.add("projectArea", "projectArea", RTC_CM, "projectArea", "projectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		query.add("results", "results", RTC_CM, RTC_CM, "workItem", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TypeDescriptor entry = (TypeDescriptor) fTypes.get("timeSheetEntry"); //$NON-NLS-1$
		entry.add("timeCode", "title", DCTERMS, "string", "timeCode"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("timeCodeId", "timeCodeId", RTC_CM, "string", "timeCodeId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("startDate", "startDate", RTC_CM, "timestamp", "startDate"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("workType", "workType", RTC_CM, "string", "workType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("timeSpent", "timeSpent", RTC_CM, "duration", "timeSpent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("creator", "creator", DCTERMS, "contributor", "creator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		entry.add("workItem", "workItem", RTC_CM, RTC_CM, "workItem", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TypeDescriptor literal = (TypeDescriptor) fTypes.get("literal"); //$NON-NLS-1$
		literal.add("identifier", "identifier", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		literal.add("title", "title", DCTERMS, DCTERMS, "string", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		literal.add("iconUrl", "iconUrl", RTC_CM, RTC_CM, "image", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		literal.add("sameAs", "sameAs", "http://www.w3.org/2002/07/owl#", "http://www.w3.org/2002/07/owl#", "uri", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** A link attribute of the work item: the references at one end point; its type is the referenced item's, or "reference" for URI ends. */
	private static class LinkAttribute extends LinkAttributeDescriptor {
		private final com.ibm.team.links.common.registry.IEndPointDescriptor fEndPoint;

		LinkAttribute(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
			fEndPoint = endPoint;
			String id = endPoint.getLinkType().getLinkTypeId() + '.' + (endPoint.getId() != null ? endPoint.getId() : endPoint.isSource() ? "s" : "t"); //$NON-NLS-1$ //$NON-NLS-2$
			addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_DEFAULT, id, RTC_CM);
			addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, id, RTC_CM);
		}

		public com.ibm.team.links.common.registry.IEndPointDescriptor getEndPointDescriptor() {
			return fEndPoint;
		}

		public String getAttributeType() {
			String name = fEndPoint.isItemReference() ? fEndPoint.getReferencedItemType().getName() : "reference"; //$NON-NLS-1$
			return Character.toLowerCase(name.charAt(0)) + name.substring(1);
		}

		public String getDeclaringType() {
			return "workItem"; //$NON-NLS-1$
		}

		public String getDescription() {
			return null;
		}

		public String getDisplayName() {
			return fEndPoint.getDisplayName();
		}

		public String getInternalIdentifier() {
			return getPublicIdentifier();
		}

		public String getRepresentation() {
			return null;
		}

		public Boolean getMemberProperty() {
			return null;
		}

		public int getMinOccurs() {
			return 0;
		}

		public int getMaxOccurs() {
			return fEndPoint.isSingleValued() ? 1 : -1;
		}

		public boolean isCollection() {
			return !fEndPoint.isSingleValued();
		}

		public boolean isInlined() {
			return false;
		}

		public boolean isReadOnly() {
			return false;
		}
	}

	private synchronized void register(TypeDescriptor type) {
		fTypes.put(type.getAttributeTypeIdentifier(), type);
	}

	/** An attribute type: its RDF type per version, its attribute descriptors and the prefixes its documents use. */
	private static class TypeDescriptor extends AbstractVersionedDescriptor implements IAttributeTypeDescriptor {
		private final String fId;
		private final boolean fLiteral;
		private final java.util.List<IAttributeDescriptor> fAttributes = new java.util.ArrayList<IAttributeDescriptor>();

		TypeDescriptor(String id, String publicId, String namespace1, String namespace2, boolean literal) {
			fId = id;
			fLiteral = literal;
			addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_DEFAULT, publicId, namespace1);
			addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, publicId, namespace2);
		}

		void add(String internalId, String publicId, String namespace1, String namespace2, String attributeType, boolean readOnly) {
			fAttributes.add(new AttributeDescriptor(fId, internalId, publicId, namespace1, namespace2, attributeType, readOnly));
		}

		/** A read-only attribute whose value is read from the item at the EMF path. */
		void add(String internalId, String publicId, String namespace, String attributeType, String emfPath) {
			addAtPath(internalId, publicId, namespace, attributeType, emfPath, true);
		}

		/** An attribute whose value is read from the item at the EMF path and set by its resource's update. */
		void addUpdatable(String internalId, String publicId, String namespace, String attributeType, String emfPath) {
			addAtPath(internalId, publicId, namespace, attributeType, emfPath, false);
		}

		private void addAtPath(String internalId, String publicId, String namespace, String attributeType, String emfPath, boolean readOnly) {
			AttributeDescriptor attribute = new AttributeDescriptor(fId, internalId, publicId, namespace, namespace, attributeType, readOnly);
			attribute.fEMFPath = emfPath;
			fAttributes.add(attribute);
		}

		/** A read-only attribute of any number of values. */
		void addCollection(String internalId, String publicId, String namespace1, String namespace2, String attributeType) {
			AttributeDescriptor attribute = new AttributeDescriptor(fId, internalId, publicId, namespace1, namespace2, attributeType, true);
			attribute.fCollection = true;
			fAttributes.add(attribute);
		}

		/** A read-only attribute that the documents write in place, with its own values, instead of as a reference. */
		void addInlined(String internalId, String publicId, String namespace, String attributeType) {
			add(internalId, publicId, namespace, namespace, attributeType, true);
			((AttributeDescriptor) fAttributes.get(fAttributes.size() - 1)).fInlined = true;
		}

		/** A read-only attribute of any number of values that the documents write in place, each with its own values, instead of as references. */
		void addInlinedCollection(String internalId, String publicId, String namespace1, String namespace2, String attributeType) {
			addCollection(internalId, publicId, namespace1, namespace2, attributeType);
			((AttributeDescriptor) fAttributes.get(fAttributes.size() - 1)).fInlined = true;
		}

		public java.util.Collection<IAttributeDescriptor> getAttributeDescriptors() {
			return java.util.Collections.unmodifiableList(fAttributes);
		}

		public String getAttributeTypeIdentifier() {
			return fId;
		}

		public com.ibm.team.calm.foundation.common.CustomNamespaceContext getNamespaceContext(com.ibm.team.calm.foundation.common.oslc.Version version) {
			com.ibm.team.calm.foundation.common.CustomNamespaceContext context = getDefaultNamespaceContext();
			if (com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
				context.setPrefixSuggestion(CM_2, "oslc_cm"); //$NON-NLS-1$
				context.setPrefixSuggestion(CM_1, "oslc_cm1"); //$NON-NLS-1$
			}
			context.setPrefixSuggestion(RTC_CM, "rtc_cm"); //$NON-NLS-1$
			context.setPrefixSuggestion(RTC_EXT, "rtc_ext"); //$NON-NLS-1$
			return context;
		}

		public boolean isLiteralType() {
			return fLiteral;
		}
	}

	/** A built-in attribute of a type: its internal identifier and its OSLC property per version. */
	private static class AttributeDescriptor extends EMFAttributeDescriptor {
		private final String fDeclaringType, fInternalId, fAttributeType;
		private final boolean fReadOnly;
		private String fEMFPath;
		private boolean fCollection;
		private boolean fInlined;

		/** The EMF path of the value where one was given, else null (the value is then the feature of the public identifier's name). */
		public String getEMFPath() {
			return fEMFPath;
		}

		AttributeDescriptor(String declaringType, String internalId, String publicId, String namespace1, String namespace2, String attributeType, boolean readOnly) {
			fDeclaringType = declaringType;
			fInternalId = internalId;
			fAttributeType = attributeType;
			fReadOnly = readOnly;
			if (namespace1 != null)
				addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_DEFAULT, publicId, namespace1);
			addPublicIdentifier(com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers.VERSION_OSLC_CORE_20, publicId, namespace2);
		}

		public String getAttributeType() {
			return fAttributeType;
		}

		public String getDeclaringType() {
			return fDeclaringType;
		}

		public String getDescription() {
			return null;
		}

		public String getDisplayName() {
			return fInternalId;
		}

		public String getInternalIdentifier() {
			return fInternalId;
		}

		public String getRepresentation() {
			return null;
		}

		public Boolean getMemberProperty() {
			return null;
		}

		public int getMinOccurs() {
			return 0;
		}

		public int getMaxOccurs() {
			return fCollection ? -1 : 1;
		}

		public boolean isCollection() {
			return fCollection;
		}

		public boolean isInlined() {
			return fInlined;
		}

		public boolean isReadOnly() {
			return fReadOnly;
		}
	}
}
