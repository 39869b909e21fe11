// Stand-in for the host platform's LinkTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.links.common.internal.registry;

public abstract class LinkTypeRegistry {

	public static final LinkTypeRegistry INSTANCE = new LinkTypeRegistry() {
	};

	/** The link type of this id; the stand-in registers none, so null. */
	public com.ibm.team.links.common.registry.ILinkType getLinkType(String linkTypeId) {
		return null;
	}
}
