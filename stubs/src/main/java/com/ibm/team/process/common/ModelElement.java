// Stand-in for the host platform's process component: one element of a parsed process specification, with its attributes and child elements.
package com.ibm.team.process.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelElement implements IProcessConfigurationElement {

	private String fName;
	private final Map<String, String> fAttributes = new HashMap<String, String>();
	private final List<ModelElement> fChildElements = new ArrayList<ModelElement>();

	/** The local name of the XML element, e.g. "configuration-data". */
	public String getName() {
		return fName;
	}

	/** The value of the attribute with this local name, or null. */
	public String getAttribute(String name) {
		return fAttributes.get(name);
	}

	/** The child elements in document order. */
	@SuppressWarnings("rawtypes")
	public List getChildElements() {
		return fChildElements;
	}

	public void setName(String name) {
		fName = name;
	}

	public void setAttribute(String name, String value) {
		fAttributes.put(name, value);
	}

	public void addChildElement(ModelElement child) {
		fChildElements.add(child);
	}

	/** The first child element with this name, or null. */
	public ModelElement getChildElement(String name) {
		for (ModelElement child : fChildElements) {
			if (name.equals(child.getName()))
				return child;
		}
		return null;
	}

	/** The child elements in document order, as process configuration elements. */
	public IProcessConfigurationElement[] getChildren() {
		return fChildElements.toArray(new IProcessConfigurationElement[fChildElements.size()]);
	}

	public Object getEndOffset() {
		return null;
	}

	public Object getStartTagEndOffset() {
		return null;
	}

	public Object getStartOffset() {
		return null;
	}
}
