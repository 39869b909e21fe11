// Stand-in for the host platform's ILinkTypeRegistry: the registered link types by id.
package com.ibm.team.links.common.registry;

public interface ILinkTypeRegistry {

	ILinkTypeRegistry INSTANCE = com.ibm.team.links.common.internal.registry.LinkTypeRegistry.INSTANCE;

	boolean isRegistered(String linkTypeId);

	ILinkType getLinkType(String linkTypeId);

	java.util.Collection<ILinkType> allEntries();
}
