/*
 * Checks a batch of items before a repository save and gathers status afterwards. notifyPreSave
 * first validates each save parameter by item type: attachments on work items, attribute flags,
 * category ids and team areas, standalone attachments, and sequence values for new deliverables.
 * It then runs the fixed chain of pre-save participants in registration order. Each non-OK status
 * a participant returns goes into the list at the index of its save parameter. notifyPostSave does
 * the same with the post-save participants, and notifySaveFailed forwards the failure to both
 * chains. Both notify methods return one combined status per save parameter, built by
 * createStatus.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.icu.text.Collator;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.util.CategoriesHelper;
import com.ibm.team.workitem.common.model.AttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.ApprovalDateRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class WorkItemSavePreparation  {
    /**
     * Order matters here, because every participant in turn receives the same save operation
     * parameter and the same save parameters.
     */
    private final List<WorkItemSaveParticipant> fWorkItemPreSaveParticipants =
        new ArrayList<WorkItemSaveParticipant>();

    private final List<WorkItemSaveParticipant> fWorkItemPostSaveParticipants =
        new ArrayList<WorkItemSaveParticipant>();

    /**
     * Built-in participants are registered first and the caller's extra participants are appended
     * last, so the extras run after all built-ins. The approval date participant is added only
     * when the registry reports that approval dates are supported.
     */
    public WorkItemSavePreparation(List<WorkItemSaveParticipant> extraWorkItemSaveParticipants, IAuditableServer server, IWorkItemServer service) {
        fWorkItemPreSaveParticipants.add(new WorkItemIdSetter());
        fWorkItemPreSaveParticipants.add(new WorkItemAttributesUpdater(service, server));
        fWorkItemPreSaveParticipants.add(new WorkItemTypeUpdater());
        fWorkItemPreSaveParticipants.add(new DuplicateResolutionUpdater());
        fWorkItemPreSaveParticipants.add(new WorkflowTrigger());
        fWorkItemPreSaveParticipants.add(new ImportStateChangePermissionChecker());
        fWorkItemPreSaveParticipants.add(new ResolutionUpdater());
        fWorkItemPreSaveParticipants.add(new DependentValueUpdater());
        fWorkItemPreSaveParticipants.add(new SubscriptionsUpdater());
        fWorkItemPreSaveParticipants.add(new ConsistencyChecker());
        fWorkItemPreSaveParticipants.add(new StateTransitionUpdater());
        fWorkItemPreSaveParticipants.add(new CommentUpdater());        
        fWorkItemPreSaveParticipants.add(new MentionedReferencesUpdater());
        fWorkItemPreSaveParticipants.add(new APTSequenceValueUpdater());
        fWorkItemPreSaveParticipants.add(new SubscribeCreatorParticipant());
        fWorkItemPreSaveParticipants.add(new TeamAreaReadPermissionContextUpdater());
        fWorkItemPreSaveParticipants.add(new VotesParticipant(service));
        if (ApprovalDateRegistry.getInstance().isApprovalDateSupported()) {
            fWorkItemPreSaveParticipants.add(new ApprovalDateResolverUpdater());
        }
        fWorkItemPreSaveParticipants.add(new ReadOnlyDefinedAttributesChecker(service, server));
        fWorkItemPreSaveParticipants.addAll(extraWorkItemSaveParticipants);
        
        fWorkItemPostSaveParticipants.add(new WorkItemCALMBackLinkUpdater());
    }

    public List<IStatus> notifyPreSave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
        List<ISaveParameter> saveParameters = saveOperationParameter.getSaveParameters();
        // An empty batch yields a single OK status rather than an empty list, and no participant
        // runs.
        if (saveParameters.isEmpty()) {
            return Collections.singletonList(Status.OK_STATUS);
        }
        IAuditableCommon common = saveOperationParameter.getAuditableCommon();
        List<List<IStatus>> pendingResults = new ArrayList<List<IStatus>>();
        for (ISaveParameter saveParameter : saveParameters) {
            // The status list is added before any check, so index i of pendingResults always
            // matches index i of saveParameters, which the participant loop below relies on.
            List<IStatus> statusList = new ArrayList<IStatus>();
            pendingResults.add(statusList);
            IItemType itemType = saveParameter.getNewState().getItemType();
            // Item types are compared by reference, and each branch below handles exactly one
            // type.
            if (itemType == IWorkItem.ITEM_TYPE) {
                // The attachments sent along with a work item are reached only through the
                // concrete SaveParameter class.
                List<IAttachment> attachments = ((SaveParameter)saveParameter).getAttachments();
                for (IAttachment attachment : attachments) {
                    IAttachment oldAttachment = null;
                    // Only an existing attachment is resolved from the repository. A new one keeps
                    // a null old state, so handleAttachment always size-checks it.
                    if (!attachment.isNewItem()) {
                        oldAttachment = (IAttachment)common.resolveAuditable(attachment, IAttachment.FULL_PROFILE, null);
                    }
                    handleAttachment(common, statusList, attachment, oldAttachment);
                    // As the attachment may be new, make sure that
                    // the new references represent that change
                    if (attachment.isNewItem()) {
                        // Each attachment reference that points at the same item id as the new
                        // attachment is replaced with one created from the attachment object
                        // itself.
                        IWorkItemReferences references = saveParameter.getNewReferences();
                        List<IReference> list = references.getReferences(WorkItemEndPoints.ATTACHMENT);
                        for (IReference reference : list) {
                            if (attachment.sameItemId(((IItemReference)reference).getReferencedItem())) {
                                references.remove(reference);
                                references.add(WorkItemEndPoints.ATTACHMENT, WorkItemLinkTypes.createAttachmentReference(attachment));
                            }
                        }
                    }
                }
            }
            else if (itemType == IAttribute.ITEM_TYPE) {
                IAttribute flat = (IAttribute)saveParameter.getNewState();
                IAttribute oldAttribute = (IAttribute)saveParameter.getOldState();

                // An existing attribute that was not internal may not become internal. A new
                // attribute has no old state and is exempt.
                if (oldAttribute != null && !oldAttribute.isInternal() && flat.isInternal()) {
                    statusList.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.service",
                            "Cannot change attribute '" + flat.getIdentifier() + "' to internal"));
                }

                // The built-in flag must agree with the presence of the identifier among the
                // built-in descriptors. Because of the else-if chain, each attribute gets at most
                // one of these three errors, and the custom type check runs only when the flag is
                // consistent.
                if (flat.isBuiltIn() && findAttributeDescriptor(flat.getIdentifier()) == null) {
                    statusList.add(new Status(IStatus.ERROR,
                                              "com.ibm.team.workitem.service",
                                              "Built-in flag of custom attribute '" + flat.getIdentifier()
                                                  + "' set"));
                }
                else if (!flat.isBuiltIn() && findAttributeDescriptor(flat.getIdentifier()) != null) {
                    statusList.add(new Status(IStatus.ERROR,
                                              "com.ibm.team.workitem.service",
                                              "Built-in flag of built-in attribute '" + flat.getIdentifier()
                                                  + "' not set"));
                }
                else if (!flat.isBuiltIn()
                    && !AttributeTypes.isSupportedCustomAttributeType(flat.getAttributeType())) {
                    statusList.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.service",
                                              "Type of custom attribute '" + flat.getIdentifier()
                                                  + "' not supported"));
                }
            }
            else if (itemType == ICategory.ITEM_TYPE) {
                Category category = (Category)saveParameter.getNewState();
                // The default team area is checked only when the category id is valid.
                if (!CategoriesHelper.isValidCategoryId(category.getCategoryId())) {
                    statusList.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.service",
                                              "Invalid id for category"));
                } else if (category.getDefaultTeamArea() != null) {
                    // The default team area must appear in the category's team area list, matched
                    // by item id.
                    boolean foundInTeamAreas = false;
                    for (ITeamAreaHandle teamArea : category.getTeamAreas()) {
                        if (category.getDefaultTeamArea().sameItemId(teamArea)) {
                            foundInTeamAreas = true;
                            break;
                        }
                    }
                    if (!foundInTeamAreas) {
                        statusList.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.service",
                                                  "Default team area not in team area list"));
                    }
                }
            } else if (itemType == IAttachment.ITEM_TYPE) {
                // A standalone attachment save runs the same content checks; the old state is null
                // for a new attachment.
                IAttachment oldAttachment = (IAttachment)saveParameter.getOldState();
                IAttachment newAttachment = (IAttachment)saveParameter.getNewState();
                handleAttachment(common, statusList, newAttachment, oldAttachment);
            } else if (itemType == IDeliverable.ITEM_TYPE) {
            	Deliverable deliverable = (Deliverable)saveParameter.getNewState();
            	// A sequence value of -1 marks a deliverable that has none yet. Only new
            	// deliverables still at -1 are assigned one.
            	if (deliverable.isNewItem() && deliverable.getSequenceValue() == - 1) {
                    IWorkItemCommon workItemCommon = (IWorkItemCommon)common.getPeer(IWorkItemCommon.class); 
                    List<IDeliverable> deliverables = workItemCommon.findDeliverablesByProjectArea(deliverable.getProjectArea(), true, IDeliverable.SMALL_PROFILE, null);
                    // The query result is copied so the new deliverable can be added and the list
                    // sorted without touching the returned list.
                    deliverables = new ArrayList<IDeliverable>(deliverables);
                    deliverables.add(deliverable);
                    // The order puts deliverables without a creation date first, ordered by name
                    // with the collator, and then dated ones newest first, because ct2 is compared
                    // to ct1.
                    Collections.sort(deliverables,new Comparator<IDeliverable>() {
						public int compare(IDeliverable a, IDeliverable b) {
							Timestamp ct1 = a.getCreationDate();
							Timestamp ct2 = b.getCreationDate();
							if (ct1 == null && ct2 == null) 
								return Collator.getInstance().compare(a.getName(), b.getName());
							if (ct1 == null) return -1;
							if (ct2 == null) return 1;
							return ct2.compareTo(ct1);
						}
                    });
                    int idx = deliverables.indexOf(deliverable);
                    // The loop walks backwards from the new deliverable's own position, which is
                    // -1 and so is skipped, and takes the value of the nearest earlier entry that
                    // has one. Example: sorted [A=5, B=-1, new=-1] gives idx 2, then 1, then 0,
                    // and the new deliverable gets 5.
                    while (idx > -1) {
                    	IDeliverable d = deliverables.get(idx);
                    	if (((Deliverable)d).getSequenceValue() == -1)
                    		idx --;
                    	else {
                    		int val = ((Deliverable)d).getSequenceValue();
                            deliverable.setSequenceValue(val);
                            break;
                    	}
                    }
                    // When no earlier entry had a value, idx ends at -1 and the new deliverable
                    // gets the largest value in the project plus one. For example, {-1, 3, 7}
                    // gives 8, and all -1 gives 0.
                    if (idx == -1) {
                    	int maxValue = -1;
                        for (IDeliverable d : deliverables) {
                        	int seqVal  = ((Deliverable)d).getSequenceValue();
                        	if (seqVal > maxValue) maxValue = seqVal;
                        }
                        deliverable.setSequenceValue(maxValue + 1);
                    }
            	}
            }
        }
        // Each participant returns a list aligned with the save parameters. Only non-OK entries
        // are kept, appended at the matching index after any type checks found above.
        Iterator<WorkItemSaveParticipant> iter = fWorkItemPreSaveParticipants.iterator();
        while (iter.hasNext()) {
            WorkItemSaveParticipant participant = iter.next();
            List<IStatus> participantStatus = participant.handleNotifySave(saveOperationParameter);
            for(int i = 0; i < participantStatus.size(); i++) {
                if(! participantStatus.get(i).isOK()) { // all OKs can be ignored           
                    pendingResults.get(i).add(participantStatus.get(i));
                }
            }
        }
        
        // create final status (combine the statuses if required)
        List<IStatus> result = new ArrayList<IStatus>();
        // Each parameter's collected statuses are folded into one status, keeping the result
        // aligned with the save parameters.
        for (List<IStatus> list : pendingResults) {
            result.add(createStatus(list));
        }
        
        return result;
    }
 
    /**
     * No type-specific checks run after the save. The per-parameter lists are created up front so
     * that participant statuses can be placed by index; an empty batch returns an empty list.
     */
    public List<IStatus> notifyPostSave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {

        // collect status per save parameter
        List<List<IStatus>> pendingResults = new ArrayList<List<IStatus>>();
        for (int i = 0; i < saveOperationParameter.getSaveParameters().size(); i++) {
            pendingResults.add(new ArrayList<IStatus>());
        }
        
        // forward status from participants to the process post save result
        Iterator<WorkItemSaveParticipant> iter = fWorkItemPostSaveParticipants.iterator();
        while(iter.hasNext()) {
            WorkItemSaveParticipant participant = iter.next();
            List<IStatus> participantStatus = participant.handleNotifySave(saveOperationParameter);
            for(int i = 0; i < participantStatus.size(); i++) {
                if(! participantStatus.get(i).isOK()) { // all OKs can be ignored           
                    pendingResults.get(i).add(participantStatus.get(i));
                }
            } 
        }
        
        // create final status (combine the statuses if required)
        List<IStatus> result = new ArrayList<IStatus>();
        for (List<IStatus> list : pendingResults) {
            result.add(createStatus(list));
        }
        
        return result;
    }

    /**
     * An empty batch notifies no one. Otherwise every pre-save participant is told first, then
     * every post-save participant.
     */
    public void notifySaveFailed(ISaveOperationParameter saveOperationParameter) {
        List<ISaveParameter> saveParameters = saveOperationParameter.getSaveParameters();
        if (saveParameters.isEmpty()) {
            return;
        }

        for (WorkItemSaveParticipant participant : fWorkItemPreSaveParticipants) {
            participant.handleNotifySaveFailed(saveOperationParameter);
        }
        for (WorkItemSaveParticipant participant : fWorkItemPostSaveParticipants) {
            participant.handleNotifySaveFailed(saveOperationParameter);
        }
    }

    /**
     * No statuses gives OK, one status is returned as is, and two or more are wrapped in a
     * MultiStatus whose severity is the highest among its children.
     */
    private IStatus createStatus(List<IStatus> list) {
        if(list.isEmpty()) {
            return Status.OK_STATUS;
        }
        if(list.size() == 1) {
            return list.get(0);
        }
        return new MultiStatus("com.ibm.team.workitem.service",
            0,
            list.toArray(new IStatus[list.size()]),
            Messages.getClientString("WorkItemSavePreparation.SAVE_STATUS"), //$NON-NLS-1$
            null);
    }

    /**
     * Null content adds an error and returns at once, skipping the size check and the id
     * assignment. The id setter still runs when the size check fails.
     */
    private void handleAttachment(IAuditableCommon common, List<IStatus> statusList, IAttachment attachment, IAttachment oldAttachment) throws TeamRepositoryException {
        if (attachment.getContent() == null) {
            String errorMsg = NLS.bind(Messages.getClientString("WorkItemSavePreparation.NULL_CONTENT"), attachment.getName(), new Object[0]); //$NON-NLS-1$
            statusList.add(new Status(IStatus.ERROR,
                    "com.ibm.team.workitem.service",
                    errorMsg));
            return;
        }
        // The size check and id assignment apply only to new content: either there is no old
        // attachment, or its content id differs from the new one.
        if (oldAttachment == null || oldAttachment != null && !oldAttachment.getContent().getContentId().equals(attachment.getContent().getContentId())) {
            IWorkItemCommon workItemCommon = (IWorkItemCommon)common.getPeer(IWorkItemCommon.class);
            long maxAttachmentSize = workItemCommon.fetchMaxAttachmentSize(null);
            long actual = attachment.getContent().getRawLength();
            if (actual > maxAttachmentSize) {
                // Both sizes are shown as whole megabytes through getMB.
                String errorMsg = NLS.bind(Messages.getClientString("WorkItemSavePreparation.ATTACHMENT_TOO_LARGE"), Float.valueOf(getMB(actual)), new Object[] {Float.valueOf(getMB(maxAttachmentSize))}); //$NON-NLS-1$
                statusList.add(new Status(IStatus.ERROR,
                        "com.ibm.team.workitem.service",
                        errorMsg));
            }
            AttachmentIdSetter.handle(workItemCommon, attachment);
        }
    }

    /**
     * Bytes are divided by 1024 twice and rounded to the nearest whole number. For example,
     * 5,767,168 bytes is 5.5 and rounds to 6, and anything under 524,288 bytes shows as 0.
     */
    private float getMB(long length) {
        float result = length/1024f;
        result = result/1024f;
        return Math.round(result);
    }

    /**
     * A linear search of the built-in descriptors by identifier; null means the identifier belongs
     * to a custom attribute.
     */
    private AttributeDescriptor findAttributeDescriptor(String identifier) {
        for (AttributeDescriptor descriptor : AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS) {
            if (descriptor.getIdentifier().equals(identifier)) {
                return descriptor;
            }
        }
        return null;
    }
}
