// Stand-in for the host platform's ProviderConfigurationManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public abstract class ProviderConfigurationManager {

	/** The provider configurations of a project area by provider type and id. */
	public static class ProviderDefinitions {

		private final java.util.Map<ProviderType, java.util.Map<String, IConfiguration>> fConfigurations = new java.util.EnumMap<ProviderType, java.util.Map<String, IConfiguration>>(ProviderType.class);

		public java.util.Set<String> getProviderIds(ProviderType type) {
			java.util.Map<String, IConfiguration> configurations = fConfigurations.get(type);
			return configurations == null ? java.util.Collections.<String>emptySet() : configurations.keySet();
		}

		public void add(ProviderType type, String id, IConfiguration configuration) {
			fConfigurations.computeIfAbsent(type, t -> new java.util.LinkedHashMap<String, IConfiguration>()).put(id, configuration);
		}

		public IConfiguration getConfiguration(ProviderType type, String id) {
			java.util.Map<String, IConfiguration> configurations = fConfigurations.get(type);
			return configurations == null ? null : configurations.get(id);
		}
	}
}
