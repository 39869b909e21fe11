// Stand-in for the host platform's repository: a kind of item, named by name and namespace URI, found through its registry.
package com.ibm.team.repository.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;

public interface IItemType {

	String getName();

	String getNamespaceURI();

	/** The fields and references that queries may use; none are known for a stand-in type. */
	IDynamicItemQueryModel getQueryModel();

	public interface IRegistry {

		IRegistry INSTANCE = new Registry();

		/** The item type with this name and namespace; one object per pair. */
		IItemType getItemType(String name, String namespaceURI);
	}

	static class Registry implements IRegistry {
		private final Map<String, IItemType> fTypes = new HashMap<String, IItemType>();

		public synchronized IItemType getItemType(final String name, final String namespaceURI) {
			String key = namespaceURI + '#' + name;
			IItemType type = fTypes.get(key);
			if (type == null) {
				final List<String> fields = new ArrayList<String>();
				final List<String> references = new ArrayList<String>();
				type = new IItemType() {
					public String getName() {
						return name;
					}
					public String getNamespaceURI() {
						return namespaceURI;
					}
					public IDynamicItemQueryModel getQueryModel() {
						return new IDynamicItemQueryModel() {
							public List<String> getAllFields() {
								return fields;
							}
							public List<String> getAllReferences() {
								return references;
							}
						};
					}
				};
				fTypes.put(key, type);
			}
			return type;
		}
	}
}
