/*
 * Builds the name-to-object map that a work item notification template is rendered against. Every
 * variant starts from the private constructor with the workItem and recipient entries. Each static
 * factory then adds the entries its kind of mail needs: a single change, a list of changes, a
 * message, or approval details. asMap hands out a copy, so edits by callers do not reach the
 * stored map.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Template evaluation context (for work items)
 */
public class WorkItemTemplateEvaluationContext {

    public static final String WORK_ITEM_PROPERTY = "workItem"; //$NON-NLS-1$
    public static final String CHANGE_PROPERTY = "change"; //$NON-NLS-1$
    public static final String CHANGES_PROPERTY = "changes"; //$NON-NLS-1$
    public static final String RECIPIENT_PROPERTY = "recipient"; //$NON-NLS-1$
    public static final String RECIPIENT_RELATION_PROPERTY = "recipientRelation"; //$NON-NLS-1$
    public static final String MESSAGE_AT_ME_PROPERTY = "message"; //$NON-NLS-1$
    public static final String APPROVAL_DESCRIPTION_PROPERTY = "approvalDescription"; //$NON-NLS-1$
    public static final String APPROVAL_TITLE_PROPERTY = "approvalTitle"; //$NON-NLS-1$

    private final Map<String, Object> fContext;
    
    private WorkItemTemplateEvaluationContext(IAttributeWrapper workItemWrapper, IAttributeWrapper recipientWrapper) {
        // Entries are stored even when a wrapper is null, because HashMap accepts null values.
        fContext = new HashMap<String, Object>();
        fContext.put(WORK_ITEM_PROPERTY, workItemWrapper);
        fContext.put(RECIPIENT_PROPERTY, recipientWrapper);        
    }
    
    public static WorkItemTemplateEvaluationContext newWorkItemChangedContext(IAttributeWrapper workItemWrapper, IAttributeWrapper changeWrapper, IAttributeWrapper recipientWrapper, IAttributeWrapper recipientRelationWrapper) {
        WorkItemTemplateEvaluationContext instance = new WorkItemTemplateEvaluationContext(workItemWrapper, recipientWrapper);
        instance.fContext.put(CHANGE_PROPERTY, changeWrapper);  
        instance.fContext.put(RECIPIENT_RELATION_PROPERTY, recipientRelationWrapper);
        return instance;
    }
    
    public static WorkItemTemplateEvaluationContext newWorkItemAggregateChangesContext(List<WorkItemTemplateEvaluationContext> aggregate) {
        // The last element supplies workItem, recipient and recipientRelation; for three contexts
        // that is index 2, and an empty list makes get(-1) throw IndexOutOfBoundsException.
        Map<String, Object> last = aggregate.get(aggregate.size() - 1).asMap();
        WorkItemTemplateEvaluationContext instance = new WorkItemTemplateEvaluationContext((IAttributeWrapper)last.get(WORK_ITEM_PROPERTY), (IAttributeWrapper)last.get(RECIPIENT_PROPERTY));
        // The whole list is wrapped under "changes"; no individual "change" entry is copied to the
        // top level.
        instance.fContext.put(CHANGES_PROPERTY, new ChangesListWrapper(aggregate));
        instance.fContext.put(RECIPIENT_RELATION_PROPERTY, last.get(RECIPIENT_RELATION_PROPERTY));
        
        return instance;
    }
    
    public static WorkItemTemplateEvaluationContext newMessagesAtMeContext(IAttributeWrapper workItemWrapper, IAttributeWrapper message, IAttributeWrapper recipientWrapper, IAttributeWrapper reciptientRelationWrapper) {
        WorkItemTemplateEvaluationContext instance = new WorkItemTemplateEvaluationContext(workItemWrapper, recipientWrapper);
        instance.fContext.put(MESSAGE_AT_ME_PROPERTY, message);
        instance.fContext.put(RECIPIENT_RELATION_PROPERTY, reciptientRelationWrapper);
        return instance;
    }
    
    /**
     * Sets no recipientRelation entry, unlike the change and message factories.
     */
    public static WorkItemTemplateEvaluationContext newApprovalContext(IAttributeWrapper workItemWrapper, IAttributeWrapper recipientWrapper, IAttributeWrapper approvalTitle, IAttributeWrapper approvalDescription) {
        WorkItemTemplateEvaluationContext instance = new WorkItemTemplateEvaluationContext(workItemWrapper, recipientWrapper);
        instance.fContext.put(APPROVAL_DESCRIPTION_PROPERTY, approvalDescription);
        instance.fContext.put(APPROVAL_TITLE_PROPERTY, approvalTitle);
        return instance;
    }
    
    public Map<String, Object> asMap() {
        // A shallow copy: the map itself is new, but the wrapper objects are shared with this
        // context.
        return new HashMap<String, Object>(fContext);
    }
}
