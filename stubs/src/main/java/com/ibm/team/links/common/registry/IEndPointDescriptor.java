// Stand-in for the host platform's IEndPointDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.links.common.registry;

public interface IEndPointDescriptor {
	boolean isTarget();

	ILinkType getLinkType();

	String getDisplayName();

	boolean isSingleValued();

	int getId();

	boolean isMultiValued();

	boolean isItemReference();
}
