// Stand-in for the host platform's Utils: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.workitem.common.internal.enumeration.Literal;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.IAuditableCommon;
import java.util.Set;
import java.util.TimeZone;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.model.AttributeType;

public abstract class Utils {

	/**
	 * The save request for the auditable with its workflow action and additional save parameters,
	 * and the links that the work item's reference changes create and delete.
	 */
	public static SaveParameterDTO createSaveParameter(com.ibm.team.repository.common.IAuditable arg0, IWorkItemReferences arg1, String arg2, Set<String> arg3) {
		SaveParameterDTO parameter = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createSaveParameterDTO();
		parameter.setAuditable(arg0);
		parameter.setWorkflowAction(arg2);
		if (arg3 != null)
			parameter.getAdditionalSaveParameters().addAll(arg3);
		if (arg1 instanceof com.ibm.team.workitem.common.internal.model.WorkItemReferences) {
			parameter.getCreatedLinks().addAll(((com.ibm.team.workitem.common.internal.model.WorkItemReferences) arg1).getCreatedLinks());
			parameter.getDeletedLinks().addAll(((com.ibm.team.workitem.common.internal.model.WorkItemReferences) arg1).getDeletedLinks());
		}
		return parameter;
	}

	public static void updateWorkingCopies(MultiSaveParameterDTO arg0, MultiSaveResultDTO arg1) {
		}

	/** The library that the given library registry holds under the interface (its findServerLibrary); one not made yet is asked of the registry's services (its getService); else null. */
	public static Object getCommonLibrary(Object arg0, Class<?> arg1) {
		try {
			Object library = arg0.getClass().getMethod("findServerLibrary", Class.class).invoke(arg0, arg1); //$NON-NLS-1$
			String name = arg1.getName();
			if (library == null && name.startsWith("com.ibm.team.workitem.common.I") && name.endsWith("Common")) { //$NON-NLS-1$ //$NON-NLS-2$
				// the server library that implements the common interface, itself rather than its service
				try {
					library = arg0.getClass().getMethod("findServerLibrary", Class.class).invoke(arg0, Class.forName(name.replace(".common.I", ".service.I").replaceAll("Common$", "Server"), true, arg1.getClassLoader())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				} catch (ClassNotFoundException e) {
					// no server library of that name
				}
			}
			return library != null ? library : implementation(arg0.getClass().getMethod("getService", Class.class).invoke(arg0, arg1)); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			// a common interface (common.IXCommon) is served by its server library (service.IXServer), which the host declares
			String name = arg1.getName();
			if (!name.startsWith("com.ibm.team.workitem.common.I") || !name.endsWith("Common")) //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			try {
				Class<?> server = Class.forName(name.replace(".common.I", ".service.I").replaceAll("Common$", "Server"), true, arg1.getClassLoader()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Object library = arg0.getClass().getMethod("findServerLibrary", Class.class).invoke(arg0, server); //$NON-NLS-1$
				return library != null ? library : com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor.locateService(server);
			} catch (ReflectiveOperationException e2) {
				return null;
			}
		}
	}

	/**
	 * The library behind a service that hands its calls on to a library made on first use (a proxy
	 * whose handler has a getImplementation method): that library, made now; else the service itself.
	 */
	private static Object implementation(Object service) {
		if (service == null || !java.lang.reflect.Proxy.isProxyClass(service.getClass()))
			return service;
		Object handler = java.lang.reflect.Proxy.getInvocationHandler(service);
		for (Class<?> type = handler.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Method method = type.getDeclaredMethod("getImplementation"); //$NON-NLS-1$
				method.setAccessible(true);
				return method.invoke(handler);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (ReflectiveOperationException e) {
				return service;
			}
		}
		return service;
	}

	/** Whether the client marked the save request as an import. */
	public static boolean isImport(MultiSaveParameterDTO arg0) {
		return arg0.isImport();
	}

	public static TimeZone getUserTimeZone(MultiSaveParameterDTO arg0) {
		return null;
	}

	public static ITeamAreaHandle getTeamArea(MultiSaveParameterDTO arg0) {
		return null;
	}

	public static void initNew(Object arg0) {
		}

	/** The text cut to at most the given length, ending in the marker when cut. */
	public static String shorten(String text, int maxLength, String marker) {
		if (text == null || text.length() <= maxLength)
			return text;
		return text.substring(0, Math.max(0, maxLength - marker.length())) + marker;
	}

	/** The text cut to at most the given length, ending in "..." when cut. */
	public static String shorten(String text, int maxLength) {
		if (text == null || text.length() <= maxLength)
			return text;
		return text.substring(0, Math.max(0, maxLength - 3)) + "..."; //$NON-NLS-1$
	}

	public static String getValueAttributeTypeId(String arg0, String arg1) {
		return null;
	}

	/** The host's debug option of that name ("<plug-in id>/<option path>"): the system property of the name. */
	public static String getDebugOption(String arg0) {
		return System.getProperty(arg0);
	}

	/** Whether the work item has the attribute. */
	public static boolean hasAttribute(IAuditableCommon arg0, IWorkItem arg1, IAttribute arg2, Object arg3) {
		return arg1.hasAttribute(arg2);
	}

	/** The attribute's value in the work item. */
	public static Object getValue(IAuditableCommon arg0, IWorkItem arg1, IAttribute arg2, Object arg3) {
		return arg2.getValue(arg0, arg1, arg3);
	}

	/** The text of a comment that the system writes (e.g. a duplicate's trace): the text as given. */
	public static XMLString createSynthetic(XMLString arg0) {
		return arg0;
	}

	/** The end point of the references that a work item's texts mention (the target end of the textual reference link type). */
	public static final IEndPointDescriptor MENTIONED_TARGET_END_POINT = new com.ibm.team.repository.service.host.EndPoint("textualReference", true, false, null); //$NON-NLS-1$

	static {
		com.ibm.team.repository.service.host.EndPoint.single("com.ibm.team.workitem.linktype.textualReference", (com.ibm.team.repository.service.host.EndPoint) MENTIONED_TARGET_END_POINT, com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE); //$NON-NLS-1$
	}

	/** The text without the content that the platform adds to it: none is added here, so the text itself. */
	public static XMLString removeSyntheticContent(XMLString arg0) {
		return arg0;
	}

	/** The default value of the attribute's type for the work item (the unassigned contributor for a contributor). */
	public static Object getAttributeTypeDefaultValue(IAuditableCommon arg0, IWorkItem arg1, IAttribute arg2, Object arg3) throws com.ibm.team.repository.common.TeamRepositoryException {
		return com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType(arg2.getAttributeType()).getDefaultValue(arg0, arg1, arg2, (org.eclipse.core.runtime.IProgressMonitor) arg3);
	}

	/** The attribute as the work item holds it (null where it has none): the given one, as hasAttribute reads it. */
	public static IAttribute getAttribute(IAuditableCommon arg0, IWorkItem arg1, IAttribute arg2, Object arg3) {
		return arg1.hasAttribute(arg2) ? arg2 : null;
	}

	/** The XML text without script and style elements and without event handler attributes. */
	public static XMLString sanitize(XMLString arg0) {
		return sanitize(arg0, false);
	}

	/** As {@link #sanitize(XMLString)}; extended rich text keeps its style elements. */
	public static XMLString sanitize(XMLString xml, boolean allowExtendedRichText) {
		if (xml == null)
			return null;
		String text = xml.getXMLText().replaceAll("(?is)<script\\b.*?</script\\s*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (!allowExtendedRichText)
			text = text.replaceAll("(?is)<style\\b.*?</style\\s*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replaceAll("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*')", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return XMLString.createFromXMLText(text);
	}

	/** The typed value a text gives for an attribute type: numbers, booleans, timestamps and UUIDs parsed (an empty text of a timestamp or an item none), a literal looked up, an HTML text's XML text with the text escaped, other text as it is; a bad text is refused with IllegalArgumentException. */
	public static Object getAttributeValue(IAuditableCommon auditableCommon, com.ibm.team.workitem.common.model.AttributeType attributeType, String value) throws com.ibm.team.repository.common.TeamRepositoryException {
		String type = attributeType == null ? null : attributeType.getIdentifier();
		if (com.ibm.team.workitem.common.model.AttributeTypes.HTML_TYPES.contains(type) || com.ibm.team.workitem.common.model.AttributeTypes.EXTENDED_RICH_TEXT_TYPES.contains(type))
			return XMLString.createFromPlainText(value).getXMLText();
		if ("integer".equals(type)) //$NON-NLS-1$
			return Integer.valueOf(value);
		if ("long".equals(type) || "duration".equals(type)) //$NON-NLS-1$ //$NON-NLS-2$
			return Long.valueOf(value);
		if ("decimal".equals(type)) //$NON-NLS-1$
			return new java.math.BigDecimal(value);
		if ("boolean".equals(type)) //$NON-NLS-1$
			return Boolean.valueOf(value);
		if ("timestamp".equals(type)) //$NON-NLS-1$
			return "".equals(value) ? null : java.sql.Timestamp.valueOf(value); //$NON-NLS-1$
		if ("uuid".equals(type)) //$NON-NLS-1$
			return com.ibm.team.repository.common.UUID.valueOf(value);
		if ("".equals(value) && com.ibm.team.workitem.common.model.AttributeTypes.isItemAttributeType(type)) // no item, as the project's converter writes none //$NON-NLS-1$
			return null;
		if ("processArea".equals(type) || "item".equals(type) && auditableCommon != null) { //$NON-NLS-1$ //$NON-NLS-2$
			// a project or a team area (any item for an item, where a repository is given to look in): the handle takes the type of the stored item
			final com.ibm.team.repository.common.UUID id = com.ibm.team.repository.common.UUID.valueOf(value);
			for (Object area : ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(auditableCommon.getService(com.ibm.team.repository.service.IRepositoryItemService.class)))
					.select(item -> (item instanceof com.ibm.team.process.common.IProcessArea || "item".equals(type) && item instanceof com.ibm.team.repository.common.IItem) && id.equals(((com.ibm.team.repository.common.IItem) item).getItemId()))) //$NON-NLS-1$
				return ((com.ibm.team.repository.common.IItem) area).getItemType().createItemHandle(id, null);
		}
		if (com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationAttributeType(type)) {
			// a literal of the type's enumeration in a project area (archived ones too); another text is refused
			com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.ILiteral> literal = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.ILiteral.class, value);
			com.ibm.team.workitem.common.internal.WorkItemCommon workItemCommon = (com.ibm.team.workitem.common.internal.WorkItemCommon) auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class);
			for (Object area : ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(auditableCommon.getService(com.ibm.team.repository.service.IRepositoryItemService.class)))
					.select(item -> item instanceof com.ibm.team.process.common.IProjectArea)) {
				com.ibm.team.workitem.common.model.IEnumeration<?> enumeration = workItemCommon.internalResolveEnumeration((com.ibm.team.process.common.IProjectArea) area, type, null);
				if (enumeration != null && enumeration.findEnumerationLiteral(literal, true) != null)
					return literal;
			}
			throw new IllegalArgumentException("Unknown value " + value + " of " + type); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (com.ibm.team.workitem.common.model.AttributeTypes.isItemAttributeType(type)) {
			com.ibm.team.repository.common.IItemType itemType = ITEM_TYPES.get(type);
			// an item type of its own gets a handle of that type; the others keep the item id
			return itemType == null ? com.ibm.team.repository.common.UUID.valueOf(value) : itemType.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(value), null);
		}
		return value;
	}

	/** The item type of each item attribute type that names one. */
	private static final java.util.Map<String, com.ibm.team.repository.common.IItemType> ITEM_TYPES = new java.util.HashMap<String, com.ibm.team.repository.common.IItemType>();
	static {
		ITEM_TYPES.put("contributor", com.ibm.team.repository.common.IContributor.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("category", com.ibm.team.workitem.common.model.ICategory.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("interval", com.ibm.team.process.common.IIteration.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("iteration", com.ibm.team.process.common.IIteration.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("deliverable", com.ibm.team.workitem.common.model.IDeliverable.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("projectArea", com.ibm.team.process.common.IProjectArea.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("teamArea", com.ibm.team.process.common.ITeamArea.ITEM_TYPE); //$NON-NLS-1$
		ITEM_TYPES.put("workItem", com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE); //$NON-NLS-1$
	}

	/** The value cut, ending in "...", to the most UTF-8 bytes that IItemValidator lets the property of the item type hold. */
	public static String shorten(com.ibm.team.repository.common.IItemType itemType, String property, String value) {
		org.eclipse.core.runtime.IStatus status = com.ibm.team.repository.common.validation.IItemValidator.INSTANCE.validateAttribute(itemType, property, value);
		if (!(status instanceof com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus))
			return value;
		java.nio.CharBuffer chars = java.nio.CharBuffer.wrap(value);
		java.nio.charset.StandardCharsets.UTF_8.newEncoder().encode(chars, java.nio.ByteBuffer.allocate(((com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus) status).getMaxSize() - 3), true);
		return value.substring(0, chars.position()) + "..."; //$NON-NLS-1$
	}

	/**
	 * Throws when the multi-save failed: MultiStaleDataException, with their reports, when items were changed by someone
	 * else (a result holds a reconcile report), else, when its status or an item's result is an
	 * error, a TeamRepositoryException with that message.
	 */
	public static void checkSaveResult(Object origin, MultiSaveResultDTO result) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (result == null || result.isSuccessful())
			return;
		if (result.isConflictingUpdate()) {
			java.util.List<com.ibm.team.repository.common.IReconcileReport> reports = new java.util.ArrayList<com.ibm.team.repository.common.IReconcileReport>();
			for (com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO each : result.getSaveResults())
				if (each.getReconcileReport() != null)
					reports.add(each.getReconcileReport());
			throw new com.ibm.team.workitem.common.model.MultiStaleDataException("Items were changed by someone else", reports.toArray(new com.ibm.team.repository.common.IReconcileReport[reports.size()])); //$NON-NLS-1$
		}
		org.eclipse.core.runtime.IStatus status = result.getStatus();
		String message = status != null && status.getSeverity() >= org.eclipse.core.runtime.IStatus.ERROR ? status.getMessage() : null;
		for (com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO each : result.getSaveResults())
			if (message == null && each.getSeverity() >= org.eclipse.core.runtime.IStatus.ERROR)
				message = each.getInternalParticipantStatus().getMessage();
		throw new com.ibm.team.repository.common.TeamRepositoryException(message);
	}

	public static Throwable getException(Object arg0) {
		return null;
	}

	/** The web UI URL of the work item: the repository's web page of it, by its id. */
	public static String getWebUIUrl(String repositoryAddress, com.ibm.team.workitem.common.model.IWorkItem workItem) {
		return repositoryAddress + (repositoryAddress.endsWith("/") ? "" : "/") + "web/projects#action=com.ibm.team.workitem.viewWorkItem&id=" + workItem.getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Whether the value is longer, in UTF-8 bytes, than IItemValidator lets the property of the item type hold. */
	public static boolean isTooLong(IItemType itemType, String property, String value) {
		return !com.ibm.team.repository.common.validation.IItemValidator.INSTANCE.validateAttribute(itemType, property, value).isOK();
	}

	public static final String SMALL_STRING_EXTENSION_VALUE_PROPERTY = "smallStringExtensions"; //$NON-NLS-1$

	public static final String MEDIUM_STRING_EXTENSION_VALUE_PROPERTY = "mediumStringExtensions"; //$NON-NLS-1$

	public static final String LARGE_STRING_EXTENSION_VALUE_PROPERTY = "largeStringExtensions"; //$NON-NLS-1$

	/** The type of the values the attribute compares: the attribute type of its type id, a list's element type for a list, a contributor (an approver) for the approvals. */
	public static AttributeType getValueAttributeType(IQueryableAttribute arg0) {
		return arg0 == null ? null : com.ibm.team.workitem.common.model.AttributeTypes.getAttributeType("approvals".equals(arg0.getAttributeType()) ? "contributor" : com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(arg0.getAttributeType())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
