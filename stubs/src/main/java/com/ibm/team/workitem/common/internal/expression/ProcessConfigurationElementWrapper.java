// Stand-in for the host platform's ProcessConfigurationElementWrapper: a process configuration element seen as a persistable element (name and attributes).
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.process.common.IProcessConfigurationElement;

public class ProcessConfigurationElementWrapper implements IPersistableElement {

	private final IProcessConfigurationElement fElement;

	public ProcessConfigurationElementWrapper(IProcessConfigurationElement element) {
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
		IProcessConfigurationElement[] children = fElement.getChildren();
		IPersistableElement[] result = new IPersistableElement[children.length];
		for (int i = 0; i < children.length; i++)
			result[i] = new ProcessConfigurationElementWrapper(children[i]);
		return result;
	}
}
