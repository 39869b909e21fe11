// Stand-in for the host platform's ILink: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface ILink extends ILinkHandle, com.ibm.team.repository.common.IItem {

	IReference getTargetRef();

	String getLinkTypeId();

	IReference getSourceRef();

	com.ibm.team.links.common.registry.ILinkType getLinkType();

	IReference getOtherRef(IReference reference);

	java.util.Date modified();

	/** The end point descriptor of the side of this link that <code>reference</code> is on. */
	com.ibm.team.links.common.registry.IEndPointDescriptor getThisEndpointDescriptor(IReference reference);

	com.ibm.team.repository.common.UUID getStateId();

	/** When this state of the link was saved. */
	java.sql.Timestamp getModified();

	com.ibm.team.repository.common.IContributorHandle getModifiedBy();

	boolean isArchived();

	boolean isNewItem();
}
