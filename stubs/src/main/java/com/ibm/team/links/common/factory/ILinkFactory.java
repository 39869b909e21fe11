// Stand-in for the host platform's ILinkFactory: declared from the calls that the work item service makes.
package com.ibm.team.links.common.factory;

public interface ILinkFactory {
}
