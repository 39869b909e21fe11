// Stand-in for the host platform's AbstractPresentationDescriptor: an element (tab, section or presentation) of a work item editor presentation, with its id and properties.
package com.ibm.team.workitem.common.internal.presentations;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPresentationDescriptor {
	private final String fElementId;
	private final Map<String, String> fProperties = new HashMap<String, String>();

	protected AbstractPresentationDescriptor(String elementId) {
		fElementId = elementId;
	}

	public String getElementId() {
		return fElementId;
	}

	public Map<String, String> getProperties() {
		return fProperties;
	}
}
