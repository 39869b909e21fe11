// Stand-in for the host platform's ILinkTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.links.common.registry;

public interface ILinkTypeRegistry {

	Object INSTANCE = null;
}
