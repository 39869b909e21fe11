// Stand-in for the host platform's LinkTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.links.common.internal.registry;

public abstract class LinkTypeRegistry implements com.ibm.team.links.common.registry.ILinkTypeRegistry {

	public static final LinkTypeRegistry INSTANCE = new LinkTypeRegistry() {
	};

	/** The link type of this id; the stand-in registers none, so null. */
	public com.ibm.team.links.common.registry.ILinkType getLinkType(String linkTypeId) {
		return null;
	}

	/** Whether a link type of this id is registered; the stand-in registers none. */
	public boolean isRegistered(String linkTypeId) {
		return getLinkType(linkTypeId) != null;
	}

	/** All registered link types; the stand-in registers none. */
	public java.util.Collection<com.ibm.team.links.common.registry.ILinkType> allEntries() {
		return java.util.Collections.emptyList();
	}
}
