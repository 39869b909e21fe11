/*
 * Checks a work item save against per-type configuration and requires a verified signature for
 * guarded changes, keeping a list of signed changes in a signature attribute. run passes save
 * operations to checkSignature, which reads the configuration's workItemType children that match
 * the item's type and sorts their property ids into attribute ids, approval type ids and workflow
 * action ids. It then clears every set eSignature attribute and compares new and old attribute
 * values, the contributor's own approval states and the workflow action. For each change it either
 * adds a problem info when verification fails or appends a localized line to the message. The
 * message, prefixed, is written back to the last signature attribute found set.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.WorkItemServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;

public class ESigAdvisor implements IOperationAdvisor {

    /**
     * Source id given to every problem info this advisor reports.
     */
    public static final String ADVISOR_ID = "com.ibm.team.workitem.advisor.eSignature"; //$NON-NLS-1$

    /**
     * Marker placed in front of the trimmed change list when checkSignature writes it into the
     * signature attribute.
     */
    public static final String PREFIX = "#signature-message"; //$NON-NLS-1$

    /**
     * Property ids starting with this prefix name approval descriptor types, and only the part
     * after it is kept; for example "approvals/abc" yields "abc".
     */
    private static final String APPROVALS_PREFIX = "approvals/"; //$NON-NLS-1$
    /**
     * Property ids starting with this prefix name workflow action ids and are stripped the same
     * way; any other property id is taken as an attribute identifier.
     */
    private static final String WORKFLOW_PREFIX = "workflow/"; //$NON-NLS-1$

    /**
     * Element and attribute names read from the advisor configuration: workItemType elements with
     * an id, holding property elements with an id.
     */
    private static final String PROPERTY = "property"; //$NON-NLS-1$
    private static final String ID = "id"; //$NON-NLS-1$
    private static final String WORK_ITEM_TYPE = "workItemType"; //$NON-NLS-1$

    /**
     * Only operations whose data is an ISaveParameter are checked; any other operation passes
     * without an info.
     */
    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        Object data = operation.getOperationData();
        if (data instanceof ISaveParameter) {
            ISaveParameter saveParameter = (ISaveParameter) data;
            checkSignature(advisorConfiguration, saveParameter, collector, monitor);
        }
    }

    /**
     * Works in one pass: gather configured ids, strip the incoming signature, check attributes,
     * approvals and the workflow action, then rewrite the signature attribute. Verification
     * happens at most once, and only when a guarded change is found.
     */
    private void checkSignature(IProcessConfigurationElement advisorConfiguration, ISaveParameter saveParameter, IAdvisorInfoCollector collector, IProgressMonitor
            monitor) throws TeamRepositoryException {

        IAuditable auditable = saveParameter.getNewState();
        IAuditable oldState = saveParameter.getOldState();

        // Saves of anything but a work item are ignored; oldState is null for a new item, and the
        // checks below then compare against null values or an empty approval list.
        if (!(auditable instanceof IWorkItem)) {
            return;
        }

        IAuditableCommon service = saveParameter.getSaveOperationParameter().getAuditableCommon();
        // The same peer is later cast to WorkItemServer to verify the signature.
        IWorkItemCommon common = (IWorkItemCommon) service.getPeer(IWorkItemCommon.class);

        IWorkItem workItem = (IWorkItem) auditable;
        IWorkItem oldItem = (IWorkItem) oldState;
        Set<String> properties = new HashSet<String>();
        Set<String> approvals = new HashSet<String>();
        Set<String> workflows = new HashSet<String>();

        // Change lines stored in the item are localized through this project-area context, whereas
        // problem summaries and descriptions use Messages.getClientString.
        LocalizationContext lc = LocalizationContext.createProjectAreaContext(service, workItem.getProjectArea(), monitor);

        IProcessConfigurationElement[] configurationElements = advisorConfiguration.getChildren();

        for (int i = 0; i < configurationElements.length; i++) {
            IProcessConfigurationElement configurationElement = configurationElements[i];
            if (!WORK_ITEM_TYPE.equals(configurationElement.getName())) {
                continue;
            }

            // Each workItemType element whose id equals the item's type contributes, and the sets
            // merge duplicate ids.
            if (workItem.getWorkItemType().equals(configurationElement.getAttribute(ID))) {
                for (IProcessConfigurationElement element : configurationElement.getChildren()) {
                    if (!PROPERTY.equals(element.getName())) {
                        continue;
                    }
                    String property = element.getAttribute(ID);

                    // A property element without an id is skipped.
                    if (property == null) {
                        continue;
                    }
                    if (property.startsWith(APPROVALS_PREFIX)) {
                        approvals.add(property.substring(APPROVALS_PREFIX.length()));
                    } else if (property.startsWith(WORKFLOW_PREFIX)) {
                        workflows.add(property.substring(WORKFLOW_PREFIX.length()));
                    } else {
                        // Plain names are converted to an attribute id through an Identifier
                        // before they are looked up below.
                        properties.add(WorkItemAttributes.getAttributeId(Identifier.create(IAttribute.class, property)));
                    }
                }
            }
        }

        String signature = null;
        IAttribute signatureAttribute = null;

        /*
         * We always need to process the eSignature field to get rid of previous messages.
         */
        List<IAttribute> attributes = common.findAttributes(workItem.getProjectArea(), monitor);
        // Clearing each set eSignature attribute keeps the submitted signature out of the saved
        // item; signature keeps the first value found, while signatureAttribute ends as the last
        // attribute found and later receives the change list.
        for (IAttribute attribute : attributes) {
            if ("eSignature".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                if (workItem.isAttributeSet(attribute)) {
                    signatureAttribute = attribute;
                    if (signature == null) {
                        signature = (String) workItem.getValue(signatureAttribute);
                    }
                    workItem.setValue(attribute, null);
                }
            }
        }

        // The saving user, resolved as a contributor, supplies the user id for verification and
        // the name and id written in each change line.
        IContributor contributor = (IContributor) service.resolveAuditable(service.getUser(), ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
        // One timestamp, with medium date and full time in the default locale, is shared by every
        // line of this save.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL).format(new Date());

        // Accumulates change lines; stays empty when no guarded change is signed.
        String value = ""; //$NON-NLS-1$

        // Three-valued: null means not verified yet, so verifySignature runs lazily at most once;
        // with no signature it starts false and every guarded change is reported without a call.
        Boolean signed = null;

        if (signature == null) {
            signed = false;
        }

        for (String property : properties) {
            IAttribute attribute = common.findAttribute(workItem.getProjectArea(), property, monitor);

            // Configured ids with no matching attribute in the project area, or not set on the
            // item, are skipped.
            if (attribute == null) {
                continue;
            }

            if (!workItem.isAttributeSet(attribute)) {
                continue;
            }

            // Values are compared after getValue normalizes them, so a change only in surrounding
            // whitespace or HTML markup does not count; for a new item the attribute's null value
            // is the baseline, so setting a string from empty to "x" counts.
            if (equals(getValue(workItem, attribute), (oldItem == null) ? attribute.getNullValue(service, monitor) : getValue(oldItem, attribute))) {
                continue;
            }

            if (signed == null) {
                signed = ((WorkItemServer) common).verifySignature(contributor.getUserId(), signature);
            }

            // An unsigned change yields one problem per attribute, with the attribute identifier
            // as data, and adds no line to the message.
            if (!signed) {
                TimeZone userTimeZone = saveParameter.getSaveOperationParameter().getUserTimeZone();
                IAdvisorInfo info = collector.createProblemInfo(getAttributeSummary(attribute), getAttributeDescription(workItem, attribute, userTimeZone), ADVISOR_ID);
                info.setProblemObject(workItem.getItemHandle());
                info.setData(attribute.getIdentifier());
                collector.addInfo(info);
                continue;
            }

            // The template is bound with the previous value plus display name, contributor name,
            // user id and date, so each signed attribute extends the accumulated text.
            value = NLS.bind(Messages.getString(lc, "ESigAdvisor.ATTRIBUTE_CHANGE_LIST"), value, //$NON-NLS-1$
                    new Object[] { attribute.getDisplayName(), contributor.getName(), contributor.getUserId(), date });
        }

        // Approval checks run only when approval types are configured.
        if (!approvals.isEmpty()) {
            IApproval approval;
            IApprovals newApprovals = workItem.getApprovals();

            // On copied lists, only approvals whose approver is the saving contributor are kept
            // for the new and the old item, so other users' approvals never need this signature.
            List<IApproval> contents = new ArrayList<IApproval>(newApprovals.getContents());

            for (Iterator<IApproval> iterator = contents.iterator(); iterator.hasNext();) {
                approval = iterator.next();
                if (!approval.getApprover().sameItemId(contributor)) {
                    iterator.remove();
                }
            }
            List<IApproval> oldApprovals = new ArrayList<IApproval>();
            if (oldItem != null) {
                oldApprovals.addAll(oldItem.getApprovals().getContents());
            }
            for (Iterator<IApproval> iterator = oldApprovals.iterator(); iterator.hasNext();) {
                approval = iterator.next();
                if (!approval.getApprover().sameItemId(contributor)) {
                    iterator.remove();
                }
            }

            // For each configured type, each of the contributor's approvals of that type is paired
            // with the old approval that has the same descriptor id, if one exists.
            for (String property : approvals) {
                for (IApproval nextApproval : contents) {
                    if (nextApproval.getDescriptor().getTypeIdentifier().equals(property)) {
                        approval = null;
                        for (IApproval oldApproval : oldApprovals) {
                            if (((ApprovalDescriptor) oldApproval.getDescriptor()).getId() == ((ApprovalDescriptor) nextApproval.getDescriptor()).getId()) {
                                approval = oldApproval;
                                break;
                            }
                        }
                        // A change needs signing when the new state is not pending and either no
                        // old approval matched or its state differs; pending to approved counts,
                        // approved to approved does not.
                        if (!nextApproval.getStateIdentifier().equals(WorkItemApprovals.PENDING_STATE.getIdentifier()) &&
                                (approval == null || !approval.getStateIdentifier().equals(nextApproval.getStateIdentifier()))) {
                            if (signed == null) {
                                signed = ((WorkItemServer) common).verifySignature(contributor.getUserId(), signature);
                            }
                            if (!signed) {
                                TimeZone userTimeZone = saveParameter.getSaveOperationParameter().getUserTimeZone();
                                IAdvisorInfo info = collector.createProblemInfo(getApprovalSummary(nextApproval.getDescriptor()), getApprovalDescription(workItem,
                                        nextApproval.getDescriptor(), userTimeZone), ADVISOR_ID);
                                info.setProblemObject(workItem.getItemHandle());
                                // The descriptor id as text identifies which approval lacked a
                                // signature.
                                info.setData(String.valueOf(((ApprovalDescriptor) nextApproval.getDescriptor()).getId()));
                                collector.addInfo(info);
                                continue;
                            }
                            value = NLS.bind(Messages.getString(lc, "ESigAdvisor.APPROVAL_CHANGE_LIST"), value, //$NON-NLS-1$
                                    new Object[] { nextApproval.getDescriptor().getName(), contributor.getName(), contributor.getUserId(), date });
                        }
                    }
                }
            }
        }

        // The action checked is the one requested by the save, or, for an item with no state and
        // no requested action, the workflow's start action.
        IWorkflowInfo workflowInfo = common.findWorkflowInfo(workItem, monitor);

        String actionId = saveParameter.getWorkflowAction();
        Identifier<IState> state = workItem.getState2();

        if (state == null && actionId == null && workflowInfo != null && workflowInfo.getStartActionId() != null) {
            actionId = workflowInfo.getStartActionId().getStringIdentifier();
        }

        // If the action has no result state in the workflow, the start action id is checked
        // instead, or no action when the workflow has no start action.
        if (actionId != null && workflowInfo != null) {
            state = workflowInfo.getActionResultState(Identifier.create(IWorkflowAction.class, actionId));
            if (state == null) {
                actionId = workflowInfo.getStartActionId() == null ? null : workflowInfo.getStartActionId().getStringIdentifier();
            }
        }

        // Only configured action ids are guarded; the display name falls back to the raw id when
        // the workflow gives none.
        if (actionId != null && workflows.contains(actionId)) {
            if (signed == null) {
                signed = ((WorkItemServer) common).verifySignature(contributor.getUserId(), signature);
            }
            String actionName = null;
            if (workflowInfo != null) {
                actionName = workflowInfo.getActionName(Identifier.create(IWorkflowAction.class, actionId));
            }
            if (actionName == null) {
                actionName = actionId;
            }

            // A failed verification reports the action id as data; otherwise the action adds a
            // change line.
            if (!signed) {
                TimeZone userTimeZone = saveParameter.getSaveOperationParameter().getUserTimeZone();
                IAdvisorInfo info = collector.createProblemInfo(getWorkflowSummary(actionName), getWorkflowDescription(workItem, actionName, userTimeZone), ADVISOR_ID);
                info.setProblemObject(workItem.getItemHandle());
                info.setData(actionId);
                collector.addInfo(info);
            } else {
                value = NLS.bind(Messages.getString(lc, "ESigAdvisor.WORKFLOW_CHANGE_LIST"), value, new Object[] { actionName, contributor.getName(), contributor //$NON-NLS-1$
                .getUserId(), date });
            }
        }

        // Nothing is written when no eSignature attribute was set on the item; otherwise an empty
        // list leaves it null after the earlier clearing, and a non-empty one is trimmed and
        // prefixed.
        if (signatureAttribute != null) {
            if (value.length() > 0) {
                workItem.setValue(signatureAttribute, PREFIX + value.trim());
            } else {
                workItem.setValue(signatureAttribute, null);
            }
        }
    }

    /**
     * Normalizes a value for comparison: string types are trimmed and HTML types reduced to
     * trimmed plain text; other types, and values that are not Strings, are returned as is.
     */
    private Object getValue(IWorkItem workItem, IAttribute attribute) {
        Object value = workItem.getValue(attribute);

        if (AttributeTypes.STRING_TYPES.contains(attribute.getAttributeType()) && value instanceof String) {
            value = ((String) value).trim();
        } else if (AttributeTypes.HTML_TYPES.contains(attribute.getAttributeType()) && value instanceof String) {
            value = XMLString.createFromXMLText((String) value).getPlainText().trim();
        }
        return value;
    }

    /**
     * Identical references, including two nulls, match; a null left with a non-null right does
     * not; item handles match by item id rather than by object equality.
     */
    private boolean equals(Object left, Object right) {
        if (left == right) {
            return true;
        }
        if (left == null) {
            return false;
        }
        if (left instanceof IItemHandle && right instanceof IItemHandle) {
            return ((IItemHandle) left).sameItemId((IItemHandle) right);
        }
        return left.equals(right);
    }

    /**
     * These helpers bind client-side message templates; the description variants add the work item
     * id formatted for the saving user's time zone.
     */
    private String getApprovalSummary(IApprovalDescriptor approval) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.APPROVAL_CHANGE_SUMMARY"), approval.getName()); //$NON-NLS-1$
    }

    private String getApprovalDescription(IWorkItem workItem, IApprovalDescriptor approval, TimeZone userTimeZone) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.APPROVAL_CHANGE_DESCRIPTION"), approval.getName(), WorkItemTextUtilities.formatWorkItemId(workItem, //$NON-NLS-1$
                userTimeZone));
    }

    private String getAttributeSummary(IAttribute attribute) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.ATTRIBUTE_CHANGE_SUMMARY"), attribute.getDisplayName()); //$NON-NLS-1$
    }

    private String getAttributeDescription(IWorkItem workItem, IAttribute attribute, TimeZone userTimeZone) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.ATTRIBUTE_CHANGE_DESCRIPTION"), attribute.getDisplayName(), WorkItemTextUtilities.formatWorkItemId(workItem, //$NON-NLS-1$
                userTimeZone));
    }

    private String getWorkflowSummary(String actionName) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.WORKFLOW_CHANGE_SUMMARY"), actionName); //$NON-NLS-1$
    }

    private String getWorkflowDescription(IWorkItem workItem, String actionName, TimeZone userTimeZone) {
        return NLS.bind(Messages.getClientString("ESigAdvisor.WORKFLOW_CHANGE_DESCRIPTION"), actionName, WorkItemTextUtilities.formatWorkItemId(workItem, userTimeZone)); //$NON-NLS-1$
    }

}
