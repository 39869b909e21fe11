// Stand-in for the host platform's ConfigurationElementWrapper: an extension registry element seen as a persistable element (name and attributes).
package com.ibm.team.workitem.common.internal.expression;

import org.eclipse.core.runtime.IConfigurationElement;

public class ConfigurationElementWrapper implements IPersistableElement {

	private final IConfigurationElement fElement;

	public ConfigurationElementWrapper(IConfigurationElement element) {
		fElement = element;
	}

	public String getName() {
		return fElement.getName();
	}

	public String getAttribute(String name) {
		return fElement.getAttribute(name);
	}

	public boolean hasAttribute(String name) {
		return fElement.getAttribute(name) != null;
	}

	public IPersistableElement[] getChildren() {
		IConfigurationElement[] children = fElement.getChildren();
		IPersistableElement[] result = new IPersistableElement[children.length];
		for (int i = 0; i < children.length; i++)
			result[i] = new ConfigurationElementWrapper(children[i]);
		return result;
	}
}
