// Stand-in for the host platform's AttributesAdvisorHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class AttributesAdvisorHelper {

	/** Whether two attribute values are equal. */
	public static boolean equals(Object a, Object b) {
		return java.util.Objects.equals(a, b);
	}

	/** The configuration of one attribute advisor (required attributes, dynamic properties). */
	public static class AttributeAdvisorConfiguration {
		public com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration getConfiguration(Object context) {
			return null;
		}

		public java.util.List<String> getAttributeIdentifiers() {
			return new java.util.ArrayList<String>();
		}

		public java.util.List<String> getDependencies() {
			return new java.util.ArrayList<String>();
		}
	}

	public static java.util.List<AttributeAdvisorConfiguration> getConfiguration(String kind, com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.process.common.IProcessConfigurationElement configuration, org.eclipse.core.runtime.IProgressMonitor monitor) {
		return new java.util.ArrayList<AttributeAdvisorConfiguration>();
	}
}
