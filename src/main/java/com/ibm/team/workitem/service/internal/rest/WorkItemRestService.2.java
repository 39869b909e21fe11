package com.ibm.team.workitem.service.internal.rest;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.CopyToProjectOperation;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.web.rest.dto.MultiOperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReportInfoDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.IWorkItemWrapper;
import com.ibm.team.workitem.service.internal.ServerCopyToProjectOperation;
import com.ibm.team.workitem.service.internal.ServerSplitWorkItemOperation;
import com.ibm.team.workitem.service.internal.WorkItemWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;

public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

	@Override
	public String getUsesTimeRemaining(ParmsGetUsesTimeRemaining parameters) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(parameters.projectAreaItemId);
		ProcessConfigurationManager processConfiguration = (ProcessConfigurationManager) getWorkItemServer().getWorkItemConfiguration();
		// The answer is sent as the text "true" or "false", not as a JSON boolean.
		if (processConfiguration.usesTimeRemaining(projectAreaHandle, null)) {
			return "true"; //$NON-NLS-1$
		} else {
			return "false"; //$NON-NLS-1$
		}
	}

	@Override
	public OperationReportDTO postSplitWorkItem(ParmsPostSplitWorkItem parameters) {
		// The report is created before any step that can fail, so every failure returns a report
		// instead of throwing.
		OperationReportDTO operationReportDTO = createEmptyOperationReport();
		Assert.isNotNull(parameters.stateId);
		Assert.isNotNull(parameters.itemId);
		try {
			IWorkItem workItemOriginal = fetchWorkItemState(parameters.itemId, parameters.stateId);
			IWorkItem workingCopyOriginal = (IWorkItem) workItemOriginal.getWorkingCopy();

			// Splitting needs recorded time spent; zero or negative time spent fails the split
			// before any change is made.
			if (((WorkItem) workingCopyOriginal).getTimeSpent() <= 0) {
				throw new TeamRepositoryException(Messages.getString("WorkItemRestService.CHECK_TIMESPENT")); //$NON-NLS-1$
			}
			IContributorHandle newOwner = null;
			// An empty owner id leaves the new owner null. The id must not be null, as equals is
			// called on it.
			if (!parameters.newOwnerId.equals("")) { //$NON-NLS-1$
				newOwner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parameters.newOwnerId);
			}

			ServerSplitWorkItemOperation operation = new ServerSplitWorkItemOperation();
			workingCopyOriginal = operation.run(workingCopyOriginal, newOwner, getWorkItemServer());

			for (CopyToProjectOperation.CopyProblem problem : operation.getCopyProblems()) {
				ReportInfoDTO dto = createReportInfo(problem);
				operationReportDTO.getInfos().add(dto);
			}

			IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
			WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(workingCopyOriginal,
					new String[] { IWorkItem.ID_PROPERTY }, 2, RestUtils.isTrue(parameters.absoluteURIs));
			// Any copy problem lowers the result to a warning, yet the work item is still
			// returned.
			operationReportDTO.setSeverity(operation.getCopyProblems().isEmpty() ? IStatus.OK : IStatus.WARNING);
			operationReportDTO.setWorkItem(workItemDTO);
		} catch (TeamRepositoryException e) {
			// A failure leaves the report with a single error info; no work item is set on it.
			updateOperationReport(operationReportDTO, Messages.getString("WorkItemRestService.SPLIT_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
		}
		return operationReportDTO;
	}

	/**
	 * Builds an unsaved working copy: fetched from the given state, or created when no state id is
	 * passed, and then links, attributes, approvals and the workflow action are applied in that
	 * order. The caller does the save.
	 */
	private WorkItemWrapper updateWorkItem(ParmsPostWorkItem2 parameters, boolean handleMove) throws TeamRepositoryException {
		// Identifiers and values are paired by index, so both arrays must have the same length
		// whenever identifiers are given.
		Assert.isLegal(parameters.attributeIdentifiers == null || parameters.attributeIdentifiers.length == parameters.attributeValues.length);
		IWorkItem baseWorkItem = null;
		IWorkItem workingCopy = null;
		IWorkItemReferences references = null;
		boolean isNewWorkItem = !RestUtils.isParameterSet(parameters.stateId);
		if (!isNewWorkItem) {
			baseWorkItem = fetchWorkItemState(parameters.itemId, parameters.stateId);
			workingCopy = (IWorkItem) baseWorkItem.getWorkingCopy();

			if (handleMove) {
				if (RestUtils.isParameterSet(parameters.projectAreaItemId)) {
					IProjectAreaHandle targetProject = RestUtils.getProjectArea(parameters.projectAreaItemId);
					// A move runs only when the target project differs from the work item's
					// current project; the moved wrapper's references replace the ones that would
					// otherwise be resolved below.
					if (!targetProject.sameItemId(workingCopy.getProjectArea())) {
						ServerCopyToProjectOperation operation = new ServerCopyToProjectOperation(targetProject, true, true, false);
						WorkItemWrapper moved = operation.run(new WorkItemWrapper(workingCopy, null, null), getWorkItemServer(),
								getLinkServiceLibrary(), (IContentService) getService(IContentService.class));
						workingCopy = moved.getWorkItem();
						references = moved.getReferences();
					} // else, the base work item and the workingCopy are in the same project and no move is necessary
				}
			}
		} else {
			String projectAreaItemId = RestUtils.findValue(IWorkItem.PROJECT_AREA_PROPERTY, parameters.attributeIdentifiers,
					parameters.attributeValues);
			// A project area given among the attribute values takes precedence over the project
			// area parameter.
			IProjectAreaHandle projectArea = RestUtils.getProjectArea(projectAreaItemId == null ? parameters.projectAreaItemId
					: projectAreaItemId);
			String typeIdentifier = RestUtils.findValue(IWorkItem.TYPE_PROPERTY, parameters.attributeIdentifiers, parameters.attributeValues);
			// A new work item cannot be created without a type, so a missing type attribute stops
			// the update here.
			RestUtils.checkParameter(typeIdentifier);

			workingCopy = createWorkItem(projectArea, typeIdentifier);
			// A client-chosen item id is kept only when no item with that id exists yet; otherwise
			// the generated id of the new work item stays.
			if (RestUtils.isParameterSet(parameters.itemId)) {
				IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, parameters.itemId, null);
				if (!getItemService().itemExists(handle)) {
					((WorkItemImpl) workingCopy).setItemId(UUID.valueOf(parameters.itemId));
				}
			}
		}

		// Work with links
		Set<IAuditable> dependentItems = new ItemHandleAwareHashSet();
		if (parameters.updateLinks != null && parameters.updateLinks.length > 0) {
			IAuditableCommon auditableCommon = getAuditableServer();
			IReferenceFactory factory = getLinkServiceLibrary().referenceFactory();
			// References are resolved at most once, and not at all when a move already supplied
			// them, so link commands and the copy check below work on the same reference set.
			if (references == null) {
				references = getWorkItemServer().resolveWorkItemReferences(workingCopy, null);
			}
			for (String commandString : parameters.updateLinks) {
				JSONObject commandObject;
				try {
					commandObject = JSONObject.parse(new StringReader(commandString));
				} catch (IOException e) {
					throw new TeamRepositoryException("Illegal JSON link command", e); //$NON-NLS-1$
				}
				LinkCommand.LinkCommandParams params = new LinkCommand.LinkCommandParams()
						.command(LinkCommand.Command.valueOf(RestUtils.getString(commandObject, "cmd"))) //$NON-NLS-1$
						.linkTypeId(RestUtils.getString(commandObject, "type")) //$NON-NLS-1$
						.isSource("source".equals(RestUtils.getString(commandObject, "end"))) //$NON-NLS-1$ //$NON-NLS-2$
						.comment(RestUtils.getString(commandObject, "comment")) //$NON-NLS-1$
						.item((JSONObject) commandObject.get("item")) //$NON-NLS-1$
						.itemId(RestUtils.getString(commandObject, "itemId")) //$NON-NLS-1$
						.uri(RestUtils.getString(commandObject, "uri")); //$NON-NLS-1$
				LinkCommand command = LinkCommand.create(params, references, auditableCommon, factory, dependentItems,
						workingCopy.getProjectArea());
				if (command != null) {
					command.modify(workingCopy, references);
				}
			}
		}

		// When a work item is saved the first time and was copied, add a comment referencing the source work item.
		if (isNewWorkItem && references != null && references.hasReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM)) {
			IItemReference ref = (IItemReference) references.getReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM).get(0);
			IWorkItem sourceWorkItem = (IWorkItem) getAuditableServer().resolveAuditable((IWorkItemHandle) ref.getReferencedItem(),
					IWorkItem.LARGE_PROFILE, null);
			IComment[] sourceContents = sourceWorkItem.getComments().getContents();
			IComments targetComments = workingCopy.getComments();
			// Source comments are carried over only when the copy lands in a different project,
			// and each keeps its original creator and creation date.
			boolean isProjectCopyWorkItem = !sourceWorkItem.getProjectArea().sameItemId(workingCopy.getProjectArea());
			if (isProjectCopyWorkItem) {
				for (IComment content : sourceContents) {
					IComment comment = targetComments.createComment(content.getCreator(), content.getHTMLContent());
					((Comment) comment).setCreationDate(content.getCreationDate());
					targetComments.append(comment);
				}
			}
			String copiedCommentContent = NLS.bind(Messages.getClientString("WorkItemRestService.COMMENT_COPIED_FROM_WORK_ITEM"), //$NON-NLS-1$
					Integer.toString(sourceWorkItem.getId()));
			// The note naming the source work item is always appended last, after any carried-over
			// comments, and is written as the authenticated contributor.
			IComment comment = targetComments.createComment(getAuthenticatedContributor(), XMLString.createFromPlainText(copiedCommentContent));
			targetComments.append(comment);
		}

		// HTML sanitizing is off unless the flag is explicitly true; a null flag counts as false.
		boolean sanitize = parameters.sanitizeHTML != null && parameters.sanitizeHTML.booleanValue();
		if (parameters.attributeIdentifiers != null) {
			IWorkItemCommon workItemCommon = getWorkItemServer();
			for (int i = 0; i < parameters.attributeIdentifiers.length; i++) {
				IAttribute attribute = workItemCommon.findAttribute(workingCopy.getProjectArea(), parameters.attributeIdentifiers[i],
						null);
				AttributeCommand command = AttributeCommand.create(attribute, workItemCommon,
						(Locale) getClientLocales().nextElement(), sanitize, !parameters.doNotAutoAdd);
				if (command != null) {
					command.modify(workingCopy, parameters.attributeValues[i]);
				}
			}
		}

		// Modify approvals
		if (parameters.updateApprovals != null) {
			for (String commandString : parameters.updateApprovals) {
				ApprovalCommand command = ApprovalCommand.create(commandString);
				if (command != null) {
					command.modify(workingCopy);
				}
			}
		}

		Identifier<IWorkflowAction> action = null;
		IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workingCopy, null);
		if (parameters.action != null) {
			// Need to validate
			action = validateAction(info, workingCopy.getState2(), parameters.action);
			if (action != null) {
				// The resolution is checked against the chosen action before saving, so a
				// resolution left over from the previous state does not travel with the
				// transition.
				workingCopy.setResolution2(validateResolution(info, action, workingCopy));
			}
		}

		Set<String> additionalSaveParameters = null;
		if (parameters.additionalSaveParameters != null) {
			// The save parameters are copied into a set, so duplicates collapse; without any, an
			// empty set is passed instead of null.
			additionalSaveParameters = new HashSet<String>(Arrays.asList(parameters.additionalSaveParameters));
		} else {
			additionalSaveParameters = Collections.<String> emptySet();
		}
		WorkItemWrapper result = new WorkItemWrapper(workingCopy, references, action == null ? null : action.getStringIdentifier(),
				additionalSaveParameters, dependentItems);
		result.setBaseWorkItem(baseWorkItem);
		return result;
	}

	@Override
	public OperationReportDTO[] postBulkChangeWorkItems(ParmsBulkUpdate parameters) throws IOException {
		Assert.isLegal(parameters.attributeIdentifiers == null || parameters.attributeIdentifiers.length == parameters.attributeValues.length);
		List<IWorkItemHandle> handles = RestUtils.createHandles(IWorkItem.ITEM_TYPE, parameters.itemIds);
		List<IWorkItemWrapper> wrappers = new ArrayList<IWorkItemWrapper>();
		IWorkItemServer workItemServer = getWorkItemServer();
		AttributeCommand.AttributeCommands commands = new AttributeCommand.AttributeCommands(workItemServer,
				(Locale) getClientLocales().nextElement(), false, false);
		try {
			List<IWorkItem> workItems = getAuditableServer().resolveAuditables(handles, IWorkItem.FULL_PROFILE, null);
			for (IWorkItem workItem : workItems) {
				// Handles that resolve to null are skipped, so the result can hold fewer reports
				// than the ids passed in.
				if (workItem != null) {
					IWorkItem workingCopy = (IWorkItem) workItem.getWorkingCopy();
					Identifier<IWorkflowAction> actionId = null;
					for (int i = 0; i < parameters.attributeIdentifiers.length; i++) {
						String attributeId = parameters.attributeIdentifiers[i];
						String stringValue = parameters.attributeValues[i];
						// The pseudo attribute "action" selects a workflow transition instead of
						// setting an attribute; it is checked against the state of each work item
						// on its own.
						if ("action".equals(attributeId)) { //$NON-NLS-1$
							IWorkflowInfo info = workItemServer.findWorkflowInfo(workingCopy, null);
							actionId = validateAction(info, workingCopy.getState2(), stringValue);
						} else {
							// Attribute commands are looked up per project area, since items in
							// one bulk change may come from different projects.
							AttributeCommand command = commands.getAttributeCommand(workItem.getProjectArea(), attributeId.toString());
							if (command != null) {
								command.modify(workingCopy, stringValue);
							}
						}
					}
					wrappers.add(new WorkItemWrapper(workingCopy, null, actionId == null ? null : actionId.getStringIdentifier()));
				}
			}
		} catch (TeamRepositoryException e) {
			OperationReportDTO operationReportDTO = updateOperationReport(createEmptyOperationReport(),
					Messages.getClientString("WorkItemRestService.SAVE_PREPARATION_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
			return new OperationReportDTO[] { operationReportDTO };
		}
		try {
			workItemServer.saveWorkItems(wrappers);
			List<OperationReportDTO> operationReports = new ArrayList<OperationReportDTO>();
			DTOConverter converter = ((IDTOConversionService) getService(IDTOConversionService.class))
					.createConverter(RestUtils.isTrue(parameters.absoluteURIs));
			for (IWorkItemWrapper wrapper : wrappers) {
				WorkItemDTO workItemDTO = converter.convertWorkItemWithReferences(wrapper.getWorkItem(), parameters.attributeIdentifiers,
						2, null);
				OperationReportDTO operationReportDTO = createEmptyOperationReport();
				operationReportDTO.setSeverity(IStatus.OK);
				operationReportDTO.setWorkItem(workItemDTO);
				operationReports.add(operationReportDTO);
			}
			return operationReports.toArray(new OperationReportDTO[operationReports.size()]);
		} catch (TeamOperationCanceledException x) {
			OperationReportDTO operationReportDTO = updateOperationReport(createEmptyOperationReport(), x);
			return new OperationReportDTO[] { operationReportDTO };
		} catch (TeamRepositoryException e) {
			OperationReportDTO operationReportDTO = updateOperationReport(createEmptyOperationReport(),
					Messages.getClientString("WorkItemRestService.SAVE_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
			return new OperationReportDTO[] { operationReportDTO };
		}
	}

	private OperationReportDTO createEmptyOperationReport() {
		OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
		operationReportDTO.setOperationName(WorkItemCommon.getSaveWorkItemName());
		return operationReportDTO;
	}

	private OperationReportDTO updateOperationReport(OperationReportDTO operationReportDTO, TeamOperationCanceledException x) {
		IOperationReport operationReport = x.getReport();
		operationReportDTO.setOperationName(operationReport.getName());
		operationReportDTO.setMessage(x.getLocalizedMessage());
		operationReportDTO.setSeverity(operationReport.getSeverity());
		for (IReportInfo reportInfo : operationReport.getInfos()) {
			operationReportDTO.getInfos().add(createReportInfoDTO(reportInfo));
		}
		// Nested reports are consulted only when the top-level report has no infos of its own, and
		// only those with a non-zero severity contribute, so a cancellation that carries its
		// detail one level down still reaches the client.
		if (operationReportDTO.getInfos().isEmpty()) {
			// no infos at the top level: collect the infos of nested reports with a non-OK severity
			for (IProcessReport report : operationReport.getNestedReports()) {
				if (report.getSeverity() != 0) {
					for (IReportInfo reportInfo : report.getInfos()) {
						operationReportDTO.getInfos().add(createReportInfoDTO(reportInfo));
					}
				}
			}
			return operationReportDTO;
		}
		return operationReportDTO;
	}

	public ReportInfoDTO createReportInfoDTO(IReportInfo reportInfo) {
		ReportInfoDTO dto = RestFactory.eINSTANCE.createReportInfoDTO();
		dto.setSeverity(reportInfo.getSeverity());
		dto.setSummary(reportInfo.getSummary());
		dto.setDescription(reportInfo.getDescription());
		// Advisor infos get a fixed cause status code so clients can tell them apart from other
		// report infos.
		if (reportInfo instanceof IAdvisorInfo) {
			dto.setCauseStatusCode(70008);
		}
		return dto;
	}

	/**
	 * Marks both the info and the whole report as errors, and uses the summary as the report
	 * message.
	 */
	private OperationReportDTO updateOperationReport(OperationReportDTO operationReportDTO, String summary, String description,
			int causeStatusCode) {
		ReportInfoDTO reportInfoDTO = RestFactory.eINSTANCE.createReportInfoDTO();
		reportInfoDTO.setSeverity(IStatus.ERROR);
		reportInfoDTO.setSummary(summary);
		reportInfoDTO.setDescription(description);
		reportInfoDTO.setCauseStatusCode(causeStatusCode);
		operationReportDTO.setSeverity(IStatus.ERROR);
		operationReportDTO.setMessage(summary);
		operationReportDTO.getInfos().add(reportInfoDTO);
		return operationReportDTO;
	}

	private MultiOperationReportDTO updateOperationReport(MultiOperationReportDTO operationReportDTO, String summary, String description,
			int causeStatusCode) {
		ReportInfoDTO reportInfoDTO = RestFactory.eINSTANCE.createReportInfoDTO();
		reportInfoDTO.setSeverity(IStatus.ERROR);
		reportInfoDTO.setSummary(summary);
		reportInfoDTO.setDescription(description);
		reportInfoDTO.setCauseStatusCode(causeStatusCode);
		operationReportDTO.setSeverity(IStatus.ERROR);
		operationReportDTO.setMessage(summary);
		operationReportDTO.getInfos().add(reportInfoDTO);
		return operationReportDTO;
	}

	private OperationReportDTO updateOperationReport(OperationReportDTO operationReportDTO, String summary, String description) {
		// A cause status code of zero is passed when no specific cause applies.
		return updateOperationReport(operationReportDTO, summary, description, 0);
	}

	/**
	 * Raises the report severity to the highest severity among its infos; a report without infos
	 * keeps its current severity.
	 */
	private void updateOperationReportSeverity(OperationReportDTO operationReportDTO) {
		if (operationReportDTO.getInfos().isEmpty()) {
			return;
		}
		int severity = IStatus.OK;
		for (Object info : operationReportDTO.getInfos()) {
			ReportInfoDTO reportInfoDTO = (ReportInfoDTO) info;
			if (reportInfoDTO.getSeverity() > severity) {
				severity = reportInfoDTO.getSeverity();
			}
		}
		operationReportDTO.setSeverity(severity);
	}

	private Identifier<IResolution> validateResolution(IWorkflowInfo info, Identifier<IWorkflowAction> action, IWorkItem workingCopy) {
		if (info == null) {
			return null;
		}
		Identifier<IResolution> currentResolution = workingCopy.getResolution2();
		Identifier[] resolutions;
		if (action == null) {
			resolutions = info.getStateResolutionIds(workingCopy.getState2());
		} else {
			resolutions = info.getResolutionIds(action);
		}
		for (Identifier<IResolution> resolution : resolutions) {
			if (resolution.equals(currentResolution)) {
				return currentResolution;
			}
		}
		// When the current resolution is not allowed for the action, or for the current state when
		// no action is given, the first allowed resolution is used; an empty list yields null,
		// which clears the resolution.
		return resolutions.length > 0 ? resolutions[0] : null;
	}

	private Identifier<IWorkflowAction> validateAction(IWorkflowInfo info, Identifier<IState> state, String actionIdString)
			throws TeamRepositoryException {
		// Matching is by exact string identifier against the actions the workflow offers for this
		// state; the first match wins and no match returns null.
		Identifier[] actions = info.getActionIds(state);
		for (Identifier<IWorkflowAction> action : actions) {
			if (action.getStringIdentifier().equals(actionIdString)) {
				return action;
			}
		}
		return null;
	}

}
