// Stand-in for the host platform's IPersistableElement: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public interface IPersistableElement {

	String getName();

	String getAttribute(String arg0);

	boolean hasAttribute(String arg0);

	/** The child elements in document order. */
	IPersistableElement[] getChildren();
}
