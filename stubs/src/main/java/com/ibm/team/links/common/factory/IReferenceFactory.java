// Stand-in for the host platform's IReferenceFactory: declared from the calls that the work item service makes.
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.workitem.common.model.IAttachmentHandle;

/**
 * Makes link-end references to items or URIs, each optionally with a comment and extra info.
 */
public interface IReferenceFactory {

	IReferenceFactory INSTANCE = new com.ibm.team.repository.service.host.References();

	com.ibm.team.links.common.IURIReference createReferenceFromURI(java.net.URI uri);

	com.ibm.team.links.common.IURIReference createReferenceFromURI(java.net.URI uri, String comment);

	IItemReference createReferenceToItem(IAttachmentHandle arg0);

	IItemReference createReferenceToItem(IItemHandle item, String comment);

	IItemReference createReferenceToItem(IItemHandle item);

	com.ibm.team.links.common.IURIReference createReferenceFromURI(java.net.URI uri, String comment, String extraInfo);

	IItemReference createReferenceToItem(IItemHandle item, String comment, String extraInfo);
}
