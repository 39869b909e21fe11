/*
 * Adjusts the properties a work item save implies, depending on feature ids switched on in the
 * process configuration. run reads the enabled features from the advisor declarations of the new
 * process area and then applies each enabled behaviour in a fixed order. On an area change, owner,
 * priority, target, duration and due date are reset to the new area's defaults, unless the old
 * owner is still allowed. On entering the state groups that isTransitioning checks, an empty
 * target is set to the current milestone and an empty owner to the current user. Each behaviour
 * edits the new state in place and reports the changed attribute names to the collector as an
 * OK-severity info.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ImpliedPropertiesAdvisor implements IOperationAdvisor {
    
    /**
     * Serves both as the participant id when looking up this advisor's declarations in
     * readConfiguration and as the id on every info it reports.
     */
    public static final String ID = "com.ibm.team.workitem.advisor.impliedProperties";
    
    /**
     * Feature ids are compared with the id attribute of feature elements collected by
     * readConfiguration, so they must match that configuration text exactly.
     */
    private static final String UNASSIGN_ON_AREA_CHANGE_FEATURE = "unassignOnAreaChange";
    
    private static final String ASSIGN_ON_START_WORKING_FEATURE = "assignOnStartWorking";

    private static final String ASSIGN_ON_RESOLVE_FEATURE = "assignOnResolve";

    private static final String FEATURES_ELEMENT = "features";
    private static final String FEATURE_ELEMENT = "feature";
    private static final String ID_ATTRIBUTE = "id";

    /**
     * Properties cleared together on an area change; the order here only sets the order of the
     * loop, because the reported names are sorted later.
     */
    private static final List<String> UNASSIGN_PROPERTIES = Arrays.asList(
            new String[] { IWorkItem.OWNER_PROPERTY, IWorkItem.PRIORITY_PROPERTY, IWorkItem.TARGET_PROPERTY,
                    IWorkItem.DURATION_PROPERTY, IWorkItem.DUE_DATE_PROPERTY });

    /**
     * Returns without effect when the operation data is not a save parameter or the new state is
     * not a work item.
     */
    public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        
        Object data = operation.getOperationData();
        if (!(data instanceof ISaveParameter))
            return;
        ISaveParameter saveParameter = (ISaveParameter) data;
        
        Set<String> features = null;  // features not yet determined
        
        IAuditableCommon auditableCommon = saveParameter.getSaveOperationParameter().getAuditableCommon();
        
        if (saveParameter.getNewState() instanceof IWorkItem) {
            if (features == null) {
                // An empty set comes back when the new process area or development line is null,
                // so no feature runs in that case.
                features = readConfiguration(auditableCommon, saveParameter.getNewProcessArea(), saveParameter.getNewDevelopmentLine(), ID, monitor);
            }
            // Unassigning runs before the assign steps, so assignOnStartWorking and
            // assignOnResolve see any target or owner it has just reset.
            if (features.contains(UNASSIGN_ON_AREA_CHANGE_FEATURE)) {
                unassignOnAreaChange(auditableCommon, saveParameter, collector, monitor);
            }
            if (features.contains(ASSIGN_ON_START_WORKING_FEATURE)) {
                assignOnStartWorking(auditableCommon, saveParameter, collector, monitor);
            }
            if (features.contains(ASSIGN_ON_RESOLVE_FEATURE)) {
                assignOnResolve(auditableCommon, saveParameter, collector, monitor);
            }
        }
    }

    private void unassignOnAreaChange(IAuditableCommon auditableCommon, ISaveParameter saveParameter,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        if (saveParameter.isCreation())
            return;  // creation doesn't change area
        
        IWorkItem newState = (IWorkItem) saveParameter.getNewState();
        IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
        // Process areas are item handles, so equal compares them by item id rather than by object
        // identity.
        if (equal(saveParameter.getNewProcessArea(), saveParameter.getOldProcessArea())) {
            return; // only interested in process area changes
        }
        
        // load attributes in terms of new project area
        Map<String, IAttribute> newAttributes = resolveAttributes(auditableCommon, newState.getProjectArea(), UNASSIGN_PROPERTIES, monitor);
        // load attributes in terms of old project area
        Map<String, IAttribute> oldAttributes = resolveAttributes(auditableCommon, oldState.getProjectArea(), UNASSIGN_PROPERTIES, monitor);
        
        // if the original owner remains a valid attribute choice in the revised project area then we don't want to unassign properties 
        IAttribute owner = newAttributes.get(IWorkItem.OWNER_PROPERTY);
        // A null owner or the null contributor never counts as still valid, so in those cases the
        // properties are reset even when the owner set would allow it.
        if (oldState.getOwner() != null &&
                !oldState.getOwner().getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID) &&
                        contains(owner.getValueSet(auditableCommon, newState, monitor), oldState.getOwner())) {
            return;  // original owner is still a valid choice in the new area
        }
        
        // reset unchanged properties to their defaults in the new area
        List<String> unassignedAttributeNames = new ArrayList<String>();
        // A property is reset only if this save left it unchanged. For example, with old priority
        // High, new priority High and default Unassigned, the new state gets Unassigned and the
        // priority's display name is reported. A target the client changed in the same save is
        // kept.
        for (String property : UNASSIGN_PROPERTIES) {
            IAttribute newAttribute = newAttributes.get(property);
            IAttribute oldAttribute = oldAttributes.get(property);
            Object newValue = newState.getValue(newAttribute);
            if (equal(newValue, oldState.getValue(oldAttribute))) {
                Object defaultValue = newAttribute.getDefaultValue(auditableCommon, newState, monitor);
                // Values already equal to the default are skipped, so only real changes show up in
                // the report.
                if (!equal(newValue, defaultValue)) {
                    newState.setValue(newAttribute, defaultValue);
                    unassignedAttributeNames.add(newAttribute.getDisplayName());
                }
            }
        }
        
        // tell the client that properties were unassigned
        if (!unassignedAttributeNames.isEmpty()) {
            String summary = NLS.bind(Messages.getClientString("ImpliedPropertiesAdvisor.UNASSIGNED_PROPERTIES"),
                    createEnumeration(unassignedAttributeNames));
            IReportInfo info = collector.createProblemInfo(summary,
                    Messages.getClientString("ImpliedPropertiesAdvisor.SOME_PROPERTIES_UNASSIGNED"), ID);
            // The info is created as a problem info but given OK severity, which marks it as a
            // notice rather than an error.
            info.setSeverity(IStatus.OK);
            collector.addInfo(info);
        }
    }

    /**
     * Builds a map from each property id to the attribute the project area defines for it; the
     * caller reads it by the same ids.
     */
    private Map<String, IAttribute> resolveAttributes(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea,
            List<String> properties, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
        Map<String, IAttribute> map = new HashMap<String, IAttribute>();
        for (String property : properties) {
            map.put(property, workItemCommon.findAttribute(projectArea, property, monitor));
        }
        return map;
    }

    private void assignOnStartWorking(IAuditableCommon auditableCommon, ISaveParameter saveParameter,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        // The two numbers are the from and to state groups handed to isTransitioning.
        boolean isStarted = isTransitioning(auditableCommon, saveParameter, 1, 4);
        if (!isStarted)
            return;  // not entering working state

        String message = Messages.getClientString("ImpliedPropertiesAdvisor.SOME_PROPERTIES_ASSIGNED_BECAUSE_STARTED");
        assign(auditableCommon, saveParameter, collector, message, monitor);
    }

    private void assignOnResolve(IAuditableCommon auditableCommon, ISaveParameter saveParameter,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
        // Uses a different pair of from and to state groups than assignOnStartWorking, with the
        // same assign step afterwards.
        boolean isResolved = isTransitioning(auditableCommon, saveParameter, 5, 2);
        if (!isResolved)
            return;  // not entering complete state

        String message = Messages.getClientString("ImpliedPropertiesAdvisor.SOME_PROPERTIES_ASSIGNED_BECAUSE_RESOLVED");
        assign(auditableCommon, saveParameter, collector, message, monitor);
    }

    /**
     * The old state is null on creation, which counts as unchanged for both properties below. The
     * message argument carries the reason text chosen by the caller.
     */
    private void assign(IAuditableCommon auditableCommon, ISaveParameter saveParameter,
            IAdvisorInfoCollector collector, String message, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
        List<String> assignedAttributeNames = new ArrayList<String>();
        IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
        IWorkItem newState = (IWorkItem) saveParameter.getNewState();
        
        // set target to the current milestone if it is unassigned and was not
        // just explicitly changed
        if (newState.getTarget() == null &&
                (oldState == null || equal(newState.getTarget(), oldState.getTarget())) ) {
            IProcessArea processArea = saveParameter.getNewProcessArea();
            IDevelopmentLine developmentLine = saveParameter.getNewDevelopmentLine();
            if (processArea != null && developmentLine != null) {
                IIterationHandle interval = IterationsHelper.findCurrentMilestone(auditableCommon,
                        developmentLine, monitor);
                // When there is no current milestone, the target stays empty and is not reported.
                if (interval != null) {
                    newState.setTarget(interval);
                    IAttribute target = workItemCommon.findAttribute(newState.getProjectArea(),
                            IWorkItem.TARGET_PROPERTY, monitor);
                    assignedAttributeNames.add(target.getDisplayName());
                }
            }
        }
        
        // set owner similarly if unassigned and not newly changed
        if (DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(newState.getOwner().getItemId()) &&
                (oldState == null || newState.getOwner().sameItemId(oldState.getOwner())) ) {
            // The owner becomes the user performing the save, as returned by auditableCommon.
            newState.setOwner(auditableCommon.getUser());
            IAttribute owner = workItemCommon.findAttribute(newState.getProjectArea(),
                    IWorkItem.OWNER_PROPERTY, monitor);
            assignedAttributeNames.add(owner.getDisplayName());
        }
        
        // tell the client that properties were assigned
        if (!assignedAttributeNames.isEmpty()) {
            String summary = NLS.bind(Messages.getClientString("ImpliedPropertiesAdvisor.ASSIGNED_PROPERTIES"),
                    createEnumeration(assignedAttributeNames));
            IReportInfo info = collector.createProblemInfo(summary, message, ID);
            info.setSeverity(IStatus.OK);
            collector.addInfo(info);
        }
    }

    /**
     * Sorts the caller's list in place, wraps each name in the PROPERTY_NAME pattern, and folds
     * the results left to right with the PROPERTY_LIST pattern. For example, [Owner, Due Date]
     * becomes [Due Date, Owner], and the result is PROPERTY_LIST bound with the wrapped Due Date
     * and the wrapped Owner. An empty list yields the empty string.
     */
    private String createEnumeration(List<String> attributeNames) {
        Collections.sort(attributeNames);
        String result = "";
        for (String name : attributeNames) {
            String property = NLS.bind(Messages.getClientString("ImpliedPropertiesAdvisor.PROPERTY_NAME"), name);
            if (result.length() == 0) {
                result = property;
            } else {
                result = NLS.bind(Messages.getClientString("ImpliedPropertiesAdvisor.PROPERTY_LIST"), result, property);
            }
        }
        return result;
    }

    /**
     * Returns true only when the new state lies in the to group, and the item is new, or its old
     * state was in the from group of the same workflow, or the workflow differs or is unknown for
     * the old state. Any missing workflow data makes it return false.
     */
    private boolean isTransitioning(IAuditableCommon auditableCommon, ISaveParameter saveParameter, int from, int to) throws TeamRepositoryException {
        IWorkItem workItem = (IWorkItem) saveParameter.getNewState();
        IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
        WorkflowManager wm = (WorkflowManager) workItemCommon.getWorkflowManager();
        String workflow = wm.getWorkflowId(workItem, null);
        if (workflow == null) {
            return false;  // could not determine workflow for work item state
        }
        IWorkflowInfo workflowInfo = workItemCommon.findCachedWorkflowInfo(workItem);
        if (workflowInfo == null) {
            return false;  // could not load required workflow info
        }
        if (!workflowInfo.stateGroupContains(to, workItem.getState2())) {
            return false;  // not entering target work item state
        }
        // For this one workflow id, entering group 2 additionally requires the fixed resolution
        // constant; any other resolution is not treated as a transition.
        if ("bugzillaWorkflow".equals(workflow) && to == 2) {
            if (!InternalWorkflowKeys.LEGACY_ECLIPSEWAY_RESOLUTION_FIXED.equals(workItem.getResolution2())) {
                return false;  // not resolved for fixing
            }
        }
        if (workItem.isNewItem()) {
            return true;  // new work items are always transitioning, whatever their initial state
        }
        IWorkItem oldState = (IWorkItem) saveParameter.getOldState();
        String oldWorkflow = wm.getWorkflowId(oldState, null);
        // A null old workflow id falls through to true, just like a changed workflow.
        if (oldWorkflow != null && workflow.equals(oldWorkflow)) {
            return workflowInfo.stateGroupContains(from, oldState.getState2());
        }
        return true;  // existing work items are transitioning if they were in a different workflow
    }
    
    /**
     * Collects the id attributes of every feature element nested under a features element, across
     * all advisor declarations for the work item save operation and the given participant. Ids
     * repeated across declarations collapse in the set, and elements without an id are ignored.
     */
    private Set<String> readConfiguration(IAuditableCommon auditableCommon, IProcessArea processArea, IDevelopmentLine developmentLine, String participantId, IProgressMonitor monitor) throws TeamRepositoryException {
        Set<String> features = new HashSet<String>();
        if (processArea == null || developmentLine == null) {
            return features;
        }
        IAuditableCommonProcess process = auditableCommon.getProcess(processArea, monitor);
        List<IAdvisorDeclaration> advisorDeclarations = process.findAdvisorDeclarations(processArea, "com.ibm.team.workitem.operation.workItemSave", participantId, monitor);
        for (IAdvisorDeclaration advisorDeclaration : advisorDeclarations) {
            IProcessConfigurationElement configElem = advisorDeclaration.getConfigurationElement();
            for (IProcessConfigurationElement featuresElement : configElem.getChildren()) {
                if (FEATURES_ELEMENT.equals(featuresElement.getName())) {
                    for (IProcessConfigurationElement featureElement : featuresElement.getChildren()) {
                        if (FEATURE_ELEMENT.equals(featureElement.getName())) {
                            String id = featureElement.getAttribute(ID_ATTRIBUTE);
                            if (id != null) {
                                features.add(id);
                            }
                        }
                    }
                }
            }
        }
        return features;
    }
    
    /**
     * Linear scan using equal, so item handles match by item id; an empty array yields false.
     */
    private boolean contains(Object[] values, Object value) {
        for (Object current : values) {
            if (equal(current, value)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Item handles are compared by item id; other values use equals. Two nulls are equal, while
     * one null against a non-null value is not.
     */
    private boolean equal(Object left, Object right) {
        if (left instanceof IItemHandle && right instanceof IItemHandle)
            return equal((IItemHandle)left, (IItemHandle)right);
        // left != right already covers both nulls and the same reference, so equals is only called
        // on a non-null left operand.
        if (left != right && (left == null || !left.equals(right))) {
            return false;
        }
        return true;
    }

    /**
     * Handles are equal when they are the same reference, including both null, or when sameItemId
     * reports a match.
     */
    private boolean equal(IItemHandle left, IItemHandle right) {
        if (left != right && (left == null || !left.sameItemId(right))) {
            return false;
        }
        return true;
    }

}
