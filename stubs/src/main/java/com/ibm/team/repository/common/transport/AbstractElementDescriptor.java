// Stand-in for the host platform's extension element descriptor: wraps one configuration element of the expected name and hands each of its children to processChild.
package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractElementDescriptor {

	protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
		if (!elementName.equals(element.getName()))
			throw new IllegalArgumentException("Expected element " + elementName + ", found " + element.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		for (IConfigurationElement child : element.getChildren())
			processChild(child);
	}

	/** Children that a subclass does not handle are ignored. */
	protected void processChild(IConfigurationElement child) {
	}
}
