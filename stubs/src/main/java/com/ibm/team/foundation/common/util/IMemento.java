// Stand-in for the host platform's IMemento: one element of an XML document (type, attributes, text and child elements), for reading and writing settings.
package com.ibm.team.foundation.common.util;

public interface IMemento {
	String getType();
	void putTextData(String arg0);

	/** The first child of this type, or null. */
	IMemento getChild(String type);

	IMemento[] getChildren(String type);

	/** All child mementos, whatever their type. */
	IMemento[] getChildren();

	IMemento createChild(String type);

	String getString(String key);

	/** The attribute as a Boolean, or null when absent. */
	Boolean getBoolean(String key);

	void putString(String key, String value);

	void putBoolean(String key, boolean value);

	String getTextData();
}
