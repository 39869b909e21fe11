// Stand-in for the host platform's process component: a parsed process specification.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.model.ModelGenerator;

public class ProcessSpecificationModel {

	private ModelElement fRoot;

	/** Parses the specification; returns the failure instead of throwing it, or null. */
	public Exception initialize(String xml) {
		try {
			fRoot = createModelGenerator().generate(xml);
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	protected ModelGenerator createModelGenerator() {
		return new ModelGenerator(this);
	}

	/** Creates the element for an XML element of this name. */
	public ModelElement createElement(String name) {
		if ("project-configuration".equals(name)) //$NON-NLS-1$
			return new ProjectConfigurationElement();
		if ("data".equals(name)) //$NON-NLS-1$
			return new DataElement();
		if ("configuration-data".equals(name)) //$NON-NLS-1$
			return new ConfigurationDataElement();
		return new ModelElement();
	}

	/** The project-configuration element under the root, or null. */
	public ProjectConfigurationElement getProjectConfiguration() {
		if (fRoot instanceof ProjectConfigurationElement)
			return (ProjectConfigurationElement) fRoot;
		return fRoot == null ? null : (ProjectConfigurationElement) fRoot.getChildElement("project-configuration"); //$NON-NLS-1$
	}
}
