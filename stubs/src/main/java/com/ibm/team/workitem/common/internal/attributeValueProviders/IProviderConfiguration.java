// Stand-in for the host platform's IProviderConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IProviderConfiguration {
}
