// Stand-in for the host platform's IUnknownProperties: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.blackboard;

public interface IUnknownProperties {

	String getString(String arg0);

	int getInt(String name) throws PropertyNotFoundException;

	java.util.List<IDynamicElement> getDynamicReferencedHelpers(String name) throws PropertyNotFoundException;

	IDynamicItemHandle getDynamicReferencedItem(String name) throws PropertyNotFoundException;

	/** The property read as a boolean: true where its value is "true". */
	default boolean getBoolean(String name) {
		return Boolean.parseBoolean(getString(name));
	}

	/** The item that the property refers to, its value written "<namespace>.<Type>/<item uuid>"; null where it has none. */
	default com.ibm.team.repository.common.IItemHandle getReferencedItem(String name) {
		String value = getString(name);
		if (value == null || value.indexOf('/') < 0)
			return null;
		String type = value.substring(0, value.indexOf('/'));
		int dot = type.lastIndexOf('.');
		return com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType(type.substring(dot + 1), type.substring(0, dot))
				.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(value.substring(value.indexOf('/') + 1)), null);
	}
}
