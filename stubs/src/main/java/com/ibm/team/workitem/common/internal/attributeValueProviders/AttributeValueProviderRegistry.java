// Stand-in for the host platform's AttributeValueProviderRegistry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public class AttributeValueProviderRegistry {

	private static final AttributeValueProviderRegistry INSTANCE = new AttributeValueProviderRegistry();

	public static AttributeValueProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** The value set provider of the class that the configuration's "providerId" names, or null. */
	public IValueSetProvider<?> getValueSetProvider(IConfiguration configuration, com.ibm.team.workitem.common.model.IAttribute attribute, boolean fallback) {
		try {
			return configuration == null ? null : (IValueSetProvider<?>) Class.forName(configuration.getString("providerId")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
		} catch (ReflectiveOperationException | RuntimeException e) { // no class of that name, or no value set provider
			return null;
		}
	}
}
