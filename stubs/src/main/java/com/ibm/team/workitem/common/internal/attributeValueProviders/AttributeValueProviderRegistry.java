// Stand-in for the host platform's AttributeValueProviderRegistry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public class AttributeValueProviderRegistry {

	private static final AttributeValueProviderRegistry INSTANCE = new AttributeValueProviderRegistry();

	public static AttributeValueProviderRegistry getInstance() {
		return INSTANCE;
	}

	/** The value set provider that the configuration names; no providers are registered here, so none. */
	public IValueSetProvider<?> getValueSetProvider(IConfiguration configuration, com.ibm.team.workitem.common.model.IAttribute attribute, boolean fallback) {
		return null;
	}
}
