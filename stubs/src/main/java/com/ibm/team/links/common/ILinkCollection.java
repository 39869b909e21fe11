// Stand-in for the host platform's ILinkCollection: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

public interface ILinkCollection extends java.util.Collection<ILink> {


}
