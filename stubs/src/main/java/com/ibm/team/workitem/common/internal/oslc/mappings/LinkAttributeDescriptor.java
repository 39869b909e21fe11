// Stand-in for the host platform's LinkAttributeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public abstract class LinkAttributeDescriptor implements IAttributeDescriptor {

	public abstract com.ibm.team.links.common.registry.IEndPointDescriptor getEndPointDescriptor();
}
