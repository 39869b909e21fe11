// Stand-in for the host platform's ILinkHandle: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface ILinkHandle extends com.ibm.team.repository.common.IItemHandle {
}
