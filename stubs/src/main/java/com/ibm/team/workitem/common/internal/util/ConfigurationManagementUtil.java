// Stand-in for the host platform's ConfigurationManagementUtil: the mapped release attribute of a work item for a versionable link type, and configuration URI parameters.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.IWorkItemCommon;

public abstract class ConfigurationManagementUtil {

	/** The OSLC configuration management parameter that names the configuration in which a versioned artifact's URI is read. */
	private static final String CONTEXT = "oslc_config.context="; //$NON-NLS-1$

	/** The URI with the configuration's URI (encoded) as its configuration context parameter. */
	public static String appendConfigurationURIParameter(String arg0, String arg1) {
		return arg0 + (arg0.indexOf('?') < 0 ? '?' : '&') + CONTEXT + java.net.URLEncoder.encode(arg1, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The attribute of that id (a link type's mapped attribute) in the work item's project area; null for no id. */
	public static IAttribute getMappedAttribute(String arg0, IWorkItem arg1, IWorkItemCommon arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		return arg0 == null ? null : arg2.findAttribute(arg1.getProjectArea(), arg0, null);
	}

	/** The release (deliverable) that the work item's mapped attribute holds, or null. */
	public static IDeliverableHandle getMappedAttributeValue(IAttribute arg0, IWorkItem arg1, IWorkItemCommon arg2) {
		Object value = arg1.getValue(arg0);
		return value instanceof IDeliverableHandle ? (IDeliverableHandle) value : null;
	}

	/** Whether links of the type may lead to versioned artifacts: a registered link type whose target is a URI (an artifact outside the repository), not an item. */
	public static boolean isVersionableLinkType(String arg0) {
		com.ibm.team.links.common.registry.ILinkType linkType = com.ibm.team.links.common.registry.ILinkTypeRegistry.INSTANCE.getLinkType(arg0);
		return linkType != null && !linkType.getTargetEndPointDescriptor().isItemReference();
	}

	/** The URI without its configuration context parameter (as appendConfigurationURIParameter adds it). */
	public static String removeConfigurationURIParameter(String uri) {
		return uri.replaceFirst("[?&]" + CONTEXT + "[^&#]*$", "").replaceFirst("([?&])" + CONTEXT + "[^&#]*&", "$1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
