// Stand-in for the host platform's process component: one element of a parsed process specification, with its attributes and child elements.
package com.ibm.team.process.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelElement extends com.ibm.team.process.internal.common.model.AbstractElement implements IProcessConfigurationElement {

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

	/** The names of the element's attributes, sorted. */
	public List<String> getAttributeNames() {
		List<String> names = new ArrayList<String>(fAttributes.keySet());
		java.util.Collections.sort(names);
		return names;
	}

	/** The child elements in document order. */
	public List<ModelElement> getChildElements() {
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

	private int fStartOffset;
	private int fStartTagEndOffset;
	private int fEndOffset;

	/** Where the element stands in the specification's XML text: the offsets of its '<', of its start tag's '>', and just past its last character. */
	public void setOffsets(int startOffset, int startTagEndOffset, int endOffset) {
		fStartOffset = startOffset;
		fStartTagEndOffset = startTagEndOffset;
		fEndOffset = endOffset;
	}

	public int getEndOffset() {
		return fEndOffset;
	}

	public int getStartTagEndOffset() {
		return fStartTagEndOffset;
	}

	public int getStartOffset() {
		return fStartOffset;
	}
}
