// Stand-in for the host platform's BackLinkUpdater: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.linking;

public abstract class BackLinkUpdater {

	protected final com.ibm.team.repository.common.IItemHandle fItemHandle;

	private final com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ResourceVersion fVersion;

	protected BackLinkUpdater(com.ibm.team.repository.common.IItemHandle itemHandle, com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ResourceVersion version) {
		fItemHandle = itemHandle;
		fVersion = version;
	}

	public com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ResourceVersion getVersion() {
		return fVersion;
	}

	public abstract void addLink(com.ibm.team.calm.foundation.common.Property property, java.net.URI target, String comment) throws com.ibm.team.repository.common.TeamRepositoryException;

	public abstract void removeLink(com.ibm.team.calm.foundation.common.Property property, java.net.URI target) throws com.ibm.team.repository.common.TeamRepositoryException;

	public abstract void write() throws com.ibm.team.repository.common.TeamRepositoryException;

	public abstract void revert() throws com.ibm.team.repository.common.TeamRepositoryException;
}
