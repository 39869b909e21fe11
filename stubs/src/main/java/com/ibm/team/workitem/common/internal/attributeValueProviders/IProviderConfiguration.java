// Stand-in for the host platform's IProviderConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IProviderConfiguration {

	/** The configuration of the attribute's value set provider, or null. */
	IConfiguration getValueSetProvider();

	IConfiguration getValueProvider();

	IConfiguration getValidator();
}
