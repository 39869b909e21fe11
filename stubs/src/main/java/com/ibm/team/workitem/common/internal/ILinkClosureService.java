// Stand-in for the host platform's ILinkClosureService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public interface ILinkClosureService {

	Object SUPPORTED_LINK_TYPES = null;
}
