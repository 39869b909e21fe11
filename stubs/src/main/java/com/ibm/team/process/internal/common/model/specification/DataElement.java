// Stand-in for the host platform's process component: the data element of a project configuration.
package com.ibm.team.process.internal.common.model.specification;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.ModelElement;

public class DataElement extends ModelElement {

	/** The configuration-data children in document order. */
	public ConfigurationDataElement[] getConfigurationData() {
		List<ConfigurationDataElement> result = new ArrayList<ConfigurationDataElement>();
		for (Object child : getChildElements()) {
			if (child instanceof ConfigurationDataElement)
				result.add((ConfigurationDataElement) child);
		}
		return result.toArray(new ConfigurationDataElement[result.size()]);
	}

	private String fCharacterData;

	public DataElement() {
	}

	/** A new data element under this parent (it is not added to the parent's children). */
	public DataElement(ModelElement parent, String namespaceURI, String name, Object attributes) {
		setName(name);
	}

	public void setCharacterData(String characterData) {
		fCharacterData = characterData;
	}

	public String getCharacterData() {
		return fCharacterData;
	}
}
