// Stand-in for the host platform's ClientLocalizingExtensionRegistry: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.registry;

public abstract class ClientLocalizingExtensionRegistry {

	private static final ClientLocalizingExtensionRegistry DEFAULT = new ClientLocalizingExtensionRegistry() {};

	public static ClientLocalizingExtensionRegistry getDefault() {
		return DEFAULT;
	}

	/** The configuration elements contributed to the extension point, from the platform's extension registry. */
	public org.eclipse.core.runtime.IConfigurationElement[] getConfigurationElementsFor(String extensionPointId) {
		return org.eclipse.core.runtime.RegistryFactory.getRegistry().getConfigurationElementsFor(extensionPointId);
	}
}
