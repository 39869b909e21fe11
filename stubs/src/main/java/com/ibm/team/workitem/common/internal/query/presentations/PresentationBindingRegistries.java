// Stand-in for the host platform's PresentationBindingRegistries: the registries of the presentation bindings (query editor widget factories) that plug-ins contribute; none are contributed here.
package com.ibm.team.workitem.common.internal.query.presentations;

public abstract class PresentationBindingRegistries {

	/** The bindings of one plug-in: presentation ids and default keys (query types, query item types) to their factories. */
	public static class PresentationBindingRegistry {
		private final String fPluginId;
		private final java.util.Map<Object, Object> fBindings = new java.util.HashMap<Object, Object>();
		private final java.util.Map<Object, Object> fDefaults = new java.util.HashMap<Object, Object>();

		PresentationBindingRegistry(String pluginId) {
			fPluginId = pluginId;
		}

		public String getPluginId() {
			return fPluginId;
		}

		public Object getBinding(String presentationId) {
			return fBindings.get(presentationId);
		}

		public Object getDefaultBinding(Object key) {
			return fDefaults.get(key);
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
