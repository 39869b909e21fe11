// Stand-in for the host platform's AttributesAdvisorHelper: compares attribute values and reads the script-based configurations of the required and read-only attributes advisors.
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

	/**
	 * The script-based configurations of a required or read-only attributes advisor: each "condition" child of the
	 * advisor's configuration element, with its "script" child naming the script class, the "attribute" children
	 * that the script decides on and the "dependency" children whose values it reads.
	 */
	public static java.util.List<AttributeAdvisorConfiguration> getConfiguration(String kind, com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.process.common.IProcessConfigurationElement configuration, org.eclipse.core.runtime.IProgressMonitor monitor) {
		java.util.List<AttributeAdvisorConfiguration> result = new java.util.ArrayList<AttributeAdvisorConfiguration>();
		for (final com.ibm.team.process.common.IProcessConfigurationElement condition : configuration.getChildren()) {
			if ("condition".equals(condition.getName())) //$NON-NLS-1$
				result.add(new AttributeAdvisorConfiguration() {
					@Override
					public com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration getConfiguration(Object context) {
						return new ElementConfiguration(condition);
					}

					@Override
					public java.util.List<String> getAttributeIdentifiers() {
						return ids(condition, "attribute"); //$NON-NLS-1$
					}

					@Override
					public java.util.List<String> getDependencies() {
						return ids(condition, "dependency"); //$NON-NLS-1$
					}
				});
		}
		return result;
	}

	private static java.util.List<String> ids(com.ibm.team.process.common.IProcessConfigurationElement element, String childName) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.ibm.team.process.common.IProcessConfigurationElement child : element.getChildren())
			if (childName.equals(child.getName()))
				ids.add(child.getAttribute("id")); //$NON-NLS-1$
		return ids;
	}

	/** A process configuration element read as a provider configuration; its script class is its "script" child's "class". */
	public static class ElementConfiguration implements com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration {
		private final com.ibm.team.process.common.IProcessConfigurationElement fElement;

		public ElementConfiguration(com.ibm.team.process.common.IProcessConfigurationElement element) {
			fElement = element;
		}

		public boolean isProcessAttachment() {
			return false;
		}

		public String getScriptClass() {
			for (com.ibm.team.process.common.IProcessConfigurationElement child : fElement.getChildren())
				if ("script".equals(child.getName())) //$NON-NLS-1$
					return child.getAttribute("class"); //$NON-NLS-1$
			return null;
		}

		public String getElementName() {
			return fElement.getName();
		}

		public java.util.List<String> getAttributeNames() {
			return fElement instanceof com.ibm.team.process.common.ModelElement ? ((com.ibm.team.process.common.ModelElement) fElement).getAttributeNames() : new java.util.ArrayList<String>();
		}

		public String getString(String name) {
			return fElement.getAttribute(name);
		}

		public java.util.List<com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration> getChildren() {
			java.util.List<com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration> children = new java.util.ArrayList<com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration>();
			for (com.ibm.team.process.common.IProcessConfigurationElement child : fElement.getChildren())
				children.add(new ElementConfiguration(child));
			return children;
		}
	}
}
