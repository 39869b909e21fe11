// Stand-in for the host platform's LinkTypeRegistry: the registered link types by id, those of the work item end points (WorkItemEndPoints, common Utils' mentions; see host.EndPoint).
package com.ibm.team.links.common.internal.registry;

import com.ibm.team.repository.service.host.EndPoint;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;

public abstract class LinkTypeRegistry implements com.ibm.team.links.common.registry.ILinkTypeRegistry {

	public static final LinkTypeRegistry INSTANCE = new LinkTypeRegistry() {
	};

	/** The link type of this id, or null. */
	public com.ibm.team.links.common.registry.ILinkType getLinkType(String linkTypeId) {
		registerWorkItemLinkTypes();
		return EndPoint.linkType(linkTypeId);
	}

	/** Whether a link type of this id is registered. */
	public boolean isRegistered(String linkTypeId) {
		return getLinkType(linkTypeId) != null;
	}

	/** All registered link types. */
	public java.util.Collection<com.ibm.team.links.common.registry.ILinkType> allEntries() {
		registerWorkItemLinkTypes();
		return EndPoint.linkTypes();
	}

	/** The work item end points (and the mentions' end point) register their link types when their class is first used. */
	private static void registerWorkItemLinkTypes() {
		WorkItemEndPoints.ATTACHMENT.getId();
		com.ibm.team.workitem.common.internal.util.Utils.MENTIONED_TARGET_END_POINT.getId();
	}
}
