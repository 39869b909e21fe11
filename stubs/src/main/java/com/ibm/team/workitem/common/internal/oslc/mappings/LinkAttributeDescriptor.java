// Stand-in for the host platform's LinkAttributeDescriptor: a work item attribute whose values are the references at one link end point (see AttributeRegistry).
package com.ibm.team.workitem.common.internal.oslc.mappings;

public abstract class LinkAttributeDescriptor extends AbstractVersionedDescriptor implements IAttributeDescriptor {

	public abstract com.ibm.team.links.common.registry.IEndPointDescriptor getEndPointDescriptor();
}
