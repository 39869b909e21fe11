// Stand-in for the host platform's ILink: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface ILink {

	Object getTargetRef();

	Object getLinkTypeId();

	Object getSourceRef();

	boolean getLinkType();

	IReference getOtherRef(IItemReference arg0);
}
