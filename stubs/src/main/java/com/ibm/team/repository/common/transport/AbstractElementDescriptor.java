// Stand-in for the host platform's extension element descriptor: wraps one configuration element of the expected name and hands each of its children to processChild, then calls initialize, which reads the element's attributes.
package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractElementDescriptor {

	protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
		if (!elementName.equals(element.getName()))
			throw new IllegalArgumentException("Expected element " + elementName + ", found " + element.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		for (IConfigurationElement child : element.getChildren())
			processChild(child);
		fElement = element;
		initialize();
	}

	private IConfigurationElement fElement;

	/** Called once the children are processed: reads the element's attributes. */
	protected void initialize() {
	}

	protected String getAttribute(String name) {
		return fElement.getAttribute(name);
	}

	protected String getAttribute(String name, String defaultValue) {
		String value = fElement.getAttribute(name);
		return value != null ? value : defaultValue;
	}

	/** Children that a subclass does not handle are ignored. */
	protected void processChild(IConfigurationElement child) {
	}

	public String getBundleSymbolicName() {
		return null;
	}

	protected IConfigurationElement getElement() {
		return fElement;
	}
}
