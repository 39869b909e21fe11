// Stand-in for the host platform's ConfigurationManagementUtil: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.IWorkItemCommon;

public abstract class ConfigurationManagementUtil {

	public static String appendConfigurationURIParameter(String arg0, String arg1) {
		return null;
	}

	public static IAttribute getMappedAttribute(String arg0, IWorkItem arg1, IWorkItemCommon arg2) {
		return null;
	}

	public static IDeliverableHandle getMappedAttributeValue(IAttribute arg0, IWorkItem arg1, IWorkItemCommon arg2) {
		return null;
	}

	public static boolean isVersionableLinkType(String arg0) {
		return false;
	}

	public static String removeConfigurationURIParameter(String uri) {
		return uri;
	}
}
