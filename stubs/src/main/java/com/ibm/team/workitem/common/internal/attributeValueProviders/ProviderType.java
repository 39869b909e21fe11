// Stand-in for the host platform's ProviderType: the kinds of attribute value providers, each with the id that names its configurations.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public enum ProviderType {

	VALUE_SET_PROVIDER("valueSetProvider"), VALUE_PROVIDER("valueProvider"), VALIDATOR("validator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String fId;

	private ProviderType(String id) {
		fId = id;
	}

	public String getId() {
		return fId;
	}
}
