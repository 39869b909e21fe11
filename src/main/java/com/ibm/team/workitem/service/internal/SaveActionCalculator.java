/*
 * Works out which permission action strings a save must be checked against. It covers saves of
 * work items, categories, deliverables and attachments, and can group the actions by the process
 * area whose rules apply. The main entry is determineActions, which dispatches on the type of the
 * new state. For work items, determineWorkItemActions compares the old and new states attribute by
 * attribute, then compares approvals and the checked link end points. determineActions2 puts those
 * actions under the new process area. It then adds secondary actions: a "remove" for the team area
 * being left, and link actions for the team areas of the work items on the other end of added or
 * removed links. Action ids are built from fixed pieces, as in "modify/references/<end point
 * id>/add".
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.WorkflowUtil;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.PublicAttributeHelper;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Holds only static helpers and keeps no state between calls, so each call works only from the
 * ISaveParameter and server it is given.
 */
public class SaveActionCalculator {
	
	private static final boolean DEBUG = false;
	
	/**
	 * These pieces are joined into action ids: "modify/" + "references/" + an end point id +
	 * "/add" gives, for example, "modify/references/<id>/add".
	 */
	private static final String MODIFY_PREFIX= "modify/";
	private static final String REFERENCES_PREFIX= "references/";
	private static final String REMOVE_SUFFIX= "/remove";
    private static final String ADD_SUFFIX= "/add";
    private static final String NEW_SUFFIX= "/new";
    private static final String EXISTING_SUFFIX= "/existing";
    
    /**
     * Used alone as the action "cleanup", recorded against the old process area when a removed
     * link is dangling or of the wrong kind.
     */
    public static final String CLEANUP_SUFFIX= "cleanup";
    
	/**
	 * The five link end points whose added and removed references become "modify/references/..."
	 * actions, both for the saved work item and for the work items on the other end of the link.
	 */
	private static final List<IEndPointDescriptor> CHECKED_END_POINTS= Arrays.asList(
        new IEndPointDescriptor[]{WorkItemEndPoints.PARENT_WORK_ITEM, WorkItemEndPoints.CHILD_WORK_ITEMS, WorkItemEndPoints.BLOCKS_WORK_ITEM,
            WorkItemEndPoints.DEPENDS_ON_WORK_ITEM, WorkItemEndPoints.ATTACHMENT});
	
	/**
	 * Returns an empty array during migration. A work item gets the full attribute and link
	 * comparison. A category gets "modify", unless it is being initialized by project
	 * configuration. A deliverable always gets "modify". Any other item type yields no actions.
	 */
	public static String[] determineActions(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        if (isAdministrativeOperation()) 
            return new String[]{};
		
		IAuditable auditable= saveParameter.getNewState();
		
		if (auditable instanceof IWorkItem)
			return determineWorkItemActions(auditableServer, saveParameter);
		
		if (auditable instanceof ICategory) {
		    if (isAdministrativeOperation((ICategory)auditable)) 
	            return new String[]{};
            
            return new String[]{"modify"};
		}
        if (auditable instanceof IDeliverable) {
            return new String[]{"modify"};
        }
        // Attachments are checked in two ways. A direct attachment-save operation maps to plain
        // "delete" or "modify". A save made as part of a work item save maps to an attachment
        // reference action.
        if (auditable instanceof IAttachment) {
            if("com.ibm.team.workitem.server.saveAttachment".equals(saveParameter.getOperationId())) {
                List<IAttachmentHandle> deletedAttmnts = saveParameter.getDeletedAttachments();
                // A non-empty deleted-attachments list makes the whole operation count as a
                // delete, even if other changes come with it.
                if(deletedAttmnts != null && !deletedAttmnts.isEmpty())
                    return new String[]{"delete"};
                return new String[]{"modify"};
            }

            // A new attachment counts as adding a reference, and an existing one counts as
            // modifying a reference, for example "modify/references/attachment/add".
            if (auditable.isNewItem())
                return new String[]{MODIFY_PREFIX+REFERENCES_PREFIX+"attachment"+ADD_SUFFIX};
            
            // save attachment inside a save wi
            return new String[]{MODIFY_PREFIX+REFERENCES_PREFIX+"attachment"+"/modify"};
        }
		//	No actions for entities
		return new String[]{};
	}

	/**
	 * Builds a map from process area to action set. The primary actions from determineActions go
	 * under the new process area. For work items, the actions owed to other team areas are then
	 * merged in, so one save can need permission in several areas.
	 */
	public static ItemHandleAwareHashMap<IProcessArea, Set<String>> determineActions2(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		if (isAdministrativeOperation()) 
			return ItemHandleAwareHashMap.empty();
		
		ItemHandleAwareHashMap<IProcessArea, Set<String>> result= new ItemHandleAwareHashMap<IProcessArea, Set<String>>();
		
		// addAll merges into any existing set for the same area rather than replacing it, so later
		// calls to add for that area extend the same set.
		addAll(result, saveParameter.getNewProcessArea(), Arrays.asList(determineActions(auditableServer, saveParameter)));
		if (saveParameter.getNewState() instanceof IWorkItem) {
	        addSecondaryWorkItemActions(auditableServer, saveParameter, result);
		}
		
		return result;
	}
	
	/**
	 * Computes reference actions only for changed link types registered with CALM link information
	 * that has a back-link element. It uses the same single-valued and multi-valued rules as the
	 * work item end points. The old state is cast to IWorkItem, so this is meant for work item
	 * saves.
	 */
	public static String[] determineCalmLinkActions(IAuditableServer auditableServer, ISaveParameter saveParameter) {
		IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
		boolean areaChange = oldState == null;

		if (areaChange == false) {
			IProcessAreaHandle oldArea = saveParameter.getOldProcessArea();
			IProcessAreaHandle newArea = saveParameter.getNewProcessArea();

			// An area change is detected when the two handles differ both by identity and by item
			// id. For example, old null and new X gives true, while both null gives false because
			// the identity test fails first.
			areaChange = (oldArea != newArea) && (oldArea == null || !oldArea.sameItemId(newArea));
		}

		List<String> actions = new ArrayList<String>();

		IWorkItemReferences newReferences= saveParameter.getNewReferences();
        if (newReferences != null) {
            Set<IEndPointDescriptor> changedCalmTypes = new HashSet<IEndPointDescriptor>();

            // Collects the qualifying end points into a set first, so each end point yields its
            // actions once even if it is listed more than once.
            List<IEndPointDescriptor> changedEndpoints = newReferences.getChangedReferenceTypes();
            if (changedEndpoints != null) {
                for (Iterator<IEndPointDescriptor> it = changedEndpoints.iterator(); it.hasNext();) {
                    IEndPointDescriptor cur = it.next();
                    ILinkType linkType = cur.getLinkType();

                    CALMLinkTypeInformation curLinkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkType);

                    if (curLinkTypeInfo != null && curLinkTypeInfo.hasBackLinkElement()) {
                        changedCalmTypes.add(cur);
                    }
                }
            }

            for (Iterator<IEndPointDescriptor> it = changedCalmTypes.iterator(); it.hasNext();) {
            	IEndPointDescriptor cur = it.next();
    			// After an area change, every current reference counts as added and none as
    			// removed, because the target area has never approved these links.
    			List<IReference> added = areaChange ? newReferences.getReferences(cur) : newReferences.getCreatedReferences(cur);
				List<IReference> removed = areaChange ? Collections.<IReference>emptyList() : newReferences.getDeletedReferences(cur);

				// A single-valued end point produces one action without a suffix for any change. A
				// multi-valued one can produce both an "/add" and a "/remove" action.
				if (cur.isSingleValued()) {
					if (!added.isEmpty() || !removed.isEmpty()) {
						actions.add(MODIFY_PREFIX + REFERENCES_PREFIX + cur.getId());
					}
				} else {
					if (!added.isEmpty())
						actions.add(MODIFY_PREFIX + REFERENCES_PREFIX + cur.getId() + ADD_SUFFIX);
					if (!removed.isEmpty())
						actions.add(MODIFY_PREFIX + REFERENCES_PREFIX + cur.getId() + REMOVE_SUFFIX);
				}

			}
		}

		return actions.toArray(new String[actions.size()]);
	}
	
	/**
	 * During work item migration all saves are treated as administrative and no permission actions
	 * are produced.
	 */
	private static boolean isAdministrativeOperation() {
		return WorkItemMigrationHandler.isMigrating();
	}
	
	private static boolean isAdministrativeOperation(ICategory category) {
		return ProjectConfiguration.isInitializingCategory(category);
	}

	/**
	 * Builds the action list for a work item save in a fixed order. The order is: bulk marker,
	 * type creation, workflow action, one action per changed public writable attribute, approval
	 * descriptors, approvals, then link end points. Finally the category action is dropped for the
	 * creator or owner. An area change or a new item makes every non-default value count as a
	 * change.
	 */
	private static String[] determineWorkItemActions(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = (IWorkItemCommon)auditableServer.getPeer(IWorkItemCommon.class);
		ArrayList<String> actions= new ArrayList<String>();

		IWorkItem newState = (IWorkItem) saveParameter.getNewState();
		IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
		boolean areaChange = oldState == null;
		if (areaChange == false) {
			IProcessAreaHandle oldArea = saveParameter.getOldProcessArea();
			IProcessAreaHandle newArea = saveParameter.getNewProcessArea();

			areaChange = (oldArea != newArea) && (oldArea == null || !oldArea.sameItemId(newArea));
		}

		boolean isCreator = false;
		boolean isOwner = false;

		IContributorHandle currentUser = auditableServer.getUser();

		// Counts every work item in the whole save operation, not just this one. For example, 21
		// work items saved together add "bulk" to each of them, while 20 do not.
		int workItemCount= countWorkItems(saveParameter);
		if (workItemCount > 20)
			actions.add("bulk");

		// A creation action such as "create/type/<type id>" is required for a new item, for a move
		// to another area, or for a type change, because each of these puts the item under the
		// target type's rules.
		boolean isTypeChange= oldState != null && !equals(oldState.getWorkItemType(), newState.getWorkItemType());
		if (oldState == null || areaChange || isTypeChange)
			actions.add(getTypeAction(newState.getWorkItemType()));
		
		if (oldState != null) {
			isCreator = currentUser.sameItemId(oldState.getCreator());
			isOwner = currentUser.sameItemId(oldState.getOwner());	
		} else {
			// The user saving a new item counts as its creator. isAlleviateRestrictions is
			// therefore always true for new items.
			isCreator = true;
		}
		
		boolean isAlleviateRestrictions = isCreator || isOwner;
	
		String workflowAction = saveParameter.getWorkflowAction();
		if (workflowAction != null)
			actions.add(new StringBuilder("action/").append(workflowAction).toString());
		
		// Merges built-in attributes with the new state's custom attributes and, when appropriate,
		// the old state's custom attributes. fillIntoCollection drops duplicates by item id, so
		// each attribute is checked once.
		List<IItemHandle> allAttributes= new ArrayList<IItemHandle>();
		allAttributes= (List<IItemHandle>)fillIntoCollection(workItemCommon.findBuiltInAttributes(newState.getProjectArea(), null), allAttributes);
        allAttributes= (List<IItemHandle>)fillIntoCollection(newState.getCustomAttributes(), allAttributes);
		
		/*
		 * if this is an area change or a type change, the old attribute set is irrelevant,
		 * since they will be reset with the target default values.
		 */
		if (areaChange == false && isTypeChange == false)
			allAttributes = (List<IItemHandle>)fillIntoCollection(oldState.getCustomAttributes(), allAttributes);
		
		// Each handle is resolved to a full attribute on every iteration. Attribute reads
		// therefore go through the server once per attribute.
		for (Iterator<IItemHandle> iter = allAttributes.iterator(); iter.hasNext();) {
			IAttributeHandle attributeHandle = (IAttributeHandle) iter.next();
			IAttribute attribute= (IAttribute)auditableServer.resolveAuditable(attributeHandle, IAttribute.FULL_PROFILE, null);

			// Approval descriptors and approvals are skipped here because they are compared
			// separately by approvalDescriptorsChanged and approvalsChanged after this loop.
			if (IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY.equals(attribute.getIdentifier())) {
			    continue; // Internal attribute is not relevant for security checking. 
			}
			
			if (IWorkItem.APPROVALS_PROPERTY.equals(attribute.getIdentifier())) {
			    continue; // Internal attribute is not relevant for security checking. 
			}
			
			// Only public, writable attributes yield modify actions, so changes to hidden or
			// read-only attributes never need a permission.
			if (!PublicAttributeHelper.isPublic(attribute) || attribute.isReadOnly())
				continue;
			
			// getAttributeValue gives null when the work item is null or lacks the attribute.
			// Because of this, a new item's old value is always null, and the skip test below
			// relies on isDefaultValue.
			Object oldObject = getAttributeValue(auditableServer, oldState, attribute);
			Object newObject = getAttributeValue(auditableServer, newState, attribute);			
			
			/*
			 * check if the attributes have changed. if the old object was null, this means that the 
			 * attribute was null before, or that is had default value, which is treated by 
			 * isDefaultValue() below.
			 * if the attribute is the same, but we have an area change, we must check if the new
			 * value is the same as on the target project / type, since this is a save too.
			 * if there is no area change, we can assume that the save will not change the attribute
			 * value since it already has the target configuration values, as validated during persist.
			 */
			if ((areaChange == false && equals(oldObject, newObject)) || 
					(areaChange == true && isDefaultValue(auditableServer, attribute, newState, newObject))||
					(oldState != null && oldState.hasAttribute(attribute) == false 
					&& isDefaultValue(auditableServer, attribute, newState, newObject)) ||
					(newState.hasAttribute(attribute) == false 
							&& isDefaultValue(auditableServer, attribute, oldState, oldObject)))
				continue;
			
			// Reached only if the value really changed. Also skipped are an attribute that is new
			// to the item but holds its default, and one dropped from the item that held its
			// default. The attribute id is mapped to an action name, for example giving
			// "modify/<name>".
			String name = WorkItemAttributes.getAttributeActionName(attribute.getIdentifier());
			
			String action = new StringBuilder(MODIFY_PREFIX).append(name).toString();
						
			// Tags are split into finer actions. Adding tags is either "/add/existing" or
			// "/add/new", and dropping any tag adds "/remove". Both can be produced by one save.
			if (IWorkItem.TAGS_PROPERTY.equals(attribute.getIdentifier())) {
				Collection<String> oldTags = oldObject == null ? Collections.<String>emptyList() : (Collection<String>) oldObject;
				Collection<String> newTags = newObject == null ? Collections.<String>emptyList() : (Collection<String>) newObject;
								
				// Example: old tags {a} and new tags {a, b}. Here the old set does not contain all
				// the new ones, so this branch checks whether a and b are all in the attribute's
				// value set.
				if (!oldTags.containsAll(newTags)) {			
					Object[] values = attribute.getValueSet(auditableServer, newState, null);
					String[] valueSet = new String[values.length];
					System.arraycopy(values, 0, valueSet, 0, values.length);
					List<String> allTags = Arrays.asList(valueSet);				

					// The check runs over all new tags, not just the added ones. Any tag missing
					// from the value set makes this "/add/new", the action for creating tags.
					if (allTags.containsAll(newTags)) 
						actions.add(new StringBuilder(action).append(ADD_SUFFIX).append(EXISTING_SUFFIX).toString());
					else 
						actions.add(new StringBuilder(action).append(ADD_SUFFIX).append(NEW_SUFFIX).toString());			
				}
				
				// Example: old tags {a, b} and new tags {a} give "modify/<name>/remove".
				if (!newTags.containsAll(oldTags)) 
					actions.add(new StringBuilder(action).append(REMOVE_SUFFIX).toString());						
			} else
				actions.add(action);		
			
			// A type change on an existing item can leave its state outside the new type's
			// workflow. If the state is not valid in the workflow now bound to the new state,
			// given the requested workflow action, "modify/workflow" is also required.
			if (oldState != null && "type".equals(name) == true) {
                WorkflowManager workflowManager= (WorkflowManager)auditableServer.getService(IWorkItemServer.class).getWorkflowManager();
                if (!WorkflowUtil.validState(workflowManager.getBoundWorkflowInfo(newState, null), newState, saveParameter.getWorkflowAction()))
                    actions.add(getWorkflowChangeAction());
			}
		}
		
		// These two checks are separate because descriptor structure changes and approval state
		// changes need different permissions.
		if (approvalDescriptorsChanged(oldState, newState, areaChange)) {
			String action = MODIFY_PREFIX + "approvalDescriptors";
			actions.add(action);
		}
		
		if (approvalsChanged(oldState, newState, areaChange)) {
			String action = MODIFY_PREFIX + "approvals";
			actions.add(action);
		}
		
		// Each end point is checked on the new references. For a link-carrying save this means
		// getNewReferences must not be null here.
		for (Iterator<IEndPointDescriptor> it = CHECKED_END_POINTS.iterator(); it.hasNext();) {
			IEndPointDescriptor descriptor = it.next();
			
			// As in determineCalmLinkActions, after an area change all current references count as
			// added and none as removed.
			List<IReference> added;
			if (areaChange)
				added = saveParameter.getNewReferences().getReferences(descriptor);
			else	
				added = saveParameter.getNewReferences().getCreatedReferences(descriptor);
			
			List<IReference> removed;
			if (areaChange)
				removed = Collections.emptyList();
			else	
				removed = saveParameter.getNewReferences().getDeletedReferences(descriptor);
			
			// Attachments get one extra action chosen in priority order: add, then modify, then
			// delete. The generic single-valued or multi-valued actions below still apply to
			// whatever is left in the added and removed lists.
			if (descriptor == WorkItemEndPoints.ATTACHMENT) {
				boolean modify = false;
				
				// A removed reference that matches an added one in everything but its comment is
				// treated as an edit. Taking both out of the lists keeps the generic block below
				// from also reporting an add and a remove.
				for (Iterator<IReference> iterator = removed.iterator(); iterator.hasNext();) {
                    IReference reference = iterator.next();
                    for (Iterator<IReference> iterator2 = added.iterator(); iterator2.hasNext();) {
                        IReference otherReference = iterator2.next();
                        if (reference.sameDetailsExcludingCommentAs(otherReference)) {
                            // remove from both lists, attachment has been modified
                            iterator2.remove();
                            iterator.remove();
                            modify = true;
                            break;
                        }
                    }
                }
				boolean add = false;
				@SuppressWarnings("unchecked")
                List<IAttachment> attachments = new ArrayList<IAttachment>(((SaveParameter)saveParameter).getAttachments());
				// Any new attachment in the save makes this an add. Any existing one makes it at
				// least a modify.
				for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
                    IAttachment attachment = (IAttachment) iterator.next();
                    if (attachment.isNewItem())
                        add = true;
                    else
                        modify = true;
                }
				
				if (add) {
                    String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append(ADD_SUFFIX).toString();
                    actions.add(action);
                }
				else if (modify) {
                    String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append("/modify").toString();
                    actions.add(action);
                }
				else if (!saveParameter.getDeletedAttachments().isEmpty()) {
				    String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append("/delete").toString();
	                actions.add(action);
				}
			}
			
			// Runs for every checked end point, including the attachment one after its special
			// handling above.
			if (descriptor.isSingleValued()) {
				if (added.isEmpty() == false || removed.isEmpty() == false) {
					String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).toString();
					actions.add(action);
				}
			} else {
				if (added.isEmpty() == false) {
					String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append(ADD_SUFFIX).toString();
					actions.add(action);
				}
				if (removed.isEmpty() == false) {
					String action= new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append(REMOVE_SUFFIX).toString();
					actions.add(action); 
				}
			}			
		}
		
		// Only the creator or owner of the item loses the category modify action. They can
		// therefore move their own items between categories without that permission.
		if (isAlleviateRestrictions == true) {
			actions.remove(new StringBuilder(MODIFY_PREFIX).append(IWorkItem.CATEGORY_PROPERTY).toString());
		}
		
		return actions.toArray(new String[actions.size()]);
	}

	/**
	 * Counts the entries of the whole save operation whose new state is a work item. Categories,
	 * attachments and other saved items are ignored.
	 */
	private static int countWorkItems(ISaveParameter saveParameter) {
		int count= 0;
		for (Iterator<ISaveParameter> it= saveParameter.getSaveOperationParameter().getSaveParameters().iterator(); it.hasNext(); ) {
			ISaveParameter parameter= it.next();
			if (parameter.getNewState() instanceof IWorkItem)
				count++;
		}
		return count;
	}

	/**
	 * Example: a type id "defect" gives "create/type/defect".
	 */
	public static String getTypeAction(String identifier) {
		return new StringBuilder("create/type/").append(identifier).toString();
	}
	
	public static String getTypeChangeAction() {
		return MODIFY_PREFIX + "type";
	}
    
    public static String getWorkflowChangeAction() {
        return MODIFY_PREFIX + "workflow";
    }
	
	/**
	 * For an existing item in the same area, the whole model is compared, with every feature
	 * ignored except the approval descriptors and approvals. The state identifiers inside them are
	 * also ignored, so only structural changes count. For a new item or an area change, having any
	 * descriptor or approval counts as a change.
	 */
	private static boolean approvalDescriptorsChanged(IWorkItem oldState, IWorkItem newState, boolean areaChange) {
	    if (oldState != null && areaChange == false) {
	        // The exclusion set starts as every work item feature. The two approval containers are
	        // then taken out so they are compared. The two state features are then put in so they
	        // are not compared.
	        Set<EStructuralFeature> excludedFeatures= new HashSet<EStructuralFeature>();
	        excludedFeatures.addAll(ModelPackage.eINSTANCE.getWorkItem().getEAllStructuralFeatures());
	        
	        excludedFeatures.remove(ModelPackage.eINSTANCE.getWorkItem_InternalApprovalDescriptors());
	        excludedFeatures.remove(ModelPackage.eINSTANCE.getWorkItem_InternalApprovals());
	        excludedFeatures.add(ModelPackage.eINSTANCE.getApprovalDescriptor_CumulativeStateIdentifier());
	        excludedFeatures.add(ModelPackage.eINSTANCE.getApproval_StateIdentifier());
	        
	        return !EMFHelper.equals(oldState, newState, excludedFeatures);
	    }
		if (newState.getApprovals().getDescriptors().isEmpty() && newState.getApprovals().getContents().isEmpty())
			return false;
		else
			return true;
	}
	
	/**
	 * Matches approvals by internal id. Only approvals in the new state are looped over, so the
	 * method reports new non-pending approvals and changed approval states.
	 */
	private static boolean approvalsChanged(IWorkItem oldState, IWorkItem newState, boolean areaChange) {
		Map<UUID, IApproval> oldApprovals = new HashMap<UUID, IApproval>();
		// For a new item or an area change, the map stays empty and every approval is judged as
		// new.
		if (oldState != null && areaChange == false) {
			for (IApproval oldApproval : oldState.getApprovals().getContents()) {
			    oldApprovals.put(((Helper)oldApproval).getInternalId(), oldApproval); 
			}
		}
		for (IApproval newApproval : newState.getApprovals().getContents()) {
			IApproval oldApproval = oldApprovals.get(((Helper)newApproval).getInternalId());
			// A new approval that is still pending needs no permission. One created directly in
			// another state, for example already approved, does.
			if (oldApproval == null && WorkItemApprovals.PENDING_STATE.getIdentifier().equals(newApproval.getStateIdentifier()) == false)
				return true;
			else if (oldApproval != null && !oldApproval.getStateIdentifier().equals(newApproval.getStateIdentifier()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Decides whether a value counts as untouched for the item's configuration. Special rules
	 * cover duration, state, resolution, type and collections. Every other attribute is compared
	 * with the attribute's configured default value for the given work item.
	 */
	private static boolean isDefaultValue(IAuditableServer auditableServer, IAttribute attribute, IWorkItem newState, Object value) throws TeamRepositoryException {
		String attributeId= attribute.getIdentifier();
		
		// A Long duration of 0 or -1 counts as unset. A non-Long duration value falls through to
		// the later checks.
		if (IWorkItem.DURATION_PROPERTY.equals(attributeId) && value instanceof Long) {
			if (((Long)value).longValue() == 0 || ((Long)value).longValue() == -1)
				return true;
			return false;
		} if (IWorkItem.STATE_PROPERTY.equals(attributeId)) {
			IWorkItemCommon workItemCommon = (IWorkItemCommon)auditableServer.getPeer(IWorkItemCommon.class);
			IWorkflowInfo workflowInfo = workItemCommon.findWorkflowInfo(newState, null);
	        if (workflowInfo == null)
	            return false;
	        Identifier<IWorkflowAction> startActionId = workflowInfo.getStartActionId();
	        if (startActionId != null) {
	            Identifier<IState> state = workflowInfo.getActionResultState(startActionId);
	            if (state != null && state.getStringIdentifier().equals(value))
	            	return true;
	        }
	        return false;
		} else if (IWorkItem.RESOLUTION_PROPERTY.equals(attributeId)) {
		    // Null, empty, and the legacy unresolved resolution are always default. Otherwise the
		    // first resolution listed for the start action is the default, and with none listed
		    // nothing matches.
		    if (value == null || "".equals(value) || 
		            InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_UNRESOLVED.getStringIdentifier().equals(value))
		        return true;
		    IWorkItemCommon workItemCommon = (IWorkItemCommon)auditableServer.getPeer(IWorkItemCommon.class);
		    IWorkflowInfo workflowInfo = workItemCommon.findWorkflowInfo(newState, null);
			if (workflowInfo == null)
				return false;
			Identifier<IWorkflowAction> startActionId = workflowInfo.getStartActionId();
			if (startActionId != null) {
			    Identifier<IResolution>[] resolutionIds = workflowInfo.getResolutionIds(startActionId);
				if (resolutionIds.length > 0) {
					Identifier<IResolution> defaultResolution =  resolutionIds[0];
					return defaultResolution.getStringIdentifier().equals(value);
				}
			}
			return false;
		} else if(IWorkItem.TYPE_PROPERTY.equals(attributeId)) {
		    // The type always counts as default, so moving or creating an item never adds a
		    // "modify" action for type through this check.
		    return true;
		}else if (value instanceof AbstractCollection) {
			// A subscription list holding only the saving user counts as default. An empty
			// collection always counts as default, and any other non-empty collection does not.
			if (IWorkItem.SUBSCRIPTIONS_PROPERTY.equals(attributeId) && ((AbstractCollection)value).size() == 1) {
				Object next = ((AbstractCollection)value).iterator().next();
				if (next instanceof IItemHandle && (((IItemHandle)next).sameItemId(auditableServer.getUser()) == true)) {
					return true;
				} 
			}
			
			if (((AbstractCollection)value).size() == 0) {
				return true;
			} else {
				return false;
			}
		} 
        // Strings are compared by equals, item handles by item id, and everything else by identity
        // or equals. For example, two handles to the same item with different states still count
        // as default.
        Object dfltValue = attribute.getDefaultValue(auditableServer, newState, null);
        if (dfltValue instanceof String && value instanceof String) {
            return dfltValue.equals(value);
        } else if (dfltValue instanceof IItemHandle && value instanceof IItemHandle) {
            IItemHandle dfltItem = (IItemHandle) dfltValue;
            IItemHandle newValue = (IItemHandle) value;
                return dfltItem.getItemId().equals(newValue.getItemId());
        } else if (value == dfltValue || (value != null && value.equals(dfltValue))) {
            // covers all other cases where both values are of same type and same.
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Uses Utils.hasAttribute first so reading an attribute the item does not carry gives null
	 * rather than a failure.
	 */
	private static Object getAttributeValue(IAuditableServer auditableServer, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		if (workItem != null && Utils.hasAttribute(auditableServer, workItem, attribute, null))
			return Utils.getValue(auditableServer, workItem, attribute, null);
		else
			return null;
	}
	
	/**
	 * Compares two lists as sets of keys after a size check. Item handles are keyed by item id,
	 * comments by creator id plus "#" plus creation date, and other values by themselves. Because
	 * of this, [a, a, b] and [a, b, b] compare equal: the sizes match and the key sets are both
	 * {a, b}.
	 */
	@SuppressWarnings("unchecked")
    private static boolean equalListContent(List list1, List list2) {
		if(list1.size()!=list2.size()){
			return false;
		}
		Set values1= new HashSet();
		Set values2= new HashSet();
		for(Iterator it = list1.iterator();it.hasNext();){
			Object curr = it.next();
			if (curr instanceof IItemHandle)
				values1.add(((IItemHandle)curr).getItemId());
			else if (curr instanceof IComment)
				values1.add(((IComment)curr).getCreator().getItemId().getUuidValue()+"#"+((IComment)curr).getCreationDate().toString());
			else
				values1.add(curr);
		}
		
		for(Iterator it = list2.iterator();it.hasNext();){
			Object curr = it.next();
			if (curr instanceof IItemHandle)
				values2.add(((IItemHandle)curr).getItemId());
			else if (curr instanceof IComment)
				values2.add(((IComment)curr).getCreator().getItemId().getUuidValue()+"#"+((IComment)curr).getCreationDate().toString());
			else
				values2.add(curr);
		}
		// Mutual containment makes order irrelevant, so a reordered list of the same items is not
		// a change.
		if(values1.containsAll(values2)&&values2.containsAll(values1)){
			return true;
		}
		return false;
	}
	
	/**
	 * Handles are compared by item id and lists by equalListContent. A null first value equals an
	 * empty string, which is why a cleared text field whose old value was null is not a change.
	 * For example, equals(null, "") is true, but equals("", null) goes to "".equals(null) and is
	 * false.
	 */
	private static boolean equals(Object v1, Object v2) {
        if (v1 instanceof IItemHandle && v2 instanceof IItemHandle) {
            return ((IItemHandle)v1).sameItemId((IItemHandle)v2);
        } else if (v1 instanceof List && v2 instanceof List) {
        	return equalListContent((List)v1, (List)v2);
        } else if (v1 == null && v2 instanceof String && ((String)v2).length() == 0) {
            return true;
        } else if (v1 != null) {
            return v1.equals(v2);
        } else if (v2 != null) {
            return v2.equals(v1);
        } else {
            return true;
        }
	}
		
	/**
	 * Appends to the given collection each handle from the list whose item id is not already
	 * present, and returns that same collection. If either argument is null, the collection is
	 * returned unchanged. Each element is checked by a linear scan.
	 */
	private static Collection<IItemHandle> fillIntoCollection(List<IAttributeHandle> from, Collection<IItemHandle> collection) {
		if (from == null || collection == null) 
			return collection;
		for (int i = 0; i < from.size(); i++) {
			boolean isNotContaining = true;
			for (Iterator<IItemHandle> iter = collection.iterator(); iter.hasNext();) {
				IItemHandle collElement = (IItemHandle) iter.next();
				if (from.get(i).sameItemId(collElement)) {
					isNotContaining = false;
					break;
				}
			}
			if (isNotContaining)
				collection.add(from.get(i));
		}
		return collection;
	}
	
	/**
	 * Adds actions owed to areas other than the new one. The old team area gets "remove" when a
	 * user who is neither creator nor owner moves the item out of it within the same project area,
	 * or to no area. Each checked link added or removed on this item is then charged to the team
	 * area of the work item at the other end.
	 */
	private static void addSecondaryWorkItemActions(IAuditableServer auditableServer, ISaveParameter saveParameter, ItemHandleAwareHashMap<IProcessArea, Set<String>> result) throws TeamRepositoryException {
        // add remove action for old process area
	    if (saveParameter.getOldProcessArea() instanceof ITeamArea &&
	            !saveParameter.getOldProcessArea().sameItemId(saveParameter.getNewProcessArea()) &&
	            !isAlleviateRestrictions(saveParameter) && 
	            (saveParameter.getNewProcessArea() == null || 
	                    equals(saveParameter.getOldProcessArea().getProjectArea(), saveParameter.getNewProcessArea().getProjectArea())))
            add(result, saveParameter.getOldProcessArea(), "remove");
        
        // Caches each referenced work item's team area, or null when its area is not a team area.
        // This way each item is looked up once across all end points.
        ItemHandleAwareHashMap<IWorkItemHandle, ITeamArea> teamAreas = new ItemHandleAwareHashMap<IWorkItemHandle, ITeamArea>();
        for (Iterator<IEndPointDescriptor> it = CHECKED_END_POINTS.iterator(); it.hasNext();) {
            IEndPointDescriptor descriptor = it.next();
            // A link created here under the opposite end point means the referenced item gains a
            // link of this descriptor's kind. The action therefore uses this descriptor's id, for
            // example "modify/references/<id>/add".
            IEndPointDescriptor opposite = getOpposite(descriptor);
            
            List<IReference> added = saveParameter.getNewReferences().getCreatedReferences(opposite);
            // Single-valued end points get no suffix, matching the plain action used for the saved
            // item's own single-valued links.
            String suffix = descriptor.isMultiValued() ? ADD_SUFFIX : "";
            addOppositeReferenceActions(auditableServer, saveParameter, result, teamAreas, descriptor, added, suffix, false);
            List<IReference> removed = saveParameter.getNewReferences().getDeletedReferences(opposite);
            suffix = descriptor.isMultiValued() ? REMOVE_SUFFIX : "";
            addOppositeReferenceActions(auditableServer, saveParameter, result, teamAreas, descriptor, removed, suffix, true);
        }
	}

    /**
     * Mirrors the creator-or-owner rule of determineWorkItemActions, using the old state. A save
     * with no old work item, such as a new item or a non-work-item save, returns false here.
     */
    private static boolean isAlleviateRestrictions(ISaveParameter saveParameter) {
        IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
        IAuditable oldState = saveParameter.getOldState();
        boolean isCreator= false, isOwner= false;
        IContributorHandle currentUser = auditableCommon.getUser();
        if (oldState instanceof IWorkItem) { // items can also be saved that are not work items (like categories)
            isCreator = currentUser.sameItemId(((IWorkItem)oldState).getCreator());
            isOwner = currentUser.sameItemId(((IWorkItem)oldState).getOwner());
            return (isCreator || isOwner);
        }
        return false;
    }

    /**
     * Returns the end point at the other side of the link type, comparing by identity against the
     * source descriptor.
     */
    private static IEndPointDescriptor getOpposite(IEndPointDescriptor descriptor) {
        ILinkType linkType = descriptor.getLinkType();
        return linkType.getSourceEndPointDescriptor() == descriptor ? linkType.getTargetEndPointDescriptor() : linkType.getSourceEndPointDescriptor();
    }

    /**
     * For removals, a reference of the wrong kind for its end point, or one pointing at a work
     * item that no longer exists, is charged as "cleanup" to the old process area and not followed
     * further. Otherwise, a work item reference charges the link action to that item's team area.
     */
    private static void addOppositeReferenceActions(IAuditableServer auditableServer, ISaveParameter saveParameter, ItemHandleAwareHashMap<IProcessArea, Set<String>> result, ItemHandleAwareHashMap<IWorkItemHandle, ITeamArea> teamAreas, IEndPointDescriptor descriptor, List<IReference> references, String suffix, boolean isRemove) throws TeamRepositoryException {
        IWorkItemServer workItemServer = auditableServer.getService(IWorkItemServer.class);
        IRepositoryItemService repoService = auditableServer.getService(IRepositoryItemService.class);
        for (Iterator<IReference> it = references.iterator(); it.hasNext();) {
            IReference reference = it.next();
            if (isRemove) {
                if (descriptor.isItemReference()) {
                    // An item end point holding a URI reference, or a non-item end point holding
                    // an item reference, cannot be resolved to a team area. Removing it is treated
                    // as cleanup.
                    if (reference.isURIReference()) {
                        add(result, saveParameter.getOldProcessArea(), CLEANUP_SUFFIX);
                        continue;
                    }
                } else if (reference.isItemReference()) {
                    add(result, saveParameter.getOldProcessArea(), CLEANUP_SUFFIX);
                    continue;
                }
                if (reference.isItemReference()) {
                    IItemHandle handle = ((IItemReference)reference).getReferencedItem();
                    if (handle instanceof IWorkItemHandle) {
                        // referenced work item no longer exists
                        if (!repoService.itemExists(handle)) {
                            add(result, saveParameter.getOldProcessArea(), CLEANUP_SUFFIX);
                            continue;
                        }
                    }
                }
            }
            // Only work item references lead to team area actions. Other item kinds and URI
            // references on additions produce nothing here.
            if (reference.isItemReference() && ((IItemReference)reference).getReferencedItem() instanceof IWorkItemHandle) {
                IWorkItemHandle handle = (IWorkItemHandle) ((IItemReference)reference).getReferencedItem();
                ITeamArea teamArea = null;
                if (!teamAreas.containsKey(handle)) {
                    // If the referenced item is saved in this same operation, its new state is
                    // used. The lookup then finds the area it is moving to, not the one it is
                    // leaving.
                    ISaveParameter other = saveParameter.getSaveOperationParameter().findSaveParameter(handle);
                    if (other != null) {
                        // referenced work item is saved in the same operation, use its new state
                        handle = (IWorkItemHandle) other.getNewState();
                    }
                    IProcessAreaHandle area = workItemServer.findProcessArea(handle, null);
                    if (area instanceof ITeamAreaHandle) {
                        teamArea = (ITeamArea) auditableServer.resolveAuditable(area, ItemProfile.TEAM_AREA_DEFAULT, null);
                    }
                    teamAreas.put(handle, teamArea);
                } else {
                    teamArea = (ITeamArea) teamAreas.get(handle);
                }
                // The action is only charged when the referenced item's team area is in the same
                // project area as this item's new area, or this item has no new area.
                // Cross-project links add no secondary action.
                if (teamArea != null && (saveParameter.getNewProcessArea() == null || 
                        equals(saveParameter.getNewProcessArea().getProjectArea(), teamArea.getProjectArea())))
                    add(result, teamArea, new StringBuilder(MODIFY_PREFIX).append(REFERENCES_PREFIX).append(descriptor.getId()).append(suffix).toString());
            }
        }
    }

    /**
     * Creates the set for an area on first use, so repeated actions for one area collapse into a
     * single set without duplicates.
     */
    private static void add(ItemHandleAwareHashMap<IProcessArea, Set<String>> result, IProcessArea area, String action) {
        Set<String> actions= result.get(area);
        if (actions == null) {
            actions= new HashSet<String>();
            result.put(area, actions);
        }
        actions.add(action);
    }

    /**
     * Merges a whole list into an area's set, creating it when absent. The list is copied, so
     * later changes to the set do not touch the caller's list.
     */
    private static void addAll(ItemHandleAwareHashMap<IProcessArea, Set<String>> result, IProcessArea area, Collection<String> list) {
        Set<String> actions=  result.get(area);
        if (actions != null)
            actions.addAll(list);
        else
            result.put(area, new HashSet<String>(list));
    }
}
