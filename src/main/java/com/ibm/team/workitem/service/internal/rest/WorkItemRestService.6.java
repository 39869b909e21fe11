package com.ibm.team.workitem.service.internal.rest;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.AttributesAdvisorHelper;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("nls")
public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    public ValueProviderDTO[] getRequiredAttributesConfiguration(ParmsGetRequiredAttributeDescriptors parameters)
            throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        List<ValueProviderDTO> valueProviders = new ArrayList<ValueProviderDTO>();
        collectAdvisorConfigurations(projectArea, "com.ibm.team.workitem.advisor.requiredAttributes", //$NON-NLS-1$
                "requiredAttributes", valueProviders); //$NON-NLS-1$
        return valueProviders.toArray(new ValueProviderDTO[valueProviders.size()]);
    }

    /**
     * Required configurations come first, followed by read-only ones, so callers receive both
     * kinds in one array and can tell them apart by the "kind" property.
     */
    public ValueProviderDTO[] getDynamicAttributesPropertiesConfiguration(GetDynamicAttributesPropertiesDescriptors parameters)
            throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        List<ValueProviderDTO> valueProviders = new ArrayList<ValueProviderDTO>();
        collectAdvisorConfigurations(projectArea, "com.ibm.team.workitem.advisor.requiredAttributes", //$NON-NLS-1$
                "requiredAttributes", valueProviders); //$NON-NLS-1$
        collectAdvisorConfigurations(projectArea, "com.ibm.team.workitem.advisor.readOnlyAttributes", //$NON-NLS-1$
                "readOnlyAttributes", valueProviders); //$NON-NLS-1$
        return valueProviders.toArray(new ValueProviderDTO[valueProviders.size()]);
    }

    // Converts each attribute configuration of the given save advisor into a value provider DTO tagged with its kind
    private void collectAdvisorConfigurations(IProjectAreaHandle projectArea, String advisorId, String kind,
            List<ValueProviderDTO> valueProviders) throws TeamRepositoryException {
        IAuditableCommonProcess process = getAuditableServer().getProcess(projectArea, null);
        List<IAdvisorDeclaration> advisorDeclarations = process.findAdvisorDeclarations(projectArea,
                "com.ibm.team.workitem.operation.workItemSave", advisorId, null); //$NON-NLS-1$
        for (IAdvisorDeclaration advisorDeclaration : advisorDeclarations) {
            IDTOConversionService converter = (IDTOConversionService) getService(IDTOConversionService.class);
            List<AttributesAdvisorHelper.AttributeAdvisorConfiguration> configuration = AttributesAdvisorHelper.getConfiguration(kind,
                    projectArea, getWorkItemServer(), advisorDeclaration.getConfigurationElement(), null);
            for (AttributesAdvisorHelper.AttributeAdvisorConfiguration requiredAttributeConfiguration : configuration) {
                ValueProviderDTO dto = converter.convertValueProvider(requiredAttributeConfiguration.getConfiguration(null));
                JSONArray attributes = new JSONArray();
                attributes.addAll(requiredAttributeConfiguration.getAttributeIdentifiers());
                JSONArray dependencies = new JSONArray();
                dependencies.addAll(requiredAttributeConfiguration.getDependencies());
                Map<String, String> properties = dto.getProperties();
                properties.put("attributes", attributes.toString()); //$NON-NLS-1$
                properties.put("dependencies", dependencies.toString()); //$NON-NLS-1$
                properties.put("kind", kind); //$NON-NLS-1$
                valueProviders.add(dto);
            }
        }
    }

    @Deprecated
    public WorkItemDTO getWorkItemDTO(ParmsGetWorkItem parms) throws TeamRepositoryException {
        IWorkItem resolvedWorkItem = getWorkItem(parms.itemId, parms.id, parms.newWorkItem != null, parms.projectAreaItemId,
                parms.typeId, null, null, null, null);
        if (resolvedWorkItem != null) {
            return createWorkItemDTOFromWorkItem((WorkItem) resolvedWorkItem, RestUtils.isTrue(parms.absoluteURIs));
        }
        return null;
    }

    /**
     * This resolves a work item by itemId, then by numeric id, or else creates a new one when
     * isNewWorkItem is set. At least one of these sources is required. Category and target are
     * applied only to new items. Changed attributes are applied to a working copy.
     */
    private IWorkItem getWorkItem(String itemId, String id, boolean isNewWorkItem, String projectAreaItemId, String typeId, String categoryItemId,
            String intervalItemId, String[] changedAttributeIds, String[] changedAttributeValues)
            throws TeamRepositoryException {
        IWorkItem resolvedWorkItem = null;
        IProjectAreaHandle projectAreaHandle = null;
        IWorkItemServer workItemServer = getWorkItemServer();

        if (RestUtils.isParameterSet(itemId)) {
            IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, itemId);
            try {
                resolvedWorkItem = (IWorkItem) getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
            } catch (PermissionDeniedException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemRestService.PERMISSION_DENIED"), itemId)); //$NON-NLS-1$
            }
        } else if (RestUtils.isParameterSet(id)) {
            resolvedWorkItem = getWorkItemById(id, IWorkItem.FULL_PROFILE);
        } else if (!isNewWorkItem) {
            throw new IllegalArgumentException("Must specify at least one of the following parms: 'itemId', 'id', or 'newWorkItem'"); //$NON-NLS-1$
        } else {
            if (!RestUtils.isParameterSet(projectAreaItemId))
                throw new IllegalArgumentException("If requesting a new work item, must set 'projectAreaItemId'"); //$NON-NLS-1$
            projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
            resolvedWorkItem = createWorkItem(projectAreaHandle, RestUtils.isParameterSet(typeId) ? typeId : null);
        }

        if (isNewWorkItem && resolvedWorkItem != null) {
            if (RestUtils.isParameterSet(categoryItemId)) {
                ICategoryHandle categoryHandle = (ICategoryHandle) getItemHandle(ICategory.ITEM_TYPE, categoryItemId);
                resolvedWorkItem.setCategory(categoryHandle);
            }
            if (RestUtils.isParameterSet(intervalItemId)) {
                IIterationHandle intervalHandle = (IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, intervalItemId);
                resolvedWorkItem.setTarget(intervalHandle);
            }
        }
        // Values are read at the same index as their ids. A values array shorter than the ids
        // array fails with an index error. If resolvedWorkItem is null at this point, the loop
        // fails on getProjectArea.
        if (changedAttributeIds != null && changedAttributeValues != null && changedAttributeIds.length > 0) {
            if (resolvedWorkItem != null)
                resolvedWorkItem = (IWorkItem) resolvedWorkItem.getWorkingCopy();
            AttributeCommand.AttributeCommands commands = new AttributeCommand.AttributeCommands(workItemServer,
                    (Locale) getClientLocales().nextElement(), false, false);
            for (int i = 0; i < changedAttributeIds.length; i++) {
                String attributeId = changedAttributeIds[i];
                String stringValue = changedAttributeValues[i];
                AttributeCommand command = commands.getAttributeCommand(resolvedWorkItem.getProjectArea(), attributeId.toString());
                if (command != null) {
                    command.modify(resolvedWorkItem, stringValue);
                }
            }
        }

        // Only existing items whose type is unchanged have missing attributes added and
        // initialised from their type definition.
        if (resolvedWorkItem != null && !isNewWorkItem && !typeNeedsUpdate(resolvedWorkItem, typeId, projectAreaItemId)) {
            IWorkItemType wit = workItemServer.findWorkItemType(resolvedWorkItem.getProjectArea(), resolvedWorkItem.getWorkItemType(), null);
            if (wit != null) {
                WorkItemFauxSynchronizer synchronizer = new WorkItemFauxSynchronizer(getAuditableServer(), getWorkItemServer());
                resolvedWorkItem = synchronizer.addAndInitializeMissingAttributes(resolvedWorkItem);
            }
        }
        return resolvedWorkItem;
    }

    /**
     * This returns null for a non-numeric id or for an id of zero or less, and does so before any
     * lookup. For example, "abc" and "0" both give null, while "42" looks up item 42.
     */
    private IWorkItem getWorkItemById(String id, ItemProfile<IWorkItem> profile) throws TeamRepositoryException {
        try {
            int localId = Integer.parseInt(id);
            if (localId <= 0)
                return null;
            return getWorkItemServer().findWorkItemById(localId, profile, null);
        } catch (PermissionDeniedException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemRestService.PERMISSION_DENIED"), id)); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final String[] EMPTY_STR_ARR = new String[0];
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    @Deprecated
    public IWorkItem postWorkItem(final ParmsPostWorkItem parms) throws TeamRepositoryException {
        IContributorHandle loggedInContributor = getAuthenticatedContributor();

        IWorkItem currentWorkItem = null;
        // A non-null stateId means an existing item is edited from exactly that state, which
        // itemId must also identify. With no stateId, a new work item is created in the given
        // project area.
        if (parms.stateId != null) {
            // Fetch the work item in the given state
            IWorkItemHandle workItemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId),
                    UUID.valueOf(parms.stateId));
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            currentWorkItem = (IWorkItem) itemService.fetchState(workItemHandle, IRepositoryItemService.COMPLETE);
            // The fetched state is read-only, so edits are made on a working copy.
            currentWorkItem = (IWorkItem) currentWorkItem.getWorkingCopy();
        } else {
            // Creating a new work item
            if (parms.projectAreaItemId == null) {
                throw new IllegalArgumentException("New work items must include a project area item id"); //$NON-NLS-1$
            }

            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, parms.projectAreaItemId);

            currentWorkItem = createWorkItem(projectAreaHandle, parms.type);
        }

        if (parms.summary != null) {
            currentWorkItem.setHTMLSummary(XMLString.createFromPlainText(parms.summary));
        }
        if (parms.description != null) {
            currentWorkItem.setHTMLDescription(XMLString.createFromPlainText(parms.description));
        }
        IAttribute foundInAttribute = getWorkItemServer().findAttribute(currentWorkItem.getProjectArea(), IWorkItem.FOUND_IN_PROPERTY, null);

        // Copy parms values into model object
        currentWorkItem.setWorkItemType(parms.type);
        currentWorkItem.setSeverity(Identifier.create(ISeverity.class, parms.severity));
        currentWorkItem.setValue(foundInAttribute, getItemHandle(IDeliverable.ITEM_TYPE, parms.foundIn));
        currentWorkItem.setCategory((ICategoryHandle) getItemHandle(ICategory.ITEM_TYPE, parms.categoryItemId));
        currentWorkItem.setTags(parms.tags);
        currentWorkItem.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parms.ownerItemId));
        currentWorkItem.setPriority(Identifier.create(IPriority.class, parms.priority));
        currentWorkItem.setTarget((IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, parms.intervalItemId));
        currentWorkItem.setDuration(parms.duration);
        // A dueDate of zero or less clears the due date. Any positive value is read as
        // milliseconds since the epoch.
        if (parms.dueDate > 0) {
            currentWorkItem.setDueDate(new Timestamp(parms.dueDate));
        } else {
            currentWorkItem.setDueDate(null);
        }

        IWorkItemReferences references = getWorkItemServer().resolveWorkItemReferences(currentWorkItem, null);
        // Treat missing link lists as empty
        if (parms.blocks == null || parms.blocks.length == 0)
            parms.blocks = EMPTY_STR_ARR;
        if (parms.dependsOn == null || parms.dependsOn.length == 0)
            parms.dependsOn = EMPTY_STR_ARR;
        if (parms.duplicateOf == null || parms.duplicateOf.length == 0)
            parms.duplicateOf = EMPTY_STR_ARR;
        if (parms.related == null || parms.related.length == 0)
            parms.related = EMPTY_STR_ARR;
        if (parms.parent == null || parms.parent.length == 0)
            parms.parent = EMPTY_STR_ARR;
        if (parms.children == null || parms.children.length == 0)
            parms.children = EMPTY_STR_ARR;

        syncReferences(currentWorkItem, references, WorkItemEndPoints.PARENT_WORK_ITEM, parms.parent);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.CHILD_WORK_ITEMS, parms.children);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.BLOCKS_WORK_ITEM, parms.blocks);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.DEPENDS_ON_WORK_ITEM, parms.dependsOn);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM, parms.duplicateOf);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.RELATED_WORK_ITEM, parms.related);

        // Add comment
        if (parms.comment != null && parms.comment.trim().length() > 0) {
            IComments comments = currentWorkItem.getComments();
            IComment comment = comments.createComment(loggedInContributor, XMLString.createFromPlainText(parms.comment));
            comments.append(comment);
        }
        // Add subscriber
        ISubscriptions subscriptions = currentWorkItem.getSubscriptions();
        if (parms.addSubscriber != null && parms.addSubscriber.length > 0) {
            for (int i = 0; i < parms.addSubscriber.length; i++) {

                IContributorHandle contribHandle = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parms.addSubscriber[i]);

                subscriptions.add(contribHandle);
            }
        }
        // Remove subscriber
        if (parms.removeSubscriber != null && parms.removeSubscriber.length > 0) {
            for (int i = 0; i < parms.removeSubscriber.length; i++) {
                IContributorHandle contribHandle = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parms.removeSubscriber[i]);
                subscriptions.remove(contribHandle);
            }
        }

        // Add attachments
        if (parms.addAttachment != null && parms.addAttachment.length > 0) {
            for (int i = 0; i < parms.addAttachment.length; i++) {
                String fileName_uuid = parms.addAttachment[i];
                // Each entry is split at the first backslash and everything after it is used as
                // the attachment item id. With no backslash, indexOf returns -1, so the whole
                // string is taken as the id.
                int s = fileName_uuid.indexOf('\\', 0);
                String uuid = fileName_uuid.substring(s + 1, fileName_uuid.length());
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) getItemHandle(IAttachment.ITEM_TYPE, uuid);
                IAttachment attachment = (IAttachment) getAuditableServer().resolveAuditable(attachmentHandle, IAttachment.SMALL_PROFILE, null);
                // Add the new attachment reference to the set of references of this work item
                IReference reference = WorkItemLinkTypes.createAttachmentReference(attachment);
                references.add(WorkItemEndPoints.ATTACHMENT, reference);
            }
        }
        // Remove attachments
        if (parms.removeAttachment != null && parms.removeAttachment.length > 0) {

            for (int i = 0; i < parms.removeAttachment.length; i++) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) getItemHandle(IAttachment.ITEM_TYPE, parms.removeAttachment[i]);
                IReference removeReference = IReferenceFactory.INSTANCE.createReferenceToItem(attachmentHandle);
                // Only the first matching attachment reference is removed for each id. The match
                // ignores the reference comment.
                Iterator iter = references.getReferences(WorkItemEndPoints.ATTACHMENT).iterator();
                while (iter.hasNext()) {
                    IReference ref = (IReference) iter.next();
                    if (ref.sameDetailsExcludingCommentAs(removeReference)) {
                        references.remove(ref);
                        break;
                    }
                }
            }
        }

        IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(currentWorkItem, null);

        // The action is derived from the current state and the requested state. When it is null,
        // the save happens without a workflow action.
        Identifier<IWorkflowAction> action = getAction(info, currentWorkItem.getState2(), parms.state);
        // A resolution is applied only when one was sent and either no workflow action is taken or
        // the chosen action defines resolutions. Because parms.resolution.length() is called
        // directly, resolution must never be null here.
        if (parms.resolution.length() > 0 && (action == null || actionRequiresResolution(info, action.getStringIdentifier()))) {
            setResolution(currentWorkItem, Identifier.create(IResolution.class, parms.resolution));
        }

        // Identifiers and values are paired by index, so both arrays must have the same length.
        // Attributes that are unknown, absent from this work item, internal, or built in are
        // skipped, except time spent, which is the only built-in attribute written here.
        if (RestUtils.isParameterSet(parms.attributeIdentifiers) && RestUtils.isParameterSet(parms.attributeValues)) {
            if (parms.attributeIdentifiers.length != parms.attributeValues.length)
                throw new IllegalArgumentException("Mismatch in attribute arguments");
            for (int i = 0; i < parms.attributeIdentifiers.length; i++) {
                IAttribute attribute = getWorkItemServer().findAttribute(currentWorkItem.getProjectArea(), parms.attributeIdentifiers[i], null);
                if (attribute != null) {
                    if (!currentWorkItem.hasAttribute(attribute))
                        continue;
                    if (attribute.isBuiltIn() && !WorkItem.TIME_SPENT_PROPERTY.equals(attribute.getIdentifier()))
                        continue;
                    if (attribute.isInternal())
                        continue;
                    String stringValue = parms.attributeValues[i];
                    AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());
                    Object value = Utils.getAttributeValue(getAuditableServer(), attributeType, stringValue);
                    currentWorkItem.setValue(attribute, value);
                }
            }
        }

        if (RestUtils.isParameterSet(parms.updateApproval)) {
            for (String commandString : parms.updateApproval) {
                ApprovalCommand command = ApprovalCommand.create(commandString);
                command.modify(currentWorkItem);
            }
        }

        // saveWorkItem2 raises StaleDataException when the state fetched from stateId is no longer
        // the latest. That case is reported as a TeamRepositoryException asking the client to
        // refresh.
        try {// For checking modification conflict
            getWorkItemServer().saveWorkItem2(currentWorkItem, references, action == null ? null : action.getStringIdentifier());
        } catch (StaleDataException x) {
            throw new TeamRepositoryException("Failed saving work item " + parms.id + //$NON-NLS-1$
                    " because it didn't have the most recent state. Refresh, make additional changes, then save again.", x); //$NON-NLS-1$
        }
        return currentWorkItem;
    }

    /**
     * This replaces the links of one end point type so that they match exactly the given work item
     * UUIDs. It removes links whose targets are not listed and adds links for listed targets that
     * are not yet linked. An empty array removes every work item link of that type.
     */
    private void syncReferences(IWorkItem workItem, IWorkItemReferences references, IEndPointDescriptor referenceType, String[] values)
            throws TeamRepositoryException {
        // A single-valued end point such as the parent accepts at most one value. Two or more
        // values are rejected before any reference is changed.
        if (referenceType.isSingleValued() && values.length > 1) {
            throw new IllegalArgumentException("Tried to assign multiple values to a single-valued end point descriptor");
        }
        // get a local copy of references for the time being, to ensure the reference list is stable when performing remove/add ops (esp in the case of single-valued EPDs)
        List<IReference> l = references.getReferences(referenceType);
        List<IReference> traversalList = new ArrayList<IReference>(l.size());
        traversalList.addAll(l);

        // remove all the old things which should no longer exist
        for (IReference ref : traversalList) {
            Object o = ref.resolve();
            if (!(o instanceof IWorkItemHandle))
                continue;
            IWorkItemHandle wiHandle = (IWorkItemHandle) o;
            boolean isDeleted = true;
            for (int i = 0; i < values.length; i++) {
                // Links are matched by comparing the linked item's UUID string with each requested
                // value as text. A value in any other form never matches, so the link is dropped
                // and then added again.
                if (wiHandle.getItemId().getUuidValue().equals(values[i])) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted)
                references.remove(ref);
        }

        // Add the new things we need to add
        for (int i = 0; i < values.length; i++) {
            boolean isAdded = true;
            for (IReference ref : traversalList) {
                Object o = ref.resolve();
                if (!(o instanceof IWorkItemHandle))
                    continue;
                IWorkItemHandle wiHandle = (IWorkItemHandle) o;
                if (wiHandle.getItemId().getUuidValue().equals(values[i])) {
                    isAdded = false;
                    break;
                }
            }
            if (isAdded) {
                IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, values[i]);
                IWorkItem newWI = (IWorkItem) getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);

                IReference reference = WorkItemLinkTypes.createWorkItemReference(newWI);
                references.add(referenceType, reference);
            }
        }
    }

    /**
     * The identifier "Unresolved" is refused because it means no resolution was chosen. A null
     * work item is refused as well.
     */
    private void setResolution(IWorkItem currentWorkItem, Identifier<IResolution> resolution) {
        if (currentWorkItem == null)
            throw new IllegalArgumentException("currentWorkItem cannot be null");

        if (resolution.getStringIdentifier().equals("Unresolved"))
            // 'Unresolved' means no resolution was sent - we shouldn't be trying to set resolution in this case.
            throw new IllegalStateException(
                    "'Unresolved' was passed as resolution parameter, indicating that resolution was not set. We shouldn't be trying to set resolution in this case.");
        currentWorkItem.setResolution2(resolution);
    }

    /**
     * An action requires a resolution exactly when the workflow lists one or more resolution ids
     * for it.
     */
    private boolean actionRequiresResolution(IWorkflowInfo info, String actionId) {
        if (actionId == null)
            throw new IllegalArgumentException("action cannot be null"); //$NON-NLS-1$
        Identifier<IResolution>[] v = info.getResolutionIds(Identifier.<IWorkflowAction> create(IWorkflowAction.class, actionId));
        if (v.length > 0)
            return true;
        return false;
    }

}
