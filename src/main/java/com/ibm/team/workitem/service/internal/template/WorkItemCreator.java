/*
 * Turns template work item descriptors into saved work items in two passes. The first pass creates
 * each item from its type, fills attributes, approvals and comments, substitutes variable values,
 * saves it, and keys it by the descriptor's local identifier. The second pass walks each
 * descriptor's links and resolves every target to an item created in this run, to a repository
 * item found through its location, or to the template's URI reference. It adds these to the item's
 * references and saves again. Linking only after all items are saved lets items in one batch refer
 * to each other, and the returned ids follow descriptor order.
 */
package com.ibm.team.workitem.service.internal.template;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacade;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacadeFactory;
import com.ibm.team.workitem.common.internal.identifiers.IInternalAttributeIdentifiers;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateCheck;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateFacade;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateIdentifierRegistry;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateSerializable;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.IWorkItemDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Create real Work Items from their descriptors and add their links to one and others.
 */

public class WorkItemCreator {
	
	private final IWorkItemServer fItemServer;
	/**
	 * Used only for link targets not created in this run: the location service resolves the item
	 * and the label provider supplies its reference text.
	 */
	private final ILocationService fLocationService;
	private final IServerLabelProvider fLabelProvider;
	
	public WorkItemCreator(IWorkItemServer itemServer, ILocationService locationService, IServerLabelProvider labelProvider) {
		fItemServer = itemServer;
		fLocationService = locationService;
		fLabelProvider = labelProvider;
	}
	
	/**
	 * Create real Work Items from their descriptors. Return the list of created Work Items Ids. 
	 * Create all first and then - add their links to each others.
	 * 
	 * @param descs - descriptors of Work Items to create
	 * @param project - handle to Project Area
	 * @return created Work Items Ids
	 * @throws TeamRepositoryException - on error
	 */
	public int[] create(List<IWorkItemDescriptor> descs, String[] variables, IProjectAreaHandle project) throws TeamRepositoryException {		
		// One facade is shared by both passes to turn template values such as endpoint ids,
		// contributor names and variable text into internal values.
		AttributeFacade attributes = new AttributeFacadeFactory(project, fItemServer).create(
				WorkItemTemplateIdentifierRegistry.class, WorkItemTemplateFacade.class);
		Map<String, IWorkItem> newItems = createWorkItems(descs, variables, project, attributes);
		return createWorkItemLinks(descs, newItems, attributes);
	}

	private Map<String, IWorkItem> createWorkItems(
			List<IWorkItemDescriptor> descs, String[] variables, IProjectAreaHandle project, AttributeFacade attributeFacade) throws TeamRepositoryException {
		Map<String, IWorkItem> result = new HashMap<String, IWorkItem>();		
		for(IWorkItemDescriptor curDesc : descs) {
			String localItemId = (String)curDesc.getValue(IInternalAttributeIdentifiers.WORKITEM_IDENTIFIER);
			String typeName = (String)curDesc.getValue(IInternalAttributeIdentifiers.WORKITEM_TYPE);
			// The type is looked up by the name stored in the descriptor; an unknown name throws,
			// while items saved earlier in this loop stay saved.
			IWorkItemType itemType = fItemServer.findWorkItemType(project, typeName, null);
			if(itemType == null) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemTemplateService.ERROR_UNKNOWN_WORKITEM_TYPE"), //$NON-NLS-1$
						typeName, new Object[0]));
			}
			IWorkItem curItem = (IWorkItem)fItemServer.createWorkItem2(itemType);
			// The variables array is deserialized into a map from variable to text, which
			// assignAttributeValues uses to replace attribute variables.
			assignAttributeValues(curItem, curDesc, WorkItemTemplateSerializable.deserializeVariableValues(variables), attributeFacade);
			// A repeated local identifier replaces the earlier map entry, though both items are
			// saved.
			result.put(localItemId, curItem);
			fItemServer.saveWorkItem2(curItem, null, null);
			// The save must have assigned a server id, because the link pass and the returned
			// array depend on it.
			Assert.isTrue(curItem.getId() > -1);
		}
		return result;
	}

	private int[] createWorkItemLinks(List<IWorkItemDescriptor> descs,
			Map<String, IWorkItem> localItems, AttributeFacade attributeFacade) throws TeamRepositoryException {
		// Each slot holds the server id of the item made from the descriptor at the same index.
		int[] result = new int[descs.size()];
		for(int idx=0,len=descs.size();idx < len;++idx) {
			IWorkItemDescriptor curDesc = descs.get(idx);
			String localItemId = (String)curDesc.getValue(IInternalAttributeIdentifiers.WORKITEM_IDENTIFIER);
			IWorkItem curItem = localItems.get(localItemId);
			result[idx]=curItem.getId();
			Map<Identifier<ILink>, Set<IURIReference>> curRefMap = curDesc.getLinks();
			if(!curRefMap.isEmpty()) {
				// References are resolved once per item; every link added below accumulates on
				// this object and is saved together at the end.
				IWorkItemReferences references = (IWorkItemReferences)fItemServer.resolveWorkItemReferences(curItem, null);
				for(Identifier<ILink> curEndPointId:curRefMap.keySet()) {
					// Taking a working copy is what lets the save after the loops run, since it
					// only happens when curItem is a working copy.
					curItem = (IWorkItem)curItem.getWorkingCopy();
					for(IURIReference curReference:curRefMap.get(curEndPointId)) {
						String curItemId = curReference.getURI().toString();
						// The facade maps the endpoint id and target id to an endpoint descriptor;
						// endpoints that fail isValidForTemplate are skipped silently.
						IEndPointDescriptor curEndPoint = (IEndPointDescriptor)attributeFacade.getInternalValue(curEndPointId, curItemId);
						if(WorkItemTemplateCheck.isValidForTemplate(curEndPoint)) {
							IReference curItemRef = null;
							IWorkItem curLocalItem = localItems.get(curItemId);
							// A target whose id matches a local identifier was created in this
							// run, so the reference points at that item's handle with its
							// plain-text summary as the comment.
							if(curLocalItem != null) {
								checkLinkAssignmentValidity(curEndPoint, references, curLocalItem, fItemServer);
								curItemRef = IReferenceFactory.INSTANCE.createReferenceToItem(curLocalItem.getItemHandle(), 
										curLocalItem.getHTMLSummary().getPlainText());								
							} else {
								Location refLoc = Location.location(curReference.getURI());
								// Item endpoints resolve the full repository item and label it;
								// other endpoints keep the template's URI reference as it is.
								if(curEndPoint.isItemReference()) {//item link
									IItem refItem = fLocationService.resolveItem(refLoc, IRepositoryItemService.COMPLETE);
									String refComment = fLabelProvider.getText(refItem);
									IItemReference itemRef = IReferenceFactory.INSTANCE.createReferenceToItem(refItem, refComment);
									if(itemRef != null)
										curItemRef = itemRef;									
								} else {//URI link
									curItemRef = curReference;
								}
							}
							if(curItemRef != null) {
								// Existing references are gathered before the add so a
								// multi-valued endpoint does not get the same target twice.
								List<IReference> existingReferences = collectExistingReferences(references, curEndPoint);
								if(curEndPoint.isMultiValued()) {
									// Single-valued endpoints skip this check, and set replaces
									// whatever reference they already hold.
									if(!contains(existingReferences, curItemRef))//multi-valued end point
										references.add(curEndPoint,curItemRef);
								}
								else
									references.set(curEndPoint, curItemRef);
							}
						}
					}
				}
				if(curItem.isWorkingCopy())
					fItemServer.saveWorkItem3(curItem, references, null, 
							Collections.singleton("com.ibm.team.workitem.common.internal.ignoreCommentUpdates")); //$NON-NLS-1$
			}
		}
		return result;
	}
	
	private boolean contains(List<IReference> existingReferences,
			IReference reference) {
		for(IReference existing:existingReferences) {
			// Comments are excluded from the comparison, so a label that differs from the existing
			// one still counts as the same link.
			if(existing.sameDetailsExcludingCommentAs(reference))
				return true;
		}
		return false;
	}

	private List<IReference> collectExistingReferences(IWorkItemReferences references, IEndPointDescriptor curEndPoint) {
		List<IReference> existing = new ArrayList<IReference>();
		// For a symmetric link type the link may be held on either end, so references from both
		// the source and the target endpoint are collected.
		if(!WorkItemLinkTypes.isSymmetric(curEndPoint))
			existing.addAll(references.getReferences(curEndPoint));
		else {
			ILinkType linkType = (ILinkType)curEndPoint.getLinkType();
			existing.addAll(references.getReferences(linkType.getSourceEndPointDescriptor()));
			existing.addAll(references.getReferences(linkType.getTargetEndPointDescriptor()));
		}
		return existing;
	}
	
	private void checkLinkAssignmentValidity(IEndPointDescriptor endPoint,
			IWorkItemReferences references, IWorkItem refItem, IWorkItemServer itemServer) throws TeamRepositoryException {				
		// Because references includes links added earlier in the same pass, a second local target
		// for a single-valued endpoint throws here.
		if(endPoint.isSingleValued() && !references.getReferences(endPoint).isEmpty())
			throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemTemplateService.ERROR_ILLEGAL_LINK_VALUE"), //$NON-NLS-1$
					endPoint.getDisplayName(), new Object[0]));
		IEndPointDescriptor refPoint;
		// The opposite end of the link type is the one the target item would occupy.
		if(endPoint.isSource()) {
			refPoint = (IEndPointDescriptor)endPoint.getLinkType().getTargetEndPointDescriptor();
		} else {
			refPoint = (IEndPointDescriptor)endPoint.getLinkType().getSourceEndPointDescriptor();
		}			
		if(refPoint.isSingleValued()) {
			// The target item's saved references are checked; if its single-valued end is already
			// filled, the link is refused.
			IWorkItemReferences otherRefs = itemServer.resolveWorkItemReferences(refItem, null);
			if(!otherRefs.getReferences(refPoint).isEmpty())
				throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemTemplateService.ERROR_ILLEGAL_LINK_VALUE"), //$NON-NLS-1$
						refPoint.getDisplayName(), new Object[0]));				
		}
	}

	private void assignAttributeValues(IWorkItem item, IWorkItemDescriptor itemDesc, Map<IAttributeVariable, String> variableMap, 
			AttributeFacade attributeFacade) throws TeamRepositoryException {
		// The creation date is set to the current time before any template attribute is applied.
		item.setCreationDate(new Timestamp(System.currentTimeMillis()));
		for(Identifier<IAttribute> curIntId : itemDesc.getAttributes()) {
			IAttribute curAttr = fItemServer.findAttribute(item.getProjectArea(), curIntId.getStringIdentifier(), null);
			// Attributes the facade does not support, or that the item's type lacks, are skipped.
			if(WorkItemTemplateFacade.isSupportedWorkItemAttribute(curAttr) && item.hasAttribute(curAttr)) {
				Object curVal = itemDesc.getValue(curIntId);
				if(curVal instanceof IAttributeVariable) {
					IAttributeVariable var = (IAttributeVariable)curVal;
					String varVal = variableMap.get(var);
					try {
						// Variable text is first tried as a UUID and fetched as an item; if that
						// throws for any reason, the text is converted through the facade instead.
						UUID itemID = UUID.valueOf(varVal);
						curVal = ((AuditableCommon)fItemServer.getAuditableCommon()).fetchItem(itemID, null);
					} catch(Exception e) {
						curVal = attributeFacade.getInternalValue(curIntId, varVal);						
					}
				}
				// A null value leaves the attribute at whatever the new item already holds.
				if(curVal != null)
					item.setValue(curAttr, curVal);				
			}
		}
		// Approvals and comments are added after the attributes, and all of it is saved by the
		// caller's first save.
		createApprovals(item, itemDesc, attributeFacade);
		createComments(item, itemDesc, attributeFacade);
	}
	
	private void createComments(IWorkItem item, IWorkItemDescriptor itemDesc,
			AttributeFacade attributeFacade) {
		for(com.ibm.team.workitem.common.template.IWorkItemDescriptor.IComment curComInfo:itemDesc.getComments()) {
			// Comment creators are converted with the creator attribute's identifier, so a creator
			// name is resolved like a work item creator value.
			IContributorHandle creator = (IContributorHandle)attributeFacade.getInternalValue(
					IInternalAttributeIdentifiers.WORKITEM_CREATOR, curComInfo.getCreator());
			IComment curCom = item.getComments().createComment(creator, 
					XMLString.createFromXMLText(curComInfo.getContent()));
			item.getComments().append(curCom);
		}		
	}

	private void createApprovals(IWorkItem item, IWorkItemDescriptor itemDesc, AttributeFacade attributeFacade) {
		for(com.ibm.team.workitem.common.template.IWorkItemDescriptor.IApprovalDescriptor curDescInfo:itemDesc.getApprovalDescriptors()) {
			// Each approval descriptor is created first, and its approvals are then attached to
			// it.
			IApprovalDescriptor curDesc = item.getApprovals().createDescriptor(curDescInfo.getType(), curDescInfo.getName());
			for(com.ibm.team.workitem.common.template.IWorkItemDescriptor.IApproval curAppInfo:curDescInfo.getApprovals()) {
				IContributorHandle approver = (IContributorHandle)attributeFacade.getInternalValue(
						IInternalAttributeIdentifiers.WORKITEM_CREATOR, curAppInfo.getApprover());
				Approval curApp = (Approval)item.getApprovals().createApproval(curDesc, approver);
				// The approval state identifier is copied from the template as given.
				curApp.setStateIdentifier(curAppInfo.getState());
				item.getApprovals().add(curApp);
			}
		}
	}

}
