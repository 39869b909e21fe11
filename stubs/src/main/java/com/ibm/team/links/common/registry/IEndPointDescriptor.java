// Stand-in for the host platform's IEndPointDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.links.common.registry;

public interface IEndPointDescriptor {
	boolean isTarget();

	ILinkType getLinkType();

	String getDisplayName();

	boolean isSingleValued();

	String getId();

	boolean isMultiValued();

	boolean isItemReference();

	java.net.URL getIcon();

	/** Whether an item of that kind may be referenced at this end point. */
	boolean checkReferencedItemType(com.ibm.team.repository.common.IItemHandle item);

	/** Whether this is the source end of its link type. */
	default boolean isSource() {
		return !isTarget();
	}

	/** The item type referenced at this end point (null for a URI reference). */
	com.ibm.team.repository.common.IItemType getReferencedItemType();
}
