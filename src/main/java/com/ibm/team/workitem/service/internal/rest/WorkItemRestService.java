package com.ibm.team.workitem.service.internal.rest;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.internal.CopyToProjectOperation;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.WorkItemDiffReport;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MultiOperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReportInfoDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.MultiStaleDataException;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.IWorkItemWrapper;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.ServerCopyToProjectOperation;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import org.eclipse.core.runtime.CoreException;

/**
 * Implements the work item REST services.
 */
public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    private static final String ACTION_VALUES = "actionValues"; //$NON-NLS-1$

    private static final String ACTION_ATTRIBUTE = "action"; //$NON-NLS-1$

    private static final String SIZE_EQUALS = "size="; //$NON-NLS-1$

    private static final String AND_MODIFIELD_EQUALS = "&modified="; //$NON-NLS-1$

    private static List<String> PRESENTATION_KINDS = Arrays.asList("com.ibm.team.workitem.kind.internal.discussion"); //$NON-NLS-1$

    private static List<Identifier<IAttribute>> PRESENTATION_ATTRIBUTES = Arrays.asList(WorkItemAttributes.COMMENTS);

    private static final String[] ATTRIBS_TO_RETURN = { IWorkItem.TYPE_PROPERTY,
        IWorkItem.SEVERITY_PROPERTY,
        IWorkItem.CATEGORY_PROPERTY,
        IWorkItem.OWNER_PROPERTY,
        IWorkItem.PRIORITY_PROPERTY,
        IWorkItem.TARGET_PROPERTY,
        IWorkItem.STATE_PROPERTY,
        IWorkItem.RESOLUTION_PROPERTY,
        IWorkItem.FOUND_IN_PROPERTY,
        IItem.CONTEXT_ID_PROPERTY,
        ACTION_VALUES
    };

    private static class Context {
        List<IProjectLink> projectLinks;
    }

    private static final List<String> VALUE_SET_TYPES = Arrays.asList("tags"); //$NON-NLS-1$

    private static final String PARENTWORKITEM_LINKTYPE = "com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$

    private static final String BLOCKSWORKITEM_LINKTYPE = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$

    private static final String CHILDREN_ENDPOINT_ID = "children"; //$NON-NLS-1$

    private static final String DEPENDSON_ENDPOINT_ID = "dependsOn"; //$NON-NLS-1$

    public WorkItemDTO getWorkItemDTO2(ParmsGetWorkItem2 parms) throws TeamRepositoryException {

        int includeFlags = 0;
        // Each include option sets one bit: 2 attributes, 4 links, 8 approvals, 16 history, 32
        // link history. The first four default to on when the parameter is absent, while link
        // history must be set to true explicitly. With every option absent the value is 2|4|8|16 =
        // 30.
        includeFlags |= RestUtils.isNullOrTrue(parms.includeAttributes) ? 2 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeLinks) ? 4 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeApprovals) ? 8 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeHistory) ? 16 : 0;
        includeFlags |= RestUtils.isTrue(parms.includeLinkHistory) ? 32 : 0;

        IWorkItem workItem = null;
        // The one-element array receives the references resolved while loading a draft; for the
        // non-draft path nothing fills it, so references[0] stays null.
        IWorkItemReferences[] references = new IWorkItemReferences[1];

        IWorkItemServer workItemServer = WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);

        if (RestUtils.isParameterSet(parms.draftId)) {
            workItem = ((WorkItemServer) workItemServer).loadDraftWorkItem(UUID.valueOf(parms.draftId), references);
        }
        else {

            // A new work item is created only when neither the item id nor the numeric id is
            // given; a draft id takes precedence over both.
            boolean newWorkItem = !RestUtils.isParameterSet(parms.itemId) && !RestUtils.isParameterSet(parms.id);

            workItem = getWorkItem(parms.itemId, parms.id, newWorkItem, parms.projectAreaItemId, parms.typeId, parms.categoryItemId, null, null, null);
        }

        if (workItem == null) {
            return null;
        }

        // The type is switched only when a type id is given and it differs from the current type,
        // or when a project area is also given and differs. The change is applied to a working
        // copy, so the loaded item itself is not altered.
        if (typeNeedsUpdate(workItem, parms.typeId, parms.projectAreaItemId)) {
            IProjectAreaHandle newProjectArea = RestUtils.isParameterSet(parms.projectAreaItemId) ? RestUtils.getProjectArea(parms.projectAreaItemId)
                    : workItem.getProjectArea();
            IWorkItemType oldType = workItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
            IWorkItemType newType = workItemServer.findWorkItemType(newProjectArea, parms.typeId, null);
            workItem = (IWorkItem) workItem.getWorkingCopy();
            workItemServer.updateWorkItemType(workItem, newType, oldType, null);
        }

        return getService(IDTOConversionService.class).convertResolvedWorkItemWithReferences(workItem, parms.attributes, includeFlags, references[0],
                RestUtils.isTrue(parms.absoluteURIs));
    }

    /**
     * Returns true only when typeId is set and either the type differs or a project area id is set
     * that does not match the item's project area. An unset project area id never triggers a
     * change by itself.
     */
    private boolean typeNeedsUpdate(IWorkItem workItem, String typeId, String projectAreaItemId) {

        boolean value = false;
        if (RestUtils.isParameterSet(typeId)
                && (!workItem.getWorkItemType().equals(typeId) || (RestUtils.isParameterSet(projectAreaItemId) && !workItem.getProjectArea().getItemId().getUuidValue()
                        .equals(projectAreaItemId)))) {
            value = true;
        }
        return value;
    }

    public WorkItemDTO[] getWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException {

        // Attributes (2) are always included here; links (4) and approvals (8) default to on when
        // their parameters are absent.
        int includeFlags = 2;
        includeFlags |= (RestUtils.isNullOrTrue(parameters.includeLinks) ? 4 : 0);
        includeFlags |= (RestUtils.isNullOrTrue(parameters.includeApprovals) ? 8 : 0);

        IWorkItemHandle[] stateHandles = getStateHandles(parameters.s);

        return ((IDTOConversionService) getService(IDTOConversionService.class)).convertWorkItems(stateHandles, parameters.a, includeFlags, false);

    }

    public WorkItemDTO[] postGetWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException {
        return getWorkItems(parameters);
    }

    /**
     * Convert an array of state ids to an array of state handles.
     */
    private IWorkItemHandle[] getStateHandles(String[] s) {
        // One handle per state id, in the requested order; a null id array fails here.
        IWorkItemHandle[] handles = new IWorkItemHandle[s.length];
        for (int i = 0; i < s.length; i++) {
            handles[i] = (IWorkItemHandle) RestUtils.createStateHandle(IWorkItem.ITEM_TYPE, s[i]);
        }
        return handles;
    }

    /**
     * Return a set of work items in the order they were requested.
     */
    public WorkItemDTO[] postGetWorkItemBreakdownStructure(ParmsGetWorkItems parameters) throws TeamRepositoryException {

        // Attributes (2) and links (4) are always included, since link traversal needs the link
        // data.
        int includeFlags = 2;
        includeFlags |= 4;

        // A work item context to avoid infinite recursion loops given there can be circular references in the links
        Stack<String> workItemStack = new Stack<String>();

        // The result keeps the request order, one top-level entry per requested state id.
        WorkItemDTO[] workItems = new WorkItemDTO[parameters.s.length];

        for (int i = 0; i < workItems.length; i++) {
            workItems[i] = fetchLinkedWorkItems(parameters.s[i], parameters.a, includeFlags, workItemStack);
        }
        return workItems;
    }

    /**
     * Recursively converts a work item and attaches converted targets for child and depends-on
     * links. The stack holds only the ids on the current path, so an item reached by two separate
     * paths is converted twice. An item that links back to an ancestor is left without a target.
     */
    private WorkItemDTO fetchLinkedWorkItems(String itemId, String[] attributes, int includeFlags, Stack<String> workItemStack) throws TeamRepositoryException {
        IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createStateHandle(IWorkItem.ITEM_TYPE, itemId);
        WorkItemDTO workitem = ((IDTOConversionService) getService(IDTOConversionService.class)).convertWorkItem(workItemHandle, attributes, includeFlags, false);

        /* Track the workitem */
        workItemStack.push(itemId);

        for (Iterator<?> linkTypeIter = workitem.getLinkTypes().iterator(); linkTypeIter.hasNext();) {
            LinkTypeDTO linkType = (LinkTypeDTO) linkTypeIter.next();
            if (acceptedLinkType(linkType)) {
                for (Iterator<?> linkIter = linkType.getLinkDTOs().iterator(); linkIter.hasNext();) {
                    LinkDTO link = (LinkDTO) linkIter.next();

                    String linkedItemId = link.getItemId();
                    // Avoid infinite recursion loop
                    if (!workItemStack.contains(linkedItemId)) {
                        WorkItemDTO fetchedWorkItem = fetchLinkedWorkItems(linkedItemId, attributes, includeFlags, workItemStack);
                        link.setTarget(fetchedWorkItem);
                    }

                }
            }
        }
        /* Remove the workitem */
        workItemStack.pop();
        return workitem;
    }

    /**
     * Verify this is a link type we want to follow. We will follow the hierarchical Parent/Child links,
     * and also the blocks/dependsOn links.
     */
    private boolean acceptedLinkType(LinkTypeDTO linkType) {

        // Link type and endpoint ids are compared ignoring case. Only the children side of parent
        // links and the dependsOn side of blocks links are followed.
        if ((linkType.getId().equalsIgnoreCase(PARENTWORKITEM_LINKTYPE) && linkType.getEndpointId().equalsIgnoreCase(CHILDREN_ENDPOINT_ID))
                || (linkType.getId().equalsIgnoreCase(BLOCKSWORKITEM_LINKTYPE) && linkType.getEndpointId().equalsIgnoreCase(DEPENDSON_ENDPOINT_ID))) {
            return true;
        }

        return false;
    }

    public OperationReportDTO postMoveWorkItem(ParmsPostWorkItem2 parameters) {

        // A target project area is required for a move or copy.
        RestUtils.checkParameter(parameters.projectAreaItemId);

        OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
        try {

            // Pending changes from the parameters are applied first, without saving, so that the
            // copy starts from the edited state.
            WorkItemWrapper wrapper = updateWorkItem(parameters, false);

            IProjectAreaHandle targetProject = RestUtils.getProjectArea(parameters.projectAreaItemId);

            boolean isMove = RestUtils.isTrue(parameters.move);
            boolean toCopyAttachments = RestUtils.isTrue(parameters.copyAttachments);

            IContentService contentService = getService(IContentService.class);
            ServerCopyToProjectOperation operation = new ServerCopyToProjectOperation(targetProject, isMove, false, toCopyAttachments);

            WorkItemWrapper moved = operation.run(wrapper, getWorkItemServer(), getLinkServiceLibrary(), contentService);

            for (CopyToProjectOperation.CopyProblem problem : operation.getCopyProblems()) {
                ReportInfoDTO dto = createReportInfo(problem);
                operationReportDTO.getInfos().add(dto);

            }

            // 14 = 2|4|8: attributes, links and approvals, with no history.
            int flags = 14;

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            WorkItemDTO movedDTO = conversionService.convertResolvedWorkItemWithReferences(moved.getWorkItem(), new String[0], flags, moved.getReferences(),
                    RestUtils.isTrue(parameters.absoluteURIs));

            if (isMove) {
                // When moved, the state id refers to the new work item, so set it to be same as the old work item
                UUID predecessorStateId = ((WorkItem) wrapper.getWorkItem()).getWorkingCopyPredecessor();
                // A work item without a predecessor state keeps the state id of the moved copy.
                if (predecessorStateId != null) {
                    movedDTO.setStateId(predecessorStateId.getUuidValue());
                }
            }

            operationReportDTO.setOperationName(operation.getName());
            operationReportDTO.setWorkItem(movedDTO);
            // The severity is 2 when any copy problem was reported and 0 otherwise; each problem
            // also appears as its own info entry at severity 2.
            operationReportDTO.setSeverity(operation.getCopyProblems().isEmpty() ? 0 : 2);
            return operationReportDTO;

        }
        catch (TeamRepositoryException e) {
            updateOperationReport(operationReportDTO, Messages.getString("WorkItemRestService.MOVE_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
        return operationReportDTO;
    }

    /*
     * Creates a ReportInfoDTO that describes a single copy problem
     */
    private ReportInfoDTO createReportInfo(CopyToProjectOperation.CopyProblem problem) {
        ReportInfoDTO dto = RestFactory.eINSTANCE.createReportInfoDTO();
        dto.setSeverity(2);
        dto.setSummary(problem.getSummary());
        return dto;
    }

    public OperationReportDTO postWorkItem2(ParmsPostWorkItem2 parameters) {
        OperationReportDTO operationReportDTO = createEmptyOperationReport();
        // This stays -1 until the wrapper is built, so a conflict before that point reports an
        // empty id in the message.
        int id = -1;

        try {
            WorkItemWrapper wrapper = updateWorkItem(parameters, true);
            id = wrapper.getWorkItem().getId();

            // The base references are resolved before the save so that changes to links can be
            // detected by comparing them with the references afterwards.
            IWorkItemReferences baseWorkItemReferences = null;
            if (wrapper.getBaseWorkItem() != null) {
                baseWorkItemReferences = getWorkItemServer().resolveWorkItemReferences(wrapper.getBaseWorkItem(), null);
            }

            // Modified properties are computed both before and after the save, because the save
            // itself can change attributes. The two sets are merged.
            Set<String> modifiedProperties = calculateModifiedProperties(wrapper);

            getWorkItemServer().saveWorkItems(Collections.<IWorkItemWrapper> singletonList(wrapper));

            // include the properties that were modified by the save itself
            modifiedProperties.addAll(calculateModifiedProperties(wrapper));

            IWorkItemReferences newWorkItemReferences = getWorkItemServer().resolveWorkItemReferences(wrapper.getWorkItem(), null);

            // Only attributes (2) are returned by default. Approvals (8) are added when approval
            // properties changed, and links (4) when references were sent or the links differ.
            int flags = 2;

            if (modifiedProperties.contains(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY) || modifiedProperties.contains(IWorkItem.APPROVALS_PROPERTY)) {
                flags |= 8;
            }

            if (wrapper.getReferences() != null || WorkItemDiffReport.linksUpdated(baseWorkItemReferences, newWorkItemReferences)) {
                flags |= 4;
            }

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(wrapper.getWorkItem(), modifiedProperties.toArray(new String[modifiedProperties.size()]),
                    flags, RestUtils.isTrue(parameters.absoluteURIs));

            operationReportDTO.setSeverity(0);
            operationReportDTO.setWorkItem(workItemDTO);

        }
        catch (StaleDataException e) {

            // The id is bound as an empty string when it is unknown.
            String message = NLS.bind(Messages.getClientString("WorkItemRestService.PATTERN_SAVE_FAILED"),//$NON-NLS-1$
                    id > -1 ? id : "", new Object[0]); //$NON-NLS-1$
            updateOperationReport(operationReportDTO, Messages.getClientString("WorkItemRestService.SAVE_CONFLICT"), message);//$NON-NLS-1$

        }

        catch (TeamOperationCanceledException x) {
            updateOperationReport(operationReportDTO, x);
        }
        catch (TeamRepositoryException x) {
            int causeStatusCode = 0;
            // A status code is passed on only when the cause is a CoreException; otherwise it
            // stays 0.
            if (x.getCause() instanceof CoreException) {
                causeStatusCode = ((CoreException) x.getCause()).getStatus().getCode();
            }
            updateOperationReport(
                    operationReportDTO,
                    Messages.getClientString("WorkItemRestService.SAVE_FAILED"), //$NON-NLS-1$
                    x.getLocalizedMessage(), causeStatusCode);
        }

        // Runs on both the success and the failure paths.
        updateOperationReportSeverity(operationReportDTO);

        return operationReportDTO;
    }

    public MultiOperationReportDTO postWorkItemN(ParmsPostWorkItemN parms) {
        MultiOperationReportDTO result = RestFactory.eINSTANCE.createMultiOperationReportDTO();
        // An empty request returns an empty report with its default severity, and no save is
        // attempted.
        if (parms.postWorkItemParams.length == 0) {
            return result;
        }

        try {

            List<IWorkItemWrapper> toSave = new ArrayList<IWorkItemWrapper>();
            List<ParmsPostWorkItem2> allParams = new ArrayList<ParmsPostWorkItem2>();
            // Each entry is a JSON object whose keys match the public field names of
            // ParmsPostWorkItem2. Keys with no matching field are ignored, and fields with a null
            // value are left unset.
            for (String serializedPostWorkItemParams : parms.postWorkItemParams) {
                JSONObject parsed;
                try {
                    parsed = JSONObject.parse(new StringReader(serializedPostWorkItemParams));
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }

                // Build a ParamsPostWorkItem2 that should match what has been parsed from the JSON
                ParmsPostWorkItem2 params = new ParmsPostWorkItem2();
                for (Field field: ParmsPostWorkItem2.class.getFields()) {
                    try {
                        Object value = parsed.get(field.getName());
                        if (value != null) {
                            // JSON arrays are supported only for String[] fields. Elements are
                            // converted with String.valueOf, and null elements stay null; for
                            // example, [1, null] becomes {"1", null}. Any other array type fails
                            // the whole request.
                            if (field.getType().isArray() && (value instanceof JSONArray)) {
                                if (!String.class.equals(field.getType().getComponentType())) {
                                    throw new TeamRepositoryException("Unsupported field type");
                                }
                                JSONArray jsonArray = (JSONArray) value;
                                int size = jsonArray.size();
                                String[] array = new String[size];
                                for (int valueIndex = 0; valueIndex < size; valueIndex++) {
                                    Object currentValue = jsonArray.get(valueIndex);
                                    array[valueIndex] = currentValue == null ? null : String.valueOf((Object) jsonArray.get(valueIndex));
                                }
                                value = array;
                            }
                            // A value whose type does not match the field makes set throw, and
                            // that error is wrapped as a TeamRepositoryException.
                            field.set(params, value);
                        }
                    } catch (Exception e) {
                        throw new TeamRepositoryException(e);
                    }
                }

                allParams.add(params);
                // All items are prepared first and then saved in a single call, so one failing
                // item fails the batch. The params list stays index-aligned with toSave.
                toSave.add(updateWorkItem(params, true));
            }

            IWorkItemServer workItemServer = getWorkItemServer();
            workItemServer.saveWorkItems(toSave);

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            for (int i = 0; i < toSave.size(); i++) {
                IWorkItemWrapper wrapper = toSave.get(i);

                boolean isAbsoluteUri = RestUtils.isTrue(allParams.get(i).absoluteURIs);
                Set<String> modifiedProperties = calculateModifiedProperties(wrapper);
                // Unlike the single-item path, every DTO is built with the fixed flag value
                // 16777167 and not from what the save changed.
                WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(wrapper.getWorkItem(), modifiedProperties.toArray(new String[modifiedProperties.size()]), 16777167, isAbsoluteUri);
                result.getWorkItems().add(workItemDTO);
            }
            result.setSeverity(0);
            return result;
        } catch (StaleDataException x) {
            Throwable cause = x.getCause();
            // Only a MultiStaleDataException cause identifies the conflicting items; otherwise the
            // list of problem items stays empty.
            if (cause instanceof MultiStaleDataException) {
                IReconcileReport[] reports = ((MultiStaleDataException) cause).getReconcileReports();
                for (IReconcileReport report : reports) {
                    IAuditable base = report.getBase();
                    if (base instanceof IWorkItem) {
                        result.getProblemWorkItems().add(base.getItemId().getUuidValue());
                    }
                }
            }
            result.setProblemCode("StaleDataException"); //$NON-NLS-1$
            updateOperationReport(result, Messages.getClientString("WorkItemRestService.SAVE_CONFLICT"), Messages.getString("WorkItemRestService.STALE_MULTISAVE"), 0); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (TeamOperationCanceledException x) {
            IOperationReport operationReport = x.getReport();
            result.setOperationName(operationReport.getName());
            result.setMessage(x.getLocalizedMessage());
            result.setSeverity(operationReport.getSeverity());
            AdvisableOperation operation = operationReport.getOperation();
            Object operationData = operation.getOperationData();
            // This assumes the failed operation's data is a SaveParameter; its new state
            // identifies the item that was rejected.
            IAuditable auditable = ((SaveParameter) operationData).getNewState();
            result.getProblemWorkItems().add(auditable.getItemId().getUuidValue());
            result.setProblemCode("PreconditionFailure"); //$NON-NLS-1$
            for (IReportInfo reportInfo : operationReport.getInfos()) {
                result.getInfos().add(createReportInfoDTO(reportInfo));

                // A permission-denied info overrides the default PreconditionFailure code. When
                // there are several infos, any one that matches sets it.
                if (reportInfo.getIdentifier().equals("com.ibm.team.process.internal.permissionDenied")) { //$NON-NLS-1$
                    result.setProblemCode("PermissionDenied"); //$NON-NLS-1$
                }
            }
            return result;
        } catch (TeamRepositoryException x) {
            int causeStatusCode = 0;
            if (x.getCause() instanceof CoreException) {
                causeStatusCode = ((CoreException) x.getCause()).getStatus().getCode();
            }
            updateOperationReport(result, Messages.getClientString("WorkItemRestService.SAVE_CONFLICT"), x.getLocalizedMessage(), causeStatusCode); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Calculate the attributes that have changed between the base work item and the work item. If there is no base work item then return an empty set.
     *
     * @return set of attribute id's that have changed and the dependent id's for derived attributes
     */
    public Set<String> calculateModifiedProperties(IWorkItemWrapper wrapper) throws TeamRepositoryException {

        Set<String> properties = new HashSet<String>();
        IWorkItemServer workItemServer = getWorkItemServer();
        // Without a base work item the result stays empty, and even the id property is left out.
        if (wrapper.getBaseWorkItem() != null) {
            WorkItemDiffReport diffReport = new WorkItemDiffReport(wrapper.getBaseWorkItem(), wrapper.getWorkItem(), workItemServer);

            Set<String> affectedAttribute = diffReport.getAffectedAttributes();

            for (String attributeId : affectedAttribute) {
                // Attribute ids that are not found in the work item's project area are skipped.
                IAttribute attribute = workItemServer.findAttribute(wrapper.getWorkItem().getProjectArea(), attributeId, null);
                if (attribute != null) {
                    properties.add(attribute.getIdentifier());
                }
            }
            properties.addAll(diffReport.getAffectedSyntheticAttributes());
            properties.add(IWorkItem.ID_PROPERTY); // mandatory field in DTO
        }
        return properties;

    }
}
