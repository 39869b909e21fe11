// Stand-in for the host platform's PresentationBindingRegistries: the registries of the presentation bindings (query editor widget factories) that a plug-in contributes to its extension point <plug-in id>.queryEditorPresentationBindings.
package com.ibm.team.workitem.common.internal.query.presentations;

public abstract class PresentationBindingRegistries {

	/** The bindings of one plug-in: presentation ids and default keys (query types, query item types) to their factories. */
	public static class PresentationBindingRegistry {
		private final String fPluginId;
		private final java.util.Map<Object, Object> fBindings = new java.util.HashMap<Object, Object>();
		private final java.util.Map<Object, Object> fDefaults = new java.util.HashMap<Object, Object>();

		PresentationBindingRegistry(String pluginId) {
			fPluginId = pluginId;
			org.eclipse.core.runtime.IExtensionRegistry registry = org.eclipse.core.runtime.RegistryFactory.getRegistry();
			if (registry == null)
				return;
			// <binding presentationId class/>: the factory of a presentation id; <defaultBinding [queryType|queryItemType] class/>: a default
			for (org.eclipse.core.runtime.IConfigurationElement element : registry.getConfigurationElementsFor(pluginId + ".queryEditorPresentationBindings")) { //$NON-NLS-1$
				try {
					Object factory = element.createExecutableExtension("class"); //$NON-NLS-1$
					if ("binding".equals(element.getName())) //$NON-NLS-1$
						fBindings.put(element.getAttribute("presentationId"), factory); //$NON-NLS-1$
					else if (element.getAttribute("queryType") != null) //$NON-NLS-1$
						fDefaults.put("queryType:" + element.getAttribute("queryType"), factory); //$NON-NLS-1$ //$NON-NLS-2$
					else
						fDefaults.put(element.getAttribute("queryItemType") == null ? null : "itemType:" + element.getAttribute("queryItemType"), factory); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} catch (org.eclipse.core.runtime.CoreException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		/** The default's key: a query type by its id, a query item type by namespace and name ("com.ibm.team.workitem.WorkItem"). */
		private static Object key(Object queryTypeOrItemType) {
			if (queryTypeOrItemType instanceof com.ibm.team.workitem.common.query.IQueryType)
				return "queryType:" + ((com.ibm.team.workitem.common.query.IQueryType) queryTypeOrItemType).getIdentifier(); //$NON-NLS-1$
			if (queryTypeOrItemType instanceof com.ibm.team.repository.common.IItemType)
				return "itemType:" + ((com.ibm.team.repository.common.IItemType) queryTypeOrItemType).getNamespaceURI() + '.' + ((com.ibm.team.repository.common.IItemType) queryTypeOrItemType).getName(); //$NON-NLS-1$
			return queryTypeOrItemType;
		}

		public String getPluginId() {
			return fPluginId;
		}

		public Object getBinding(String presentationId) {
			return fBindings.get(presentationId);
		}

		public Object getDefaultBinding(Object key) {
			return fDefaults.get(key(key));
		}

		public Object getDefaultBinding() {
			return fDefaults.get(null);
		}

		public void stop() {
			fBindings.clear();
			fDefaults.clear();
		}
	}

	public static PresentationBindingRegistry createRegistry(String pluginId) {
		return new PresentationBindingRegistry(pluginId);
	}
}
