// Stand-in for the host platform's ILinkType: declared from the calls that the work item service makes.
package com.ibm.team.links.common.registry;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;

public interface ILinkType {

	IEndPointDescriptor getSourceEndPointDescriptor();

	IEndPointDescriptor getTargetEndPointDescriptor();

	String getLinkTypeId();

	boolean isInternal();

	boolean isConstrained();
}
