/*
 * Adapts an IMemento XML element to IConfiguration so that a provider configuration parsed from
 * XML can be handed to value-set providers. String and child lookups delegate to the wrapped
 * memento, and each child is wrapped in a new XMLConfiguration. Label, icon, script class,
 * attribute names, element name and provider context throw UnsupportedOperationException.
 * isProcessAttachment always returns false.
 */
package com.ibm.team.workitem.service.internal.valueset;

import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderContext;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class XMLConfiguration implements IConfiguration {

	/**
	 * XML attribute names; getIdentifier reads the element's ID attribute.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SCRIPT = "script";
	public static final String CLASS = "class";

	private final IMemento fMemento;
	
	public XMLConfiguration(IMemento memento) {
		fMemento = memento;
	}

	public String getLabel() {
		throw new UnsupportedOperationException();
	}

	public URL getIconURL() {
		throw new UnsupportedOperationException();
	}

	public String getIdentifier() {
		return getString(ID);
	}

	public String getScriptClass() {
		throw new UnsupportedOperationException();
	}

	public List<String> getAttributeNames() {
		throw new UnsupportedOperationException();
	}

	public String getString(String name) {
		return fMemento.getString(name);
	}

	public IConfiguration getChild(String name) {
		// Returns null rather than a wrapper when the element has no child of that name.
		IMemento child = fMemento.getChild(name);
		if (child != null) {
			return new XMLConfiguration(child);
		}
		return null;
	}

	public List<IConfiguration> getChildren(String name) {
		// A new list is built on each call, and it is empty when nothing matches.
		List<IConfiguration> result = new LinkedList<IConfiguration>();
		for (IMemento c : fMemento.getChildren(name)) {
			result.add(new XMLConfiguration(c));
		}
		return result;
	}

	public List<IConfiguration> getChildren() {
		List<IConfiguration> result = new LinkedList<IConfiguration>();
		for (IMemento c : fMemento.getChildren()) {
			result.add(new XMLConfiguration(c));
		}
		return result;
	}

	public String getElementName() {
		throw new UnsupportedOperationException();
	}

	public boolean isProcessAttachment() {
		return false;
	}

	public IProviderContext getProviderContext() {
		throw new UnsupportedOperationException();
	}

}
