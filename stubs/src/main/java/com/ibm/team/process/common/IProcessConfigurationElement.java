// Stand-in for the host platform's process component: one element of a project's process configuration, read by its name, attributes and children.
package com.ibm.team.process.common;

public interface IProcessConfigurationElement {

	String getName();

	/** The value of the attribute with this name, or null. */
	String getAttribute(String name);

	/** The child elements in document order. */
	IProcessConfigurationElement[] getChildren();
}
