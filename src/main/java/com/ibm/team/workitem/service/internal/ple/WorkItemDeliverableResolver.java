package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.util.ConfigurationManagementUtil;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.Resolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the deliverable a work item points to through the attribute mapped to a versionable
 * link type.
 */
public class WorkItemDeliverableResolver extends AbstractService implements IDeliverableResolver {

	private static final Log fgLogger = LogFactory.getLog(WorkItemDeliverableResolver.class);

	/**
	 * Returns the list of versionables or deliverables for a given work item and link type.
	 * 
	 * @param itemHandle the work item which contains the link, or a handle to it
	 * @param linkType the link type. If null an empty list is returned.
	 * @return List<IDeliverableHandle> the list of deliverables
	 * @throws TeamRepositoryException 
	 */
	public List<IDeliverableHandle> getDeliverables(IItemHandle itemHandle, ILinkType linkType) throws TeamRepositoryException {

		// A null link type becomes a null ID, which the overload below answers with an empty list.
		String linkTypeId = (linkType == null ? null : linkType.getLinkTypeId());

		IWorkItem workitem;
		// An already fetched work item is used as is; any other handle is fetched in full first.
		if(itemHandle instanceof IWorkItem) {
			workitem = (IWorkItem)itemHandle;
		} else {
			IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			workitem = (IWorkItem)repositoryService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		}
		return getDeliverables(workitem, linkTypeId);
	}

	/**
	 * Returns the list of versionables or deliverables for a given work item and link type.
	 * 
	 * @param workitem the work item which contains the link
	 * @param linkTypeId the link type URN. If null an empty list is returned.
	 * @return List<IDeliverableHandle> the list of deliverables
	 * @throws TeamRepositoryException 
	 */
	public List<IDeliverableHandle> getDeliverables(IWorkItem workitem, String linkTypeId) throws TeamRepositoryException {

		if(fgLogger.isDebugEnabled()){	fgLogger.debug("WorkItemDeliverableResolver#getDeliverables (START): "); } //$NON-NLS-1$

		// The list always comes back mutable and never null; it is empty when there is no link
		// type, the type is not versionable, or no value is mapped.
		List<IDeliverableHandle> deliverables = new ArrayList<IDeliverableHandle>();

		if(linkTypeId == null){
			return deliverables;
		}

		// Only versionable link types can map to an attribute; other types return the empty list.
		if(ConfigurationManagementUtil.isVersionableLinkType(linkTypeId)) {

			IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
			IAttribute mappedAttribute = getMappedAttributeForLinkType(linkTypeId, workitem, workItemServer); 

			// The mapped attribute may be missing from this work item's type, so it is checked
			// before its value is read.
			if(mappedAttribute != null && workitem.hasAttribute(mappedAttribute)) {
				IDeliverableHandle attributeValue = ConfigurationManagementUtil.getMappedAttributeValue(mappedAttribute, workitem, workItemServer);
				if(attributeValue != null) {
					deliverables.add(attributeValue);
				}
			}

			// Building the debug text can cost repository lookups, so it happens only when debug
			// logging is on.
			if(fgLogger.isDebugEnabled()){	fgLogger.debug(getDebugDetails(workitem, linkTypeId, deliverables, workItemServer));}
		}

		if(fgLogger.isDebugEnabled()){	fgLogger.debug("WorkItemDeliverableResolver#getDeliverables (END)"); } //$NON-NLS-1$			
		return deliverables;
	}

	/**
	 * Builds a tab-led line such as "\t<linkType> - 42 - summary - 1 deliverables: [name]"; a
	 * repository error while building it is appended as text instead of being thrown.
	 */
	private String getDebugDetails(IWorkItem workItem, String linkTypeId, List<IDeliverableHandle> deliverableHandles, IWorkItemServer workItemServer) {

		String details = "\t"; //$NON-NLS-1$

		try {

			details += (linkTypeId  + " - ");  //$NON-NLS-1$

			// The numeric ID may not be loaded, so the UUID is used instead.
			if (workItem.isPropertySet(IWorkItem.ID_PROPERTY)) {
				details += workItem.getId();
			} else {
				details  += workItem.getItemId().getUuidValue();
			}

			if (workItem.isPropertySet(IWorkItem.SUMMARY_PROPERTY)) {
				details += (" - " + workItem.getHTMLSummary().getXMLText()); //$NON-NLS-1$
			}


			if(deliverableHandles != null) {

				details  += (" - " + deliverableHandles.size() + " deliverables: "); //$NON-NLS-1$

				Resolver resolver = new Resolver(workItemServer);

				for(IDeliverableHandle deliverableHandle : deliverableHandles) {
					details  += " ["; //$NON-NLS-1$
					// Handles that are not full deliverables are resolved with the full profile
					// just to read their name.
					if(deliverableHandle instanceof IDeliverable) {
						details  += ((IDeliverable)deliverableHandle).getName();
					} else {
						IDeliverable deliverable = (IDeliverable) resolver.resolveAuditable(deliverableHandle, IDeliverable.FULL_PROFILE);
						deliverable = (IDeliverable) deliverable.getWorkingCopy();
						details += deliverable.getName(); 
					}
					details  += "]"; //$NON-NLS-1$
				}

				return details;
			}

		} catch (TeamRepositoryException e) {
			details += e.getMessage();
		}		

		return details;

	}

	private IAttribute getMappedAttributeForLinkType(String linkTypeId, IWorkItem workItem, IWorkItemServer workItemServer) throws TeamRepositoryException {
		String mappedAttributeId = workItemServer.getWorkItemConfiguration().getMappedConfigurationManagementAttributeByLinkType(workItemServer.getAuditableCommon(), workItem.getProjectArea(), linkTypeId);
		return ConfigurationManagementUtil.getMappedAttribute(mappedAttributeId, workItem, workItemServer);
	}
}
