// Stand-in for the host platform's ProviderType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public abstract class ProviderType {
}
