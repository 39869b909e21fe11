// Stand-in for the host platform's ServiceProvider: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common;

public abstract class ServiceProvider {

	public abstract com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation getLinkTypeInfo();

	public abstract String getProviderName();

	public abstract String getProviderServiceUrl();
}
