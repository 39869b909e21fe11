/*
 * Declares two ways to find deliverables: one from an item handle and a link type, one from a work
 * item and an RDF type string, each returning deliverable handles.
 */
package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.List;

public interface IDeliverableResolver {
	
	List<IDeliverableHandle> getDeliverables(IItemHandle itemHandle, ILinkType linkType) throws TeamRepositoryException;
	
	public List<IDeliverableHandle> getDeliverables(final IWorkItem workItem, final String rdfType) throws TeamRepositoryException;
}
