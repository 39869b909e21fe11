// Stand-in for the host platform's process component: a configuration-data element, the settings of one configuration point.
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.ModelElement;

public class ConfigurationDataElement extends ModelElement implements com.ibm.team.process.common.IProcessConfigurationData {

	/** The top-level elements of this configuration data, in document order. */
	public IProcessConfigurationElement[] getElements() {
		return getChildren();
	}

	public int getEndOffset() {
		return super.getEndOffset();
	}

	/** The id of the configuration point whose data this is. */
	public String getId() {
		return getAttribute("id"); //$NON-NLS-1$
	}
}
