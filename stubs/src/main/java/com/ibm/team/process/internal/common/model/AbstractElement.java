// Stand-in for the host platform's AbstractElement: the base of the elements of a parsed process specification (name, attributes, children).
package com.ibm.team.process.internal.common.model;

import java.util.List;

public abstract class AbstractElement {

	public abstract String getName();

	public abstract String getAttribute(String name);

	public abstract List<?> getChildElements();
}
