// Stand-in for the host platform's ILinkFactory: makes new (unsaved) links of a link type between a source and a target reference (host.LinkItem, which the item store keeps).
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;

public interface ILinkFactory {

	ILinkFactory INSTANCE = com.ibm.team.repository.service.host.LinkItem::new;

	/** A new link of the link type from source to target. */
	ILink createLink(String linkTypeId, IReference source, IReference target);
}
