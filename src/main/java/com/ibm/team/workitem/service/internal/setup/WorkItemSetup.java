/*
 * Hands out setup builders for work item artifacts, all bound to the shared build context: each
 * kind has a no-argument factory that returns a new builder and, for most kinds, a variant taking
 * an id that passes the new builder to the inherited register method and casts the result back.
 * Work item builders are server-side builders with a post-save hook that records every saved item
 * in fWorkItems. clean() later deletes all recorded items through the work item service in one
 * call and then empties the record, so only items saved after the last successful clean are
 * removed.
 */
package com.ibm.team.workitem.service.internal.setup;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.ISetupStore;
import com.ibm.team.rtc.common.internal.setup.builders.AbstractArtifactBuilder;
import com.ibm.team.rtc.common.internal.setup.builders.AbstractSetup;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;
import com.ibm.team.rtc.common.internal.setup.builders.IPostSaveHook;
import com.ibm.team.workitem.common.internal.setup.IWorkItemSetup;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalDescriptorBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalsBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttachmentBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttributeBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttributeExpressionBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.CategoryBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.DeliverableBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.EnumerationBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.QueryDescriptorBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.TermBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemTypeBuilder;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.setup.builders.ServerWorkItemBuilder;

import java.util.ArrayList;

public class WorkItemSetup extends AbstractSetup implements IWorkItemSetup {

    /**
     * Filled only by the post-save hook attached in workItem() and emptied only after a successful
     * delete in clean().
     */
    private final ItemHandleAwareHashSet<IWorkItem> fWorkItems = new ItemHandleAwareHashSet<IWorkItem>();

    public WorkItemSetup(IArtifactBuilderContext buildContext, ISetupStore store) {
        super(buildContext, store);
    }

    public WorkItemBuilder workItem() {
        // The server builder is used so that saving goes through the server work item service
        // rather than the plain base builder.
        WorkItemBuilder builder = new ServerWorkItemBuilder(fBuildContext);
        // The hook runs after each save of this builder, so an item saved twice is offered to the
        // set twice.
        builder.addPostSaveHook(new IPostSaveHook<IWorkItem>() {
            public void itemSaved(AbstractArtifactBuilder.ArtifactSavedEvent<IWorkItem> saveEvent) {
                // Builders from workItem(String) get this hook too, because that method builds its
                // builder through workItem().
                fWorkItems.add(saveEvent.fArtifact);
            }
        });
        return builder;
    }

    public WorkItemBuilder workItem(String id) {
        // The cast assumes register returns the builder it was given, or at least one of the same
        // type; any other type would raise a ClassCastException here.
        return (WorkItemBuilder) register(id, workItem());
    }

    public EnumerationBuilder enumeration() {
        return new EnumerationBuilder(fBuildContext);
    }

    public EnumerationBuilder enumeration(String id) {
        return (EnumerationBuilder) register(id, enumeration());
    }

    public WorkItemTypeBuilder workItemType() {
        return new WorkItemTypeBuilder(fBuildContext);
    }

    public WorkItemTypeBuilder workItemType(String id) {
        return (WorkItemTypeBuilder) register(id, workItemType());
    }

    public CategoryBuilder category() {
        return new CategoryBuilder(fBuildContext);
    }

    public DeliverableBuilder deliverable() {
        return new DeliverableBuilder(fBuildContext);
    }

    public AttributeBuilder attribute() {
        return new AttributeBuilder(fBuildContext);
    }

    public ApprovalsBuilder approvals() {
        return new ApprovalsBuilder(fBuildContext);
    }

    public ApprovalDescriptorBuilder approvalDescriptor() {
        return new ApprovalDescriptorBuilder(fBuildContext);
    }

    public ApprovalBuilder approval() {
        return new ApprovalBuilder(fBuildContext);
    }

    public CategoryBuilder category(String id) {
        return (CategoryBuilder) register(id, category());
    }

    public DeliverableBuilder deliverable(String id) {
        return (DeliverableBuilder) register(id, deliverable());
    }

    public AttributeBuilder attribute(String id) {
        return (AttributeBuilder) register(id, attribute());
    }

    public ApprovalsBuilder approvals(String id) {
        return (ApprovalsBuilder) register(id, approvals());
    }

    public ApprovalDescriptorBuilder approvalDescriptor(String id) {
        return (ApprovalDescriptorBuilder) register(id, approvalDescriptor());
    }

    public ApprovalBuilder approval(String id) {
        return (ApprovalBuilder) register(id, approval());
    }

    public QueryDescriptorBuilder queryDescriptor() {
        return new QueryDescriptorBuilder(fBuildContext);
    }

    public QueryDescriptorBuilder queryDescriptor(String id) {
        return (QueryDescriptorBuilder) register(id, queryDescriptor());
    }

    public TermBuilder term() {
        return new TermBuilder(fBuildContext);
    }

    public AttributeExpressionBuilder attributeExpression() {
        return new AttributeExpressionBuilder(fBuildContext);
    }

    public AttachmentBuilder attachment() {
        return new AttachmentBuilder(fBuildContext);
    }

    public AttachmentBuilder attachment(String id) {
        return (AttachmentBuilder) register(id, attachment());
    }

    public void clean() {
        try {
            // The service is looked up from the build context on each call, not cached in a field.
            IWorkItemServer workItemService = (IWorkItemServer) fBuildContext.getLibrary(IWorkItemServer.class);
            // The set is copied into a list of handles for the delete call; with no recorded items
            // the list is empty.
            workItemService.deleteWorkItems(new ArrayList<IWorkItemHandle>(fWorkItems));
            // Clearing only after the delete returns means a failed delete leaves the records in
            // place for a later clean.
            fWorkItems.clear();
        } catch (TeamRepositoryException e) {
            // clean() declares no checked exceptions, so the repository failure is rethrown
            // unchecked with the original as its cause.
            throw new RuntimeException(e);
        }
    }

}
