// Stand-in for the host platform's process component: the project-configuration element of a process specification.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.ModelElement;

public class ProjectConfigurationElement extends ModelElement {

	/** The data child element, or null. */
	public DataElement getData() {
		return (DataElement) getChildElement("data"); //$NON-NLS-1$
	}
}
