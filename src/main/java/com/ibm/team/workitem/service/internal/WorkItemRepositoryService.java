/*
 * Saves, deletes and queries items in the work item namespace (work items, categories,
 * deliverables, attributes, attachments, time sheet entries), and hands out sequential ids across
 * the cluster. A client save goes from save(MultiSaveParameterDTO) into saveTransaction, which
 * runs inside a repository transaction. There it detects conflicts, copies and completes each
 * auditable, runs pre-save participants, saves each item with or without process advice, runs
 * post-save participants, and trims the results back to the client's profile. A failure inside the
 * transaction is thrown as InternalOperationFailedException carrying a MultiSaveResultDTO, then
 * caught and returned as an ordinary result. Three distributed holders are created in activate()
 * and destroyed in deactivate(): the highest work item id, the highest attachment id, and a state
 * UUID per project area.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.foundation.common.internal.util.TeamFoundationException;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.validation.StringSizeConstraintErrorStatus;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemValidatorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.util.UUIDValueSerializer;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.SaveOperationParameter;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.WorkItemExceptionDescriptionFactory;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationFactory;
import com.ibm.team.workitem.common.internal.enumeration.Literal;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.model.query.BaseAttachmentQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.ExceptionDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.internal.util.DuplicateLinks;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.ThreeWayDiffReport;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.CycleDetectedException;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.NoAssociatedProcessAreaException;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.delete.WorkItemPostDeleteParticipantRegistry;
import com.ibm.team.workitem.service.internal.delete.WorkItemPostDeleteTask;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;
import com.ibm.team.workitem.service.internal.save.StringLengthValidator;
import com.ibm.team.workitem.service.internal.save.WorkItemPostSaveParticipantRegistry;
import com.ibm.team.workitem.service.internal.save.WorkItemPostSaveTask;
import com.ibm.team.workitem.service.internal.save.WorkItemSavePreparation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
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
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WorkItemRepositoryService extends AbstractService
		implements
		IWorkItemRepositoryService {

	//query for the largest work item id
	private static final IDataQuery MAX_WORKITEM_ID_QUERY = maxWorkItemId();

	//query for the largest attachment id
	private static final IDataQuery MAX_ATTACHMENT_ID_QUERY = maxAttachmentId();

	/**
	 * Appended to the runtime class name to form the cluster-wide key of the work item id counter,
	 * for example "<class name>.maxWorkItemId"; every node must derive the same key so they share
	 * one counter.
	 */
	private static final String MAX_WORKITEM_ID = ".maxWorkItemId"; //$NON-NLS-1$

	/**
	 * Key suffix for the attachment id counter; it is built the same way as the work item key, so
	 * the two counters never collide.
	 */
	private static final String MAX_ATTACHMENT_ID = ".maxAttachmentId"; //$NON-NLS-1$

	/**
	 * Key suffix for the distributed map that holds one state UUID per project area.
	 */
	private static final String PROCESS_SPEC_ITEMS_STATES = ".processSpecItemsStates"; //$NON-NLS-1$

	/**
	 * These element and attribute names are used by addLiteralToProcessEnumeration to walk the
	 * compiled process XML: project-configuration, then data, then configuration-data in the
	 * enumerations namespace carrying the enumerations id, then enumeration, matched on
	 * attributeTypeId.
	 */
	private static final String PROCESS_SPEC_PROJECT_CONFIGURATION = "project-configuration"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_DATA = "data"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_CONFIGURATION_DATA = "configuration-data"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_ENUMERATIONS_NS = "http://com.ibm.team.workitem/enumerations"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_ENUMERATIONS_ID = "com.ibm.team.workitem.configuration.enumerations"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_ENUMERATION = "enumeration"; //$NON-NLS-1$

	private static final String PROCESS_SPEC_ATTRIBUTE_TYPE_ID = "attributeTypeId"; //$NON-NLS-1$

	/**
	 * Adds and removals of these link types go through the link closure service first, which may
	 * report cycle, cardinality or add/remove problems; links of any other type are saved or
	 * deleted directly.
	 */
	private static final Set<String> SUPPORTED_LINK_TYPES = ILinkClosureService.SUPPORTED_LINK_TYPES;

	/**
	 * Last id handed out, shared across nodes; it is null until the first getNextId call seeds it
	 * from the database maximum.
	 */
	private IDistributedValue<Integer, TeamRepositoryException> fDistributedMaxWorkItemIdValue;

	private IDistributedValue<Integer, TeamRepositoryException> fDistributedMaxAttachmentIdValue;

	/**
	 * Maps a project area item id to an opaque state UUID; a fresh UUID is written whenever an
	 * attribute, category or deliverable of that area is saved, so readers detect change by
	 * comparing ids.
	 */
	private IDistributedOperationService.IDistributedMap<UUID, UUID> fDistributedProcessSpecItemsStates;

	private static final List<Pattern> ALLOWABLE_OLD_VERSIONS = new ArrayList<Pattern>(2);
	static {
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0")); //$NON-NLS-1$
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0\\.0\\..*")); //$NON-NLS-1$
	}

	/**
	 * Builds a data query that selects the maximum id over all work items; it yields a single row
	 * whose one column is that maximum.
	 */
	private static IDataQuery maxWorkItemId() {
		BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.id()));
		return query;
	}

	private static IDataQuery maxAttachmentId() {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.id()));
		return query;
	}

	/**
	 * Used only as a carrier: thrown inside the transaction runnable with a MultiSaveResultDTO as
	 * data, so the transactional run ends by exception, then caught in saveTransaction and its
	 * data returned as the result.
	 */
	private static class InternalOperationFailedException extends TeamRepositoryException {
		private static final long serialVersionUID= 1L;

		public InternalOperationFailedException(Object data) {
			super("Temporary Exception"); //$NON-NLS-1$
			setData(data);
		}
	}

	/**
	 * Runs one save transaction; if it reports a conflicting update, tries an automatic three-way
	 * merge for each conflicting entry and retries once, but only when every conflict merged.
	 * Entries without a reconcile report keep a null placeholder, so positions stay aligned with
	 * the save parameters. Example: three parameters where only the second conflicts and merges
	 * give mergedStates [null, merged, null]; its size 3 equals the result count, so the retry
	 * replaces only the second auditable. The process-spec states are bumped only after a
	 * successful outcome.
	 */
	@Override
	public MultiSaveResultDTO save(MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException {
		MultiSaveResultDTO multiSaveResult= saveTransaction(multiSaveParameter);
		if (multiSaveResult.isConflictingUpdate()) {
			List<IAuditable> mergedStates= new ArrayList<IAuditable>();
			for (SaveResultDTO result : multiSaveResult.getSaveResults()) {
				IReconcileReport report= result.getReconcileReport();
				if (report == null) {
					mergedStates.add(null);
					continue;
				}
				// The outgoing state is copied because mergeAutomatically writes the merge into
				// its second argument, and the report's own outgoing state must stay as the client
				// sent it.
				IAuditable outgoing= (IAuditable) EMFHelper.copy(report.getOutgoing());
				boolean merged= ThreeWayDiffReport.mergeAutomatically((IAuditable) report.getBase().getWorkingCopy(), outgoing, (IAuditable) report.getIncoming().getWorkingCopy());
				// Leaving the loop early makes mergedStates shorter than the result list, so the
				// size check below fails and the conflicting result is returned to the client
				// without a retry.
				if (!merged)
					break;
				mergedStates.add(outgoing);
			}

			if (mergedStates.size() == multiSaveResult.getSaveResults().size()) {
				// Merged automatically -> Try to save this time
				for (int i= 0; i < mergedStates.size(); i++) {
					IAuditable mergedState= mergedStates.get(i);
					if (mergedState != null) {
						SaveParameterDTO parameter= multiSaveParameter.getSaveParameters().get(i);
						// Relies on save results being in the same order as save parameters; the
						// merged state must belong to the same item as the parameter it replaces.
						Assert.isTrue(mergedState.sameItemId(parameter.getAuditable()));
						parameter.setAuditable(mergedState);
					}
				}
				// Second and last attempt; if it conflicts again, that result is returned as is.
				multiSaveResult= saveTransaction(multiSaveParameter);
			}
		}
		if (multiSaveResult.isSuccessful())
			updateDistributedAuditableCache(multiSaveResult.getSaveResults());
		return multiSaveResult;
	}

	public boolean areAdditionalSaveParametersSupported() throws TeamRepositoryException {
		return true;
	}

	/**
	 * Runs the whole save in one transaction. The steps go in this order: conflict check; building
	 * the operation parameter (copies plus completion); pre-save participants; per-item save;
	 * post-save participants; status merge; profile trimming. Any stage that fails throws
	 * InternalOperationFailedException. The catch below turns it into a returned result, with
	 * updated states and links cleared so that nothing from the abandoned run is reported as
	 * saved; statuses and reconcile reports stay.
	 */
	private MultiSaveResultDTO saveTransaction(final MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException {
		try {
			return (MultiSaveResultDTO) runInTransaction(false, new ITransactionRunnable<MultiSaveResultDTO>() {
				public MultiSaveResultDTO run() throws TeamRepositoryException {
					// Runs before anything is copied or saved; on a conflict it throws with
					// reconcile reports, which save() then tries to merge.
					detectConflictingUpdates(multiSaveParameter);

					StringLengthValidator validator= new StringLengthValidator(
							(IItemValidatorService) getService(IItemValidatorService.class));

					WorkItemSavePreparation workItemSavePreparation= new WorkItemSavePreparation(Collections.singletonList(validator), getAuditableServer(),
							(IWorkItemServer) getService(IWorkItemServer.class));

					ISaveOperationParameter saveOperationParameter= createSaveOperationParameter(multiSaveParameter);
					try {
						// Pre-save throws if any participant status is ERROR or CANCEL. The
						// per-item save throws if any item fails. Post-save statuses are then
						// merged in by position.
						MultiStatus preSaveStatus= notifyPreSave(workItemSavePreparation, saveOperationParameter);
						MultiSaveResultDTO saveResult= save(saveOperationParameter, preSaveStatus);
						MultiStatus postSaveStatus= notifyPostSave(saveResult, saveOperationParameter, workItemSavePreparation);
						updateSaveStatus(saveResult, postSaveStatus);
						adaptProfiles(saveResult, multiSaveParameter);
						return saveResult;
					} catch (TeamRepositoryException e) {
						notifySaveFailed(workItemSavePreparation, saveOperationParameter);
						throw e;
					}
				}
			});
		} catch (InternalOperationFailedException x) {
			MultiSaveResultDTO result= (MultiSaveResultDTO) x.getData();
			List<SaveResultDTO> saveResults= result.getSaveResults();
			for (Iterator<SaveResultDTO> iter= saveResults.iterator(); iter.hasNext();) {
				SaveResultDTO saveResult= iter.next();
				saveResult.setUpdatedState(null);
				saveResult.getUpdatedLinks().clear();
			}
			return result;
		}
	}

	/**
	 * Pairs each save result with the post-save child status at the same position and replaces the
	 * result's status only when the post-save severity is at least as high. Example: a result
	 * holding WARNING with a post-save OK keeps its warning, while a post-save ERROR replaces it.
	 * The post-save status needs at least one child per result.
	 */
	private void updateSaveStatus(MultiSaveResultDTO multiSaveResult, MultiStatus postSaveStatus) {
		for (int i= 0; i < multiSaveResult.getSaveResults().size(); i++) {
			SaveResultDTO saveResult= multiSaveResult.getSaveResults().get(i);
			IStatus status= postSaveStatus.getChildren()[i];
			if (status.getSeverity() >= saveResult.getSeverity())
				saveResult.setInternalParticipantStatus(createStatusResult(status));
		}
	}

	/**
	 * Groups saved auditables by item type and collects the owning project area for attributes,
	 * categories and deliverables; other types add an empty set and cause no update. Each (type,
	 * area) pair then calls updateProcessSpecItemState, which ignores the type, so an area that
	 * had two types saved gets two new UUIDs in a row, the last one winning.
	 */
	private void updateDistributedAuditableCache(List<SaveResultDTO> saveResults) throws TeamRepositoryException {
		Map<IItemType, Collection<UUID>> updatedAuditableTypes= new HashMap<IItemType, Collection<UUID>>();
		for (SaveResultDTO saveResult : saveResults) {
			IAuditable savedAuditable= (IAuditable) saveResult.getUpdatedState();
			if (savedAuditable != null) {
				Collection<UUID> projectAreas= updatedAuditableTypes.get(savedAuditable.getItemType());
				if (projectAreas == null) {
					projectAreas= new HashSet<UUID>();
					updatedAuditableTypes.put(savedAuditable.getItemType(), projectAreas);
				}
				if (savedAuditable instanceof IAttribute) {
					projectAreas.add(((IAttribute)savedAuditable).getProjectArea().getItemId());
				} else if (savedAuditable instanceof ICategory) {
					projectAreas.add(((ICategory)savedAuditable).getProjectArea().getItemId());
				} else if (savedAuditable instanceof IDeliverable) {
					projectAreas.add(((IDeliverable)savedAuditable).getProjectArea().getItemId());
				}
			}
		}

		for (Map.Entry<IItemType, Collection<UUID>> entry : updatedAuditableTypes.entrySet()) {
			for (UUID projectAreaId : entry.getValue()) {
				updateProcessSpecItemState((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(projectAreaId, null), entry.getKey());
			}
		}
	}

	/**
	 * For each auditable, builds a handle to the predecessor state the client edited and asks
	 * whether the repository holds a newer state. Conflicting entries carry a reconcile report;
	 * the others get empty placeholders so positions match the parameters. The exception is thrown
	 * only when the assembled result flags a conflicting update. Imports skip this check entirely.
	 */
	private void detectConflictingUpdates(MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException, InternalOperationFailedException {
		if (Utils.isImport(multiSaveParameter)) {
			// imports skip the conflict detection
			return;
		}
		List<SaveResultDTO> conflictResults= new ArrayList<SaveResultDTO>();
		for (SaveParameterDTO saveParameter : multiSaveParameter.getSaveParameters()) {
			IAuditable auditable= saveParameter.getAuditable();
			// A null predecessor (a new item) makes hasNewer run an existence query instead, so
			// creating an item whose id already exists also counts as a conflict.
			IAuditableHandle predecessorStateHandle= (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(),
					((Auditable) auditable).getWorkingCopyPredecessor());
			if (hasNewer(predecessorStateHandle)) {
				conflictResults.add(createSaveFailedResult(reconcileWithCurrent(auditable)));
			} else {
				conflictResults.add(createSaveResult(null, null, null, null));
			}
		}
		MultiSaveResultDTO conflictResult= createMultiSaveResult(conflictResults);
		if (conflictResult.isConflictingUpdate())
			throw new InternalOperationFailedException(conflictResult);
	}

	/**
	 * Reads the user time zone, the import flag and the team area from the DTO once and applies
	 * them to every save parameter. Each DTO entry is converted in list order, so the operation
	 * parameter's list starts in the same order as the DTO list.
	 */
	private ISaveOperationParameter createSaveOperationParameter(MultiSaveParameterDTO multiSaveParameterDTO) throws TeamRepositoryException {
		IAuditableServer auditableServer= getAuditableServer();
		TimeZone userTimeZone= Utils.getUserTimeZone(multiSaveParameterDTO);
		boolean isImport= Utils.isImport(multiSaveParameterDTO);
		ISaveOperationParameter saveOperationParameter= new SaveOperationParameter(auditableServer, userTimeZone, isImport);
		ITeamAreaHandle teamArea= Utils.getTeamArea(multiSaveParameterDTO);

		for (SaveParameterDTO saveParameterDTO : multiSaveParameterDTO.getSaveParameters()) {
			createSaveParameter(saveOperationParameter, saveParameterDTO, teamArea);
		}
		return saveOperationParameter;
	}

	/**
	 * Rejects auditables outside the work item namespace and requires a working copy. It then
	 * completes a private copy from the repository base state before building the save parameter
	 * with the links, workflow action, attachments and additional parameters from the DTO.
	 */
	private void createSaveParameter(ISaveOperationParameter saveOperationParameter, SaveParameterDTO saveParameterDTO, ITeamAreaHandle teamArea) throws TeamRepositoryException {
		IAuditable auditable= saveParameterDTO.getAuditable();
		checkType(auditable);

		// we need fresh workstates in Repository; ensure nobody changes the
		// passed on workstates
		Assert.isTrue(auditable.isWorkingCopy());
		// Participants and completion modify this copy only; the client's working copy stays as
		// sent, which adaptProfiles later relies on to tell which features the client left unset.
		auditable= (IAuditable) EMFHelper.copy(auditable);

		extendToFullState(auditable);

		com.ibm.team.workitem.service.internal.util.Utils.createSaveParameter(saveOperationParameter, auditable, saveParameterDTO.getCreatedLinks(), saveParameterDTO.getDeletedLinks(),
				saveParameterDTO.getWorkflowAction(), teamArea, saveParameterDTO.getAttachments(), saveParameterDTO.getDeletedAttachments(), new HashSet<>(saveParameterDTO
						.getAdditionalSaveParameters()));
	}

	/**
	 * The duplicate-link participant runs before the configured pre-save participants; it first
	 * gets the chance to add save parameters for other work items its link handling touches. The
	 * statuses are then wrapped by createMultiStatus, which throws on ERROR or CANCEL.
	 */
	private MultiStatus notifyPreSave(WorkItemSavePreparation workItemSavePreparation, ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
		DuplicateLinks participant= new DuplicateLinks();
		collectAdditionalCopies(saveOperationParameter, participant);
		participant.handleNotifySave(saveOperationParameter);
		List<IStatus> preSaveStatus= workItemSavePreparation.notifyPreSave(saveOperationParameter);
		return createMultiStatus(preSaveStatus);
	}

	private void notifySaveFailed(WorkItemSavePreparation workItemSavePreparation, ISaveOperationParameter saveOperationParameter) {
		workItemSavePreparation.notifySaveFailed(saveOperationParameter);
	}

	/**
	 * Post-save participants see a rebuilt operation parameter that holds copies of the states
	 * actually saved rather than the pre-save states. The post-save task is also handed the
	 * transaction service.
	 */
	private MultiStatus notifyPostSave(MultiSaveResultDTO saveResult, ISaveOperationParameter saveOperationParameter, WorkItemSavePreparation savePreparation)
			throws TeamRepositoryException {
		ISaveOperationParameter updatedSaveOperationParameter= createUpdatedSaveOperationParameter(saveOperationParameter, saveResult);
		List<IStatus> postSaveStatus= savePreparation.notifyPostSave(updatedSaveOperationParameter);
		WorkItemPostSaveTask.notifyPostSave(updatedSaveOperationParameter, getTransactionService());
		return createMultiStatus(postSaveStatus);
	}

	/**
	 * MultiStatus takes the highest child severity, so OK, INFO and WARNING pass through. For
	 * ERROR or CANCEL, each non-OK child becomes a failure entry and the whole set is thrown.
	 * Example: children [OK, ERROR, WARNING] give two entries. Because OK children are dropped,
	 * the thrown list is not aligned with the save parameters. On success, save() and
	 * updateSaveStatus read the children by save-parameter position.
	 */
	private MultiStatus createMultiStatus(List<IStatus> savePreparationStatus) throws InternalOperationFailedException {
		MultiStatus status= new MultiStatus("com.ibm.team.workitem.service", IStatus.OK, savePreparationStatus.toArray(new IStatus[savePreparationStatus.size()]), Messages //$NON-NLS-1$
				.getClientString("WorkItemRepositoryService.SAVE_PREPARATION_RESULT"), null); //$NON-NLS-1$
		if (status.getSeverity() != IStatus.CANCEL && status.getSeverity() != IStatus.ERROR)
			return status;

		List<SaveResultDTO> prepartionResults= new ArrayList<SaveResultDTO>();
		for (IStatus child : status.getChildren()) {
			if (child.getSeverity() != IStatus.OK)
				prepartionResults.add(createSaveResult(child, null, null, null));
		}
		throw new InternalOperationFailedException(createMultiSaveResult(prepartionResults));
	}

	/**
	 * Asks the duplicate-link participant which other work items each save parameter affects and
	 * adds a save parameter for each. The size is read again every round, so if
	 * computeSaveParameter appends to this same list, the appended entries are visited too.
	 */
	private void collectAdditionalCopies(ISaveOperationParameter saveOperationParameter, DuplicateLinks participant) throws TeamRepositoryException {
		List<ISaveParameter> saveParameters= saveOperationParameter.getSaveParameters();
		for (int i= 0; i < saveParameters.size(); i++) {
			List<IWorkItemHandle> handles= participant.computeAffectedWorkItems(saveParameters.get(i));
			for (IWorkItemHandle handle : handles) {
				com.ibm.team.workitem.service.internal.util.Utils.computeSaveParameter(saveOperationParameter, handle);
			}
		}
	}

	/**
	 * Saves each parameter paired with the pre-save child status at the same index. If any single
	 * result is unsuccessful, the complete result list is thrown so the transaction run ends and
	 * no partial save is reported.
	 */
	private MultiSaveResultDTO save(ISaveOperationParameter saveOperationParameter, MultiStatus preparationStatus) throws TeamRepositoryException, InternalOperationFailedException {
		List<SaveResultDTO> results= new ArrayList<SaveResultDTO>();
		for (int i= 0; i < saveOperationParameter.getSaveParameters().size(); i++) {
			results.add(save(saveOperationParameter.getSaveParameters().get(i), preparationStatus.getChildren()[i]));
		}
		MultiSaveResultDTO saveResult= createMultiSaveResult(results);
		if (!saveResult.isSuccessful())
			throw new InternalOperationFailedException(saveResult);
		return saveResult;
	}

	/**
	 * Picks the save path in this order. During migration, a plain save. For an import with an
	 * operation id, a plain save if the caller holds JazzAdmins; if not, it falls through. A work
	 * item with no process area gets error 70001. A deliverable with both an iteration and a
	 * creation date gets error 70007 naming it. Work items, deliverables and anything with an
	 * operation id go through processSave. Everything else is saved plainly.
	 */
	private SaveResultDTO save(ISaveParameter saveParameter, IStatus preparationStatus) throws TeamRepositoryException {
		if (WorkItemMigrationHandler.isMigrating()) {
			return plainSave(saveParameter, preparationStatus);
		}
		
		if (saveParameter.getOperationId() != null && saveParameter.getSaveOperationParameter().isImport()) {
			try {
				IPermissionService permissionService= (IPermissionService) getService(IPermissionService.class);
				permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
				return plainSave(saveParameter, preparationStatus);
			} catch (PermissionDeniedException e) {
				// calling client does not have permission to skip normal
				// behavior
			}
		}

		if (saveParameter.getNewState() instanceof IWorkItem) {
			if (saveParameter.getNewProcessArea() == null) {
				String message= Messages.getClientString("WorkItemRepositoryService.NO_TEAM_AREA_ASSOCIATED"); //$NON-NLS-1$
				return createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70001, message, new NoAssociatedProcessAreaException(message)), null, null, null); //$NON-NLS-1$
			}
			return processSave(saveParameter, preparationStatus);
		}
		if (saveParameter.getNewState() instanceof IDeliverable) {
			IDeliverable newState= (IDeliverable) saveParameter.getNewState();
			if (newState.getIteration() != null && newState.getCreationDate() != null) {
				String message= NLS.bind(Messages.getClientString("WorkItemRepositoryService.MODIFY_RELEASE_DATE_FAIL"), newState.getName()); //$NON-NLS-1$
				return createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70007, message, new TeamRepositoryException(message)), null, null, null); //$NON-NLS-1$
			}
			return processSave(saveParameter, preparationStatus);
		}
		if (saveParameter.getOperationId() != null) {
			return processSave(saveParameter, preparationStatus);
		}
		return plainSave(saveParameter, preparationStatus);
	}

	/**
	 * Saves under process advice. It computes the guarded actions. The "cleanup" action requires
	 * JazzProjectAdmins and is then dropped. If no actions remain but CALM link actions exist, it
	 * saves plainly. It builds the operation, requires the "remove" action in the old project area
	 * when a work item moves between project areas, and runs the advisor chain. Afterwards it
	 * refreshes the result if the repository holds a different state. Both an operation id and a
	 * process area must be present.
	 */
	private SaveResultDTO processSave(final ISaveParameter saveParameter, final IStatus preparationStatus) throws TeamRepositoryException {
		Assert.isNotNull(saveParameter.getOperationId());
		Assert.isNotNull(saveParameter.getNewProcessArea());
		IAuditableServer auditableServer= getAuditableServer();
		final IAuditableCommonProcess process= auditableServer.getProcess(saveParameter.getNewProcessArea(), null);

		// One-element array so the anonymous operation below can hand its result back out of
		// run().
		final SaveResultDTO[] newState= new SaveResultDTO[1];
		
		// Work items, saves with a development line, and saves into a team area use the
		// per-process-area operation; the rest use a single ProjectOperation, whose cast below is
		// reached only when the process area is not an ITeamArea.
		boolean workItemProcessAreaOp= saveParameter.getNewDevelopmentLine() != null || saveParameter.getNewState() instanceof IWorkItem || saveParameter.getNewProcessArea() instanceof ITeamArea;
		ItemHandleAwareHashMap<IProcessArea, Set<String>> guardedActionMap= null;
		final Collection<String> actions;
		if (workItemProcessAreaOp) {
			// Actions are computed per process area and then flattened into one set; the set is
			// used for the cleanup check and the empty check, while the operation itself receives
			// the per-area map.
			guardedActionMap= SaveActionCalculator.determineActions2(auditableServer, saveParameter);
			actions= new HashSet<String>();
			for (Set<String> cur : guardedActionMap.values()) {
				if (cur != null && !cur.isEmpty()) {
					actions.addAll(cur);
				}
			}
		} else {
			try {
				actions= new  HashSet<String>(Arrays.asList(SaveActionCalculator.determineActions(auditableServer, saveParameter)));
			} catch (TeamRepositoryException x) {
				throw new RuntimeException(x);
			}
		}
		// The cleanup action is granted only to project admins and is removed before advice, so it
		// never reaches the process configuration as an action.
		if (actions.contains("cleanup")) { //$NON-NLS-1$
			((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("WorkItemRepositoryService.DELETE_DANGLING_LINK_PERMISSION")); //$NON-NLS-1$ //$NON-NLS-2$
			actions.remove("cleanup"); //$NON-NLS-1$
		}
		final String[] guardedActions= actions.isEmpty() ? new String[0] : actions.toArray(new String[actions.size()]); 

		//special OSLC link changes
		if (guardedActions == null || guardedActions.length == 0) {
			// With nothing to guard, a save whose only changes are CALM link actions skips process
			// advice and goes straight to plainSave.
			String[] linkActions = SaveActionCalculator.determineCalmLinkActions(auditableServer, saveParameter);
			if (linkActions.length > 0) {
				return plainSave(saveParameter, preparationStatus);
			}
		}

	
		final AdvisableOperation operation;
		if (workItemProcessAreaOp) {
			operation= new WorkItemProcessAreaOperation(guardedActionMap, this, saveParameter, preparationStatus);
		} else {
			//general case
			operation= new ProjectOperation(saveParameter.getOperationId(), saveParameter, (IProjectArea) saveParameter.getNewProcessArea()) {
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					newState[0]= plainSave(saveParameter, preparationStatus);
					return null;
				}

				public String[] getActions() {
					return guardedActions;
				}
			};
		}

		IAuditable oldItem= saveParameter.getOldState();
		IAuditable newItem= saveParameter.getNewState();
		// Moving a work item to another project area needs the "remove" action of the work item
		// save operation in the old area; the save is refused only when exactly one answer comes
		// back and it is false.
		if (oldItem instanceof IWorkItem && newItem instanceof IWorkItem) {
			IProjectAreaHandle oldProjectArea= ((IWorkItem) oldItem).getProjectArea();
			IProjectAreaHandle newProjectArea= ((IWorkItem) newItem).getProjectArea();
			if (oldProjectArea != null && !oldProjectArea.sameItemId(newProjectArea)) {
				boolean[] checkPermissions= checkPermissions(oldProjectArea, "com.ibm.team.workitem.operation.workItemSave", Arrays.asList(new String[] { "remove" }), false); //$NON-NLS-1$ //$NON-NLS-2$
				if (checkPermissions.length == 1 && !checkPermissions[0])
					throw new PermissionDeniedException(Messages.getClientString("WorkItemRepositoryService.NO_MOVE_PERMISSIONS")); //$NON-NLS-1$
			}
		}
			
		// adviseAndExecute invokes the operation's run, which for the ProjectOperation writes
		// newState[0]; the per-area operation keeps its own result, which is read just below.
		IOperationReport report= process.adviseAndExecute(operation, null);
		if (operation instanceof WorkItemProcessAreaOperation) {
			newState[0] = ((WorkItemProcessAreaOperation)operation).getResult();
		}
		// If the repository's current state differs from the state this save produced, the result
		// and the AuditableCommon cache are both replaced with the current repository state, so
		// the client receives the latest one.
		if (newState[0].getUpdatedState() instanceof IWorkItem) {
			IRepositoryItemService repositoryService= (IRepositoryItemService) getService(IRepositoryItemService.class);
			IAuditable updatedState= (IAuditable) newState[0].getUpdatedState();
			IAuditable currentRepoState= (IAuditable) repositoryService.fetchItem(updatedState.getItemHandle(), IRepositoryItemService.COMPLETE);
			if (!updatedState.sameStateId(currentRepoState)) {
				//update the result and the context with the current repository state
				newState[0].setUpdatedState(currentRepoState);
				((AuditableCommon) auditableServer.getPeer(IAuditableCommon.class)).update(Collections.singletonList(currentRepoState), null);
			}
		}
		// The report is cloned before it goes into the result DTO sent back to the client.
		newState[0].setOperationReport(ProcessCommon.cloneReport(report));
		return newState[0];
	}

	/**
	 * Saves without process advice; WorkItemProcessAreaOperation gets this service and can call it
	 * too. It saves a copy of the new state with signature values cleaned, refreshes the
	 * AuditableCommon cache, saves copies of the attachments, saves the links, and deletes removed
	 * attachments. It then updates category read access or enumeration literals. The result
	 * carries the more severe of the preparation status and the link status. The new state must
	 * have a context id.
	 */
	SaveResultDTO plainSave(ISaveParameter saveParameter, IStatus preparationStatus) throws TeamRepositoryException {
		Assert.isNotNull(saveParameter.getNewState().getContextId());
		IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAuditableServer auditableServer= WorkItemServerLibraries.getLibrary(getAuditableServer(), IAuditableServer.class);

		IAuditable auditable= (IAuditable) EMFHelper.copy(saveParameter.getNewState());
		if (auditable instanceof IWorkItem)
			cleanSignatureAttributes((IWorkItem) auditable);
		IAuditable updatedState= (IAuditable) itemService.saveItem(auditable);
		((AuditableCommon) auditableServer).update(Collections.singletonList(updatedState), null);

		List<IAttachment> updatedAttachments= new ArrayList<IAttachment>();
		for (IAttachment attachment : ((SaveParameter) saveParameter).getAttachments()) {
			updatedAttachments.add((IAttachment) itemService.saveItem((IAttachment) EMFHelper.copy(attachment)));
		}

		Collection<ILink> updatedLinks= new ArrayList<ILink>();
		// Link problems come back as a status, not an exception; an ERROR here becomes the
		// result's status, making it unsuccessful, so save() then throws for the whole batch.
		IStatus saveLinkStatus= saveLinks(saveParameter, updatedLinks);
		List<IAttachmentHandle> deletedAttachments= ((ISaveParameter) saveParameter).getDeletedAttachments();
		if (deletedAttachments != null && !deletedAttachments.isEmpty()) {
			for (IAttachmentHandle cur : deletedAttachments) {
				itemService.deleteItem(cur);
			}
		}
		if (updatedState instanceof ICategory) {
			ICategory updatedCategory= (ICategory) updatedState;
			updateReadAccessEnablement((ICategory) saveParameter.getOldState(), updatedCategory);
		} else if (updatedState instanceof IWorkItem) {
			updateEnumerations((IWorkItem) saveParameter.getOldState(), (IWorkItem) updatedState);
		}
		return createSaveResult(getMostSevereStatus(preparationStatus, saveLinkStatus), updatedState, updatedLinks, updatedAttachments);
	}

	/**
	 * The item type is not used: every call replaces the area's entry with a new random UUID,
	 * which invalidates any state id a reader cached before.
	 */
	public void updateProcessSpecItemState(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
		fDistributedProcessSpecItemsStates.put(projectArea.getItemId(), UUID.generate());
	}

	/**
	 * Returns the distributed state id of the area. On a miss it seeds the map with the project
	 * area's own current state id; putIfAbsent keeps an entry another node wrote first. If the
	 * fetch yields no item, null is returned and nothing is stored.
	 */
	public UUID getProcessSpecItemsState(IProjectAreaHandle projectArea, String itemTypeId) throws TeamRepositoryException {
		UUID stateId= fDistributedProcessSpecItemsStates.get(projectArea.getItemId());
		if (stateId == null) {
			IItem item= ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
					projectArea,
					new String[] {
							IItem.STATE_ID_PROPERTY
					} );
			if (item != null) {
				stateId= item.getStateId();
				fDistributedProcessSpecItemsStates.putIfAbsent(projectArea.getItemId(), stateId);
			}
		}
		return stateId;
	}

	/**
	 * Adds enumeration literals for values that the save introduced. An attribute is skipped when
	 * the new state does not set it, or when an old state exists and does not set it. A
	 * single-enumeration value counts when it is non-null and differs from the old value. For list
	 * values, each identifier missing from the old list counts. Example: old [a, b] and new [b, c]
	 * add only c.
	 */
	private void updateEnumerations(IWorkItem oldState, IWorkItem updatedState) throws TeamRepositoryException {
		IEnumerationService enumerationService= (IEnumerationService) getService(IEnumerationService.class);

		// Process Enumerations changes
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		List<IAttribute> attributes= workItemServer.findAttributes(updatedState.getProjectArea(), null);

		for (IAttribute attribute : attributes) {
			if (oldState != null && !oldState.isAttributeSet(attribute) || !updatedState.isAttributeSet(attribute)) {
				continue;
			}
			Object oldValue= oldState!=null?oldState.getValue(attribute):null;
			Object newValue= updatedState.getValue(attribute);
			if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) && newValue != null && !newValue.equals(oldValue)) {
				addNewEnumerationLiteral(workItemServer, attribute, (Identifier) newValue, enumerationService, updatedState);
			}
			if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
				@SuppressWarnings("unchecked")
				List<Identifier<? extends ILiteral>> newValues= (List<Identifier<? extends ILiteral>>) newValue;
				@SuppressWarnings("unchecked")
				List<Identifier<? extends ILiteral>> oldValues= (List<Identifier<? extends ILiteral>>) oldValue;
				for (Identifier<? extends ILiteral> identifier : newValues) {
					if (oldValues != null && oldValues.contains(identifier)) {
						continue;
					}
					addNewEnumerationLiteral(workItemServer, attribute, identifier, enumerationService, updatedState);
				}
			}
		}
	}

	/**
	 * Does nothing when the attribute has no enumeration or the enumeration already finds the
	 * identifier. Persisted enumerations are changed through the enumeration service; the others
	 * are changed in the project area's compiled process XML.
	 */
	private void addNewEnumerationLiteral(final IWorkItemServer workItemServer, IAttribute attribute, Identifier<? extends ILiteral> newValue, IEnumerationService enumerationService,
			IWorkItem updatedState) throws TeamRepositoryException {
		IEnumeration<? extends ILiteral> enumModel= workItemServer.resolveEnumeration(attribute, null);
		if (enumModel == null || enumModel.findEnumerationLiteral(newValue, true) != null) {
			return;
		}
		if (enumModel.isPersisted()) {
			addLiteralToPersistedEnumeration(enumerationService, attribute, newValue);
		} else {
			addLiteralToProcessEnumeration(workItemServer, enumModel, updatedState, attribute, newValue);
		}

	}

	/**
	 * The new literal uses the string identifier as both id and name, and takes a sequence value
	 * one past the current literal count (four literals give 5). If it ends up as the only
	 * literal, it also becomes the default. A null resolved enumeration leaves everything
	 * unchanged.
	 */
	private void addLiteralToPersistedEnumeration(IEnumerationService enumerationService, IAttribute attribute, Identifier newValue) throws TeamRepositoryException {
		Enumeration enumeration= enumerationService.resolveEnumeration(attribute);
		if (enumeration != null) {
			Enumeration enumCopy= (Enumeration) enumeration.getWorkingCopy();
			Literal literal= EnumerationFactory.eINSTANCE.createLiteral();
			Utils.initNew(literal);
			literal.setIdentifier(newValue.getStringIdentifier());
			literal.setName(literal.getIdentifier());
			literal.setSequenceValue(enumeration.getLiterals().size() + 1);
			enumCopy.getLiterals().add(literal);
			if (enumCopy.getLiterals().size() == 1) {
				enumCopy.setDefaultLiteralId(literal.getIdentifier());
			}
			enumerationService.update(enumCopy);
		}
	}

	/**
	 * Loads the project area's compiled process XML and parses it namespace-aware. It walks to the
	 * enumeration configuration and returns silently when project-configuration or data is not
	 * present exactly once. It appends a literal element to the enumeration whose attributeTypeId
	 * matches. Only if an element was added is the document serialized and stored back on a
	 * working copy of the project area. Encoding, transform and IO failures are rethrown as
	 * TeamRepositoryException.
	 */
	private void addLiteralToProcessEnumeration(IWorkItemServer workItemServer, IEnumeration<? extends ILiteral> enumModel, IWorkItem updatedState, IAttribute attribute,
			Identifier newValue) throws TeamRepositoryException {
		try {
			IProjectArea projectArea= (IProjectArea) workItemServer.getAuditableCommon().resolveAuditable(updatedState.getProjectArea(), ItemProfile.PROJECT_AREA_FULL, null);
			IContent content= (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			String processSpecXmlStr= createStringFromContent(content);
			Document document= getXmlDocument(new ByteArrayInputStream(processSpecXmlStr.getBytes("UTF-8"))); //$NON-NLS-1$
			String namespace= document.getDocumentElement().getNamespaceURI();
			NodeList projectNodeList= document.getElementsByTagNameNS(namespace, PROCESS_SPEC_PROJECT_CONFIGURATION);
			if (projectNodeList.getLength() != 1)
				return;
			Node projectConfigNode= projectNodeList.item(0);

			NodeList dataNodelist= ((Element) projectConfigNode).getElementsByTagNameNS(namespace, PROCESS_SPEC_DATA);
			if (dataNodelist.getLength() != 1)
				return;
			Node dataNode= dataNodelist.item(0);
			Node configurationPointNode= null;
			NodeList configDataNodeList= ((Element) dataNode).getElementsByTagNameNS(PROCESS_SPEC_ENUMERATIONS_NS, PROCESS_SPEC_CONFIGURATION_DATA);
			for (int i= 0; i < configDataNodeList.getLength(); i++) {
				Element configData= (Element) configDataNodeList.item(i);
				if (PROCESS_SPEC_ENUMERATIONS_ID.equals(configData.getAttribute("id"))) { //$NON-NLS-1$
					configurationPointNode= configData;
					break;
				}
			}
			boolean update= false;
			if (configurationPointNode != null) {
				NodeList enumerations= ((Element) configurationPointNode).getElementsByTagName(PROCESS_SPEC_ENUMERATION);
				String attributeType= attribute.getAttributeType();
				if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
					// Enumeration-list attribute types are matched by their contained enumeration
					// type, because the XML lists enumerations by element type.
					attributeType= AttributeTypes.getContainedType(attributeType);
				}
				for (int i= 0; i < enumerations.getLength(); i++) {
					Element enumerationData= (Element) enumerations.item(i);
					if (attributeType.equals(enumerationData.getAttribute(PROCESS_SPEC_ATTRIBUTE_TYPE_ID))) {
						Element literal= document.createElement("literal"); //$NON-NLS-1$
						literal.setAttribute("id", newValue.getStringIdentifier()); //$NON-NLS-1$
						literal.setAttribute("name", newValue.getStringIdentifier()); //$NON-NLS-1$
						// The literal is marked default only when the enumeration currently has no
						// literals, so an existing default is never displaced.
						if (enumModel.getEnumerationLiterals(false).isEmpty()) {
							literal.setAttribute("default", Boolean.toString(true)); //$NON-NLS-1$
						}
						enumerationData.appendChild(literal);
						update= true;
						break;
					}
				}
			}
			if (update) {
				XMLMemento rootMemento= new XMLMemento(document, document.getDocumentElement());
				String specificationXML= asXMLString(rootMemento, null);
				updateContent((IProcessArea) projectArea.getWorkingCopy(), specificationXML, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Serializes the document and drops the XML declaration by keeping everything from the first
	 * "<" after "<?xml". For example, "<?xml version=\"1.0\"?><process/>" becomes "<process/>".
	 * With a non-null delimiter that differs from the platform line separator, the separators are
	 * replaced; the caller here passes null, so no replacement happens.
	 */
	private String asXMLString(XMLMemento memento, String delimiter) throws TransformerException, IOException {
		String xml= AbstractModel.serializeDocument(memento.getDocument());
		int i= xml.indexOf("<?xml"); //$NON-NLS-1$
		int j= xml.indexOf("<", i + 5); //$NON-NLS-1$
		if (j >= 0)
			xml= xml.substring(j);
		if (delimiter != null) {
			String platformDelimiter= System.getProperty("line.separator"); //$NON-NLS-1$
			if (platformDelimiter != null && !platformDelimiter.equals(delimiter))
				xml= xml.replace(platformDelimiter, delimiter);
		}
		return xml;
	}

	/**
	 * Parses with the SecureDocumentBuilderFactory and namespace awareness, which the
	 * getElementsByTagNameNS lookups need. The error handler rethrows warnings as well, so any
	 * parser warning aborts the parse. All parser failures surface as TeamRepositoryException.
	 */
	private Document getXmlDocument(InputStream inputStream) throws TeamRepositoryException {
		DocumentBuilderFactory docBuilderFactory= SecureDocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);

		try {
			DocumentBuilder docBuilder= docBuilderFactory.newDocumentBuilder();
			docBuilder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}

				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}

				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
			return docBuilder.parse(inputStream);
		} catch (ParserConfigurationException exception) {
			throw new TeamRepositoryException(exception);
		} catch (SAXException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Reads the stored content fully into memory and decodes it with the character encoding
	 * recorded on the content.
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		IContentService service= (IContentService) getService(IContentService.class);
		ByteArrayOutputStream stream= new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Stores the XML as UTF-8 bytes together with a hash over them. Existing content keeps its
	 * content type, character encoding and content id. Missing content is stored as text/xml in
	 * UTF-8. The new content is then put into the process data under the same key and the process
	 * item is saved.
	 */
	private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
		try {
			IContentService contentService= (IContentService) getService(IContentService.class);
			Map data= processArea.getProcessData();
			IContent content= (IContent) data.get(contentKey);
			byte[] specificationBytes= xmlSource.getBytes("UTF-8"); //$NON-NLS-1$
			ByteArrayInputStream specStream= new ByteArrayInputStream(specificationBytes);
			HashCode contentHashCode= HashCode.createHashCode(specStream);
			// Computing the hash consumed the stream; reset returns a ByteArrayInputStream to its
			// start, so the same bytes are stored.
			specStream.reset();
			if (content != null) {
				content= contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, content
						.getContentId(), contentHashCode);
			} else {
				content= contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, null, contentHashCode); //$NON-NLS-1$ //$NON-NLS-2$
			}
			processArea.getProcessData().put(contentKey, content);
			((IProcessServerService) getService(IProcessServerService.class)).saveProcessItem(processArea);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Ties go to the second status; with the preparation status first and the link status second,
	 * two warnings return the link warning.
	 */
	private IStatus getMostSevereStatus(IStatus status1, IStatus status2) {
		if (status2.getSeverity() >= status1.getSeverity())
			return status2;
		return status1;
	}

	/**
	 * Rewrites each set eSignature attribute: a value that starts with "#signature-message" keeps
	 * only the rest ("#signature-messageApproved" becomes "Approved"), and any other value is
	 * cleared. This runs on the copy that is about to be saved.
	 */
	private void cleanSignatureAttributes(IWorkItem workItem) {
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		try {
			List<IAttribute> attributes= workItemServer.findAttributes(workItem.getProjectArea(), null);
			for (IAttribute attribute : attributes) {
				if ("eSignature".equals(attribute.getAttributeType()) && workItem.isAttributeSet(attribute)) { //$NON-NLS-1$
					String content= (String) workItem.getValue(attribute);
					if (content != null && content.startsWith("#signature-message")) //$NON-NLS-1$
						workItem.setValue(attribute, content.substring("#signature-message".length())); //$NON-NLS-1$
					else
						workItem.setValue(attribute, null);
				}
			}
		} catch (TeamRepositoryException e) {
			// the attributes stay unchanged if they cannot be found
		}
	}

	/**
	 * Processes deleted links before created ones; an ERROR from either phase returns at once, and
	 * later phases and the link collection are skipped. Add/remove warnings are collected and
	 * joined with newlines into one WARNING; for example, "A" and "B" give "A\nB". With no
	 * references at all, OK is returned and updatedLinks is left empty.
	 */
	private IStatus saveLinks(ISaveParameter saveParameter, Collection<ILink> updatedLinks) throws TeamRepositoryException {
		WorkItemReferences references= (WorkItemReferences) saveParameter.getNewReferences();
		if (references == null)
			return Status.OK_STATUS;

		ILinkService linkService= (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary= (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ILinkClosureService linkClosureService= (ILinkClosureService) getService(ILinkClosureService.class);

		List<IStatus> warningStatuses= new ArrayList<IStatus>();
		IStatus status= saveDeletedLinks(saveParameter, warningStatuses, references, linkServiceLibrary, linkClosureService);
		if (status.matches(IStatus.ERROR))
			return status;
		status= saveAddedLinks(saveParameter, warningStatuses, references, linkServiceLibrary, linkClosureService);
		if (status.matches(IStatus.ERROR))
			return status;

		updatedLinks.addAll(getAllLinks(saveParameter));
		if (!warningStatuses.isEmpty()) {
			String message= ""; //$NON-NLS-1$
			for (int i= 0; i < warningStatuses.size(); i++) {
				message += warningStatuses.get(i).getMessage();
				if (i < warningStatuses.size() - 1) {
					message += "\n"; //$NON-NLS-1$
				}
			}

			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}

	/**
	 * For supported link types with item endpoints, the relation is first removed from the link
	 * closure service. Its code is read before evaluateLinkErrorStatus replaces the status. Code
	 * 10004 turns into a warning that skips deleting this link and moves on; any other error is
	 * returned at once. A link already missing from the link service is ignored.
	 */
	private IStatus saveDeletedLinks(ISaveParameter saveParameter, List<IStatus> warningStatuses, WorkItemReferences references, ILinkServiceLibrary linkServiceLibrary,
			ILinkClosureService linkClosureService) throws TeamRepositoryException {
		List<ILink> deletedLinks= references.getDeletedLinks();
		for (ILink ref : deletedLinks) {
			if (SUPPORTED_LINK_TYPES.contains(ref.getLinkTypeId()) && ref.getSourceRef().isItemReference() && ref.getTargetRef().isItemReference()) {
				UUID sourceItemId= ((IItemHandle) ref.getSourceRef().resolve()).getItemId();
				UUID targetItemId= ((IItemHandle) ref.getTargetRef().resolve()).getItemId();
				IStatus status= linkClosureService.removeRelation(ref.getLinkTypeId(), sourceItemId, targetItemId);
				int code= status.getCode();
				if (status.matches(IStatus.ERROR)) {
					status= evaluateLinkErrorStatus(status, saveParameter.getSaveOperationParameter(), ref.getLinkTypeId(), sourceItemId, targetItemId);
					if (status.matches(IStatus.WARNING) && code == 10004) {
						warningStatuses.add(status);
						continue;
					} else
						return status;
				}
			}
			try {
				linkServiceLibrary.deleteLink(ref);
			} catch (ItemNotFoundException e) {
				// Nothing to do here
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Mirrors the delete path with code 10003. A supported link type with a non-item endpoint is
	 * rejected with an exception. Every link that is not skipped is saved after its reference
	 * comments are shortened to fit the size limits.
	 */
	private IStatus saveAddedLinks(ISaveParameter saveParameter, List<IStatus> warningStatuses, WorkItemReferences references, ILinkServiceLibrary linkServiceLibrary,
			ILinkClosureService linkClosureService) throws TeamRepositoryException {
		List<ILink> createdLinks= references.getCreatedLinks();
		if (createdLinks != null) {
			for (ILink ref : createdLinks) {
				if (SUPPORTED_LINK_TYPES.contains(ref.getLinkTypeId())) {
					if (!ref.getSourceRef().isItemReference() || !ref.getTargetRef().isItemReference())
						throw new TeamRepositoryException(Messages.getClientString("WorkItemRepositoryService.CHANGE_WOULD_INTRODUCE_NON_ITEM_REFERENCE_FOR_LINK_END_POINT")); //$NON-NLS-1$
					UUID sourceItemId= ((IItemHandle) ref.getSourceRef().resolve()).getItemId();
					UUID targetItemId= ((IItemHandle) ref.getTargetRef().resolve()).getItemId();
					IStatus status= linkClosureService.addRelation(ref.getLinkTypeId(), sourceItemId, targetItemId);
					int code= status.getCode();
					if (status.matches(IStatus.ERROR)) {
						status= evaluateLinkErrorStatus(status, saveParameter.getSaveOperationParameter(), ref.getLinkTypeId(), sourceItemId, targetItemId);
						if (status.matches(IStatus.WARNING) && code == 10003) {
							warningStatuses.add(status);
							continue;
						} else
							return status;
					}
				}
				linkServiceLibrary.saveLink(truncateLinkCommentsIfNecessary(ref));
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Validates every property of the link. On OK, or on a single non-multi status, the link is
	 * returned unchanged. Otherwise each string-size violation whose property path starts with
	 * sourceRef or targetRef shortens that reference's comment. The same link object is changed
	 * and returned.
	 */
	private ILink truncateLinkCommentsIfNecessary(ILink link) throws TeamRepositoryException {
		IItemValidatorService service= (IItemValidatorService) getService(IItemValidatorService.class);
		IStatus status= service.validateItem(link, IItemValidatorService.VALIDATE_ALL_PROPERTIES);
		if (status.isOK() || !status.isMultiStatus())
			return link;
		for (IStatus stat: status.getChildren()) {
			if (stat instanceof StringSizeConstraintErrorStatus) {
				StringSizeConstraintErrorStatus constraintError= (StringSizeConstraintErrorStatus) stat;
				if (constraintError.getPropertyPath()[0] != null) {
					if (constraintError.getPropertyPath()[0].equals("sourceRef")) { //$NON-NLS-1$
						truncateComment(link.getSourceRef(), constraintError);
					} else if (constraintError.getPropertyPath()[0].equals("targetRef")) { //$NON-NLS-1$
						truncateComment(link.getTargetRef(), constraintError);
					}
				}
			}
		}
		return link;
	}

	/**
	 * Only URI or item references that are Reference instances are changed. The allowed size is
	 * the comment's UTF-8 byte count minus the overflow. Example: a 300-byte comment with current
	 * size 1100 and maximum 1000 gives 300 - 100 = 200, which is passed to Utils.shorten. The
	 * UnsupportedEncodingException branch is unreachable because every Java runtime supports
	 * UTF-8.
	 */
	private void truncateComment(IReference ref, StringSizeConstraintErrorStatus constraintError) {
		if (!(ref.isURIReference() || ref.isItemReference()))
			return;
		if (ref instanceof Reference) {
			String comment= ref.getComment();
			int acceptableSize= 0;
			try {
				acceptableSize= (int) (comment.getBytes("UTF-8").length - (constraintError.getCurrentSizeInBytes() - constraintError.getMaxSize())); //$NON-NLS-1$
			}
			catch (UnsupportedEncodingException e) {
				throw new AssertionError("can't happen"); //$NON-NLS-1$
			}
			String shortenedComment= Utils.shorten(comment, acceptableSize);
			((Reference) ref).setComment(shortenedComment);
		}
	}

	/**
	 * Starts from this item's original links and applies the created and deleted links of every
	 * save parameter in the operation whose source or target is this item. A link that another
	 * item in the same batch added to this one is therefore included. Returns null when the
	 * parameter has no references.
	 */
	private Collection<ILink> getAllLinks(ISaveParameter notification) throws TeamRepositoryException {
		WorkItemReferences references= (WorkItemReferences) notification.getNewReferences();
		if (references == null)
			return null;
		IAuditable auditable= notification.getNewState();
		Set<ILink> updatedLinks= new ItemHandleAwareHashSet<ILink>(references.getOriginalLinks());
		List<ISaveParameter> saveParameters= notification.getSaveOperationParameter().getSaveParameters();

		for (ISaveParameter saveParameter : saveParameters) {
			WorkItemReferences current= (WorkItemReferences) saveParameter.getNewReferences();
			if (current == null)
				continue;

			List<ILink> created= current.getCreatedLinks();
			for (ILink link : created) {
				if (references(auditable, link.getSourceRef()) || references(auditable, link.getTargetRef())) {
					updatedLinks.add(link);
				}
			}
			List<ILink> deleted= current.getDeletedLinks();
			for (ILink link : deleted) {
				if (references(auditable, link.getSourceRef()) || references(auditable, link.getTargetRef())) {
					updatedLinks.remove(link);
				}
			}
		}
		return updatedLinks;
	}

	/**
	 * Maps closure-service error codes to statuses for the client. 10000 becomes a cycle error
	 * naming both formatted work item ids. 10001 and 10002 become multiple-reference errors built
	 * from the source or target endpoint descriptor with the opposite work item. 10003 and 10004
	 * become warnings about adding or removing the link that include the original message. Any
	 * other code is returned unchanged.
	 */
	private IStatus evaluateLinkErrorStatus(IStatus status, ISaveOperationParameter saveParam, String linkTypeId, UUID sourceItemId, UUID targetItemId) throws TeamRepositoryException {
		switch (status.getCode()) {
		case 10000:
			String message= NLS.bind(Messages.getClientString("WorkItemRepositoryService.CHANGE_WOULD_INTRODUCE_CYCLE"), //$NON-NLS-1$
					getWorkItemId(saveParam, sourceItemId), getWorkItemId(saveParam, targetItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", message, new CycleDetectedException(message)); //$NON-NLS-1$
		case 10001:
			ILinkType linkType= ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
			ITeamFoundationExceptionDescriptor descriptor= WorkItemExceptionDescriptionFactory.createMultipleReferencesDescriptor(linkType.getSourceEndPointDescriptor(), findWorkItem(
					saveParam, targetItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", descriptor.getSummary(), new TeamFoundationException(descriptor)); //$NON-NLS-1$
		case 10002:
			linkType= ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
			descriptor= WorkItemExceptionDescriptionFactory.createMultipleReferencesDescriptor(linkType.getTargetEndPointDescriptor(), findWorkItem(saveParam, sourceItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", descriptor.getSummary(), new TeamFoundationException(descriptor)); //$NON-NLS-1$
		case 10003:
			message= NLS.bind(Messages.getClientString("WorkItemRepositoryService.PROBLEM_ADDING_LINK"), getWorkItemId(saveParam, sourceItemId), //$NON-NLS-1$
					getWorkItemId(saveParam, targetItemId), status.getMessage());
			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message, null); //$NON-NLS-1$
		case 10004:
			message= NLS.bind(Messages.getClientString("WorkItemRepositoryService.PROBLEM_REMOVING_LINK"), getWorkItemId(saveParam, sourceItemId), //$NON-NLS-1$
					getWorkItemId(saveParam, targetItemId), status.getMessage());
			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message, null); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * Formats the id of the work item in the user's time zone; findWorkItem supplies the batch's
	 * new state when there is one.
	 */
	private String getWorkItemId(ISaveOperationParameter saveOperationParameter, UUID itemId) throws TeamRepositoryException {
		IWorkItem workItem= findWorkItem(saveOperationParameter, itemId);
		return WorkItemTextUtilities.formatWorkItemId(workItem, saveOperationParameter.getUserTimeZone());
	}

	/**
	 * Prefers the new state held by the current batch, so items created or changed in this save
	 * resolve before they exist in the repository; otherwise the full profile is fetched.
	 */
	private IWorkItem findWorkItem(ISaveOperationParameter saveOperationParameter, UUID itemId) throws TeamRepositoryException {
		IWorkItemHandle handle= (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(itemId, null);
		ISaveParameter parameter= saveOperationParameter.findSaveParameter(handle);
		if (parameter != null)
			return (IWorkItem) parameter.getNewState();
		return (IWorkItem) saveOperationParameter.getAuditableCommon().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
	}

	/**
	 * The reference must be an IItemReference; the cast fails for any other kind.
	 */
	private boolean references(IAuditableHandle auditable, IReference reference) {
		IItemHandle handle= ((IItemReference) reference).getReferencedItem();
		return auditable.sameItemId(handle);
	}

	/**
	 * Builds a parallel operation parameter with the same common service, time zone and import
	 * flag. For each position it holds a copy of the saved state plus the original references,
	 * process areas, development lines and attachments. Constructing a SaveParameter with the
	 * operation parameter is what adds it, since the new objects are not kept anywhere else.
	 */
	private ISaveOperationParameter createUpdatedSaveOperationParameter(ISaveOperationParameter saveOperationParameter, MultiSaveResultDTO result) {
		ISaveOperationParameter updatedSaveOperationParameter= new SaveOperationParameter(saveOperationParameter.getAuditableCommon(), saveOperationParameter.getUserTimeZone(), saveOperationParameter
				.isImport());
		for (int i= 0; i < saveOperationParameter.getSaveParameters().size(); i++) {
			ISaveParameter saveParameter= saveOperationParameter.getSaveParameters().get(i);
			SaveResultDTO saveResult= result.getSaveResults().get(i);
			IAuditable newState= (IAuditable) EMFHelper.copy((IAuditable) saveResult.getUpdatedState());
			new SaveParameter(updatedSaveOperationParameter, saveParameter.getOperationId(), newState, saveParameter.getNewReferences(), saveParameter.getOldState(), saveParameter
					.getWorkflowAction(), saveParameter.getNewProcessArea(), saveParameter.getNewDevelopmentLine(), saveParameter.getOldProcessArea(), saveParameter.getOldDevelopmentLine(),
					((SaveParameter) saveParameter).getAttachments(), ((SaveParameter) saveParameter).getDeletedAttachments(), saveParameter.getAdditionalSaveParameters());
		}
		return updatedSaveOperationParameter;
	}

	private IWorkItemRepositoryService getWorkItemRepositoryService() {
		return this;
	}

	/**
	 * Unsets, on each result's updated state, every feature that the client's submitted auditable
	 * left unset, so the client gets back no more properties than it sent. The state is copied
	 * once, lazily, before the first unset; the uncopied object is also the one plainSave put into
	 * the AuditableCommon cache.
	 */
	private void adaptProfiles(MultiSaveResultDTO result, MultiSaveParameterDTO multiSaveParameter) {
		List<SaveParameterDTO> saveParameterDTOs= multiSaveParameter.getSaveParameters();
		for (int i= 0; i < saveParameterDTOs.size(); i++) {
			SaveParameterDTO saveParameterDTO= saveParameterDTOs.get(i);
			SaveResultDTO saveResult= result.getSaveResults().get(i);
			boolean copied= false;
			EObject eUpdatedState= (EObject) saveResult.getUpdatedState();
			List<EStructuralFeature> features= ((EObject) saveParameterDTO.getAuditable()).eClass().getEAllStructuralFeatures();
			for (EStructuralFeature feature : features) {
				if (((EObject) saveParameterDTO.getAuditable()).eIsSet(feature)) {
					continue;
				}
				if (!copied) {
					eUpdatedState= (EObject) EMFHelper.copy(eUpdatedState);
					saveResult.setUpdatedState((IAuditable) eUpdatedState);
					copied= true;
				}
				eUpdatedState.eUnset(feature);
			}
		}
	}

	private MultiSaveResultDTO createMultiSaveResult(List results) {
		MultiSaveResultDTO result= RcpFactory.eINSTANCE.createMultiSaveResultDTO();
		result.getSaveResults().addAll(results);
		return result;
	}

	/**
	 * A null status yields a null participant status, and null collections are skipped, so the
	 * conflict-check placeholders carry only an empty DTO.
	 */
	private SaveResultDTO createSaveResult(IStatus status, IAuditable updatedState, Collection updatedLinks, List<IAttachment> updatedAttachments) {
		SaveResultDTO result= RcpFactory.eINSTANCE.createSaveResultDTO();
		result.setInternalParticipantStatus(createStatusResult(status));
		result.setUpdatedState(updatedState);
		if (updatedLinks != null)
			result.getUpdatedLinks().addAll(updatedLinks);
		if (updatedAttachments != null)
			result.getUpdatedAttachments().addAll(updatedAttachments);
		return result;
	}

	/**
	 * Carries only the reconcile report; the result's conflicting-update flag is derived from it.
	 */
	private SaveResultDTO createSaveFailedResult(IReconcileReport reconcileReport) {
		SaveResultDTO result= RcpFactory.eINSTANCE.createSaveResultDTO();
		result.setReconcileReport(reconcileReport);
		return result;
	}

	/**
	 * Copies severity, message, code and the exception chain. For a MultiStatus, its children are
	 * not carried over. A null status gives null.
	 */
	private StatusResultDTO createStatusResult(IStatus status) {
		if (status == null) {
			return null;
		}
		StatusResultDTO statusResult= RcpFactory.eINSTANCE.createStatusResultDTO();
		statusResult.setSeverity(status.getSeverity());
		statusResult.setMessage(status.getMessage());
		statusResult.setCode(status.getCode());
		statusResult.setException(createExceptionDTO(status.getException()));
		return statusResult;
	}

	/**
	 * Walks the cause chain recursively, one DTO per throwable. The data of a
	 * TeamRepositoryException is attached only when it is an EObject, so it can travel in the DTO
	 * model.
	 */
	private ExceptionDTO createExceptionDTO(Throwable exception) {
		if (exception == null) {
			return null;
		}
		ExceptionDTO exceptionDTO= RcpFactory.eINSTANCE.createExceptionDTO();
		exceptionDTO.setClazz(exception.getClass().getName());
		exceptionDTO.setMessage(exception.getMessage());
		exceptionDTO.setCause(createExceptionDTO(exception.getCause()));
		if (exception instanceof TeamRepositoryException) {
			Object data= ((TeamRepositoryException) exception).getData();
			if (data instanceof EObject) {
				exceptionDTO.setData((EObject) data);
			}
		}
		return exceptionDTO;
	}

	/**
	 * Builds a conflicting-update report limited to the auditable's computed profile. The base is
	 * the predecessor state; without a predecessor id, it is the last entry of fetchAllStates.
	 * Incoming is the current repository item, outgoing is the client's auditable, and the merge
	 * result starts as a working copy of a fresh fetch of the current item.
	 */
	private IReconcileReport reconcileWithCurrent(IAuditable auditable) throws TeamRepositoryException {
		checkType(auditable);
		Assert.isTrue(auditable.isWorkingCopy());

		ReconcileReport report= RepositoryFactory.eINSTANCE.createReconcileReport();

		String[] properties= ItemProfile.computeProfile(auditable).getPropertiesArray();

		IAuditableHandle stateHandle= (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(), ((Auditable) auditable).getWorkingCopyPredecessor());
		IRepositoryItemService service= (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (stateHandle.getStateId() == null) {
			IAuditableHandle[] states= service.fetchAllStates(stateHandle);
			stateHandle= states[states.length - 1];
		}

		report.setBase((IAuditable) service.fetchState(stateHandle, properties));
		report.setIncoming((IAuditable) service.fetchItem(auditable.getItemHandle(), properties));
		report.setOutgoing(auditable);
		report.setMergeResult((IAuditable) ((IAuditable) service.fetchItem(auditable.getItemHandle(), properties)).getWorkingCopy());
		report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);

		return report;
	}

	private void checkType(IAuditable auditable) {
		Assert.isTrue("com.ibm.team.workitem".equals(auditable.getItemType().getNamespaceURI())); //$NON-NLS-1$
	}

	/**
	 * Completes the copy before saving. New categories get read-access (3.0 clients only) and
	 * default-category flags set to false. Time sheet entries from 3.0 clients without a time code
	 * are migrated. Deliverables without an iteration get the stored iteration, or null if it
	 * cannot be resolved. Any auditable still incomplete then receives every unset property from
	 * its predecessor state. Example: a client that sent only the summary gets all other
	 * properties from the predecessor state.
	 */
	private void extendToFullState(IAuditable auditable) throws TeamRepositoryException {
		if (auditable instanceof ICategory && ((Auditable) auditable).getWorkingCopyPredecessor() == null) {
			if (is30Client() && !auditable.isPropertySet(ICategory.READ_ACCESS_ENABLED_PROPERTY)) {
				PropertyUtil.set(auditable, ICategory.READ_ACCESS_ENABLED_PROPERTY, Boolean.FALSE);
			}
			if (!auditable.isPropertySet(ICategory.DEFAULT_CATEGORY_PROPERTY)) {
				PropertyUtil.set(auditable, ICategory.DEFAULT_CATEGORY_PROPERTY, Boolean.FALSE);
			}
		}

		if (auditable instanceof ITimeSheetEntry && is30Client() && !auditable.isPropertySet(ITimeSheetEntry.TIME_CODE_ID_PROPERTY)) {
			WorkItemMigrationHandler.TimeCodeMigrationHelper migrationHelper= new WorkItemMigrationHandler.TimeCodeMigrationHelper((IWorkItemServer) getService(IWorkItemServer.class));
			migrationHelper.updateTimeSheetEntry((ITimeSheetEntry) auditable);
		}

		if (auditable instanceof IDeliverable && !auditable.isPropertySet(IDeliverable.ITERATION_PROPERTY)) {
			IIterationHandle initialIterationHandle= null;
			try {
				IDeliverableHandle handle= (IDeliverableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(), null);
				IDeliverable deliverable= (IDeliverable) getAuditableServer().resolveAuditable(handle, (ItemProfile) ItemProfile.createFullProfile(auditable.getItemType()), null);
				initialIterationHandle= deliverable.getIteration();
			} catch (TeamRepositoryException e) {
				// Nothing to do here
			}
			PropertyUtil.set(auditable, IDeliverable.ITERATION_PROPERTY, initialIterationHandle);
		}
		if (auditable.isComplete())
			return;
		IAuditableHandle baseHandle= (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(), ((Auditable) auditable).getWorkingCopyPredecessor());
		IAuditable baseState= (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(baseHandle, ItemProfile.createFullProfile(auditable.getItemType())
				.getPropertiesArray());
		for (Iterator iter= AuditablesHelper.allProperties(baseState.getItemType()).iterator(); iter.hasNext();) {
			String property= (String) iter.next();
			if (auditable.isPropertySet(property))
				continue;
			Object value= PropertyUtil.get(baseState, property);
			EStructuralFeature feature= PropertyUtil.getFeature(auditable, property);
			// Contained values are copied because an EMF object has only one container; setting
			// the base's own contained object would move it out of baseState.
			if (PropertyUtil.isContainment(feature)) {
				if (feature.isMany() && value instanceof Collection) {
					value= EMFHelper.copy((Collection) value);
				} else {
					value= EMFHelper.copy(value);
				}
			}
			PropertyUtil.set(auditable, property, value);
		}
	}

	/**
	 * Reads the requesting client's version for "com.ibm.team.rtc" and checks it against the 3.0
	 * patterns. A missing version counts as not 3.0, so older defaults are applied only when the
	 * client declared a matching version.
	 */
	private boolean is30Client() {
		String version= getRequestingConfigurationVersionFor("com.ibm.team.rtc"); //$NON-NLS-1$
		if (version != null) {
			for (Pattern p : ALLOWABLE_OLD_VERSIONS) {
				Matcher m= p.matcher(version);
				if (m.matches())
					return true;
			}
		}
		return false;
	}

	/**
	 * When the read-access flag toggles, it enables access for the new team areas or disables it
	 * for the old ones, then schedules a work item update. When access stays enabled, only the
	 * difference is applied. Example: old {A, B} and new {B, C} enable C and disable A. A null old
	 * category with access disabled changes nothing, so the difference branch always has an old
	 * category.
	 */
	private void updateReadAccessEnablement(ICategory oldCategory, ICategory newCategory) throws TeamRepositoryException {
		if (hasReadAccessChanged(oldCategory, newCategory)) {
			if (newCategory.isReadAccessEnabled()) {
				updateReadAccessEnablement(newCategory.getAssociatedTeamAreas(), true);
			} else {
				updateReadAccessEnablement(oldCategory.getAssociatedTeamAreas(), false);
			}
			scheduleWorkItemUpdate(newCategory);
		} else if (newCategory.isReadAccessEnabled()) {
			ItemHandleAwareHashSet<ITeamAreaHandle> added= new ItemHandleAwareHashSet<ITeamAreaHandle>(newCategory.getAssociatedTeamAreas());
			added.removeAll(new ItemHandleAwareHashSet<ITeamAreaHandle>(oldCategory.getAssociatedTeamAreas()));
			updateReadAccessEnablement(added, true);

			ItemHandleAwareHashSet<ITeamAreaHandle> removed= new ItemHandleAwareHashSet<ITeamAreaHandle>(oldCategory.getAssociatedTeamAreas());
			removed.removeAll(new ItemHandleAwareHashSet<ITeamAreaHandle>(newCategory.getAssociatedTeamAreas()));
			updateReadAccessEnablement(removed, false);
			if (!added.isEmpty() || !removed.isEmpty())
				scheduleWorkItemUpdate(newCategory);
		}
	}

	private void scheduleWorkItemUpdate(ICategory category) {
		UpdateReadPermissionsTask.queue(getTransactionService(), Collections.singletonList(category));
	}

	/**
	 * An empty collection returns before the process service is looked up; each team area is
	 * switched for this component's id.
	 */
	private void updateReadAccessEnablement(Collection<ITeamAreaHandle> teamAreas, boolean enable) throws TeamRepositoryException {
		if (teamAreas.isEmpty())
			return;
		IProcessServerService processService= (IProcessServerService) getService(IProcessServerService.class);
		for (ITeamAreaHandle teamAreaHandle : teamAreas) {
			if (enable) {
				processService.enableTeamAreaReadAccessContext(teamAreaHandle, getComponentId());
			} else {
				processService.disableTeamAreaReadAccessContext(teamAreaHandle, getComponentId());
			}
		}
	}

	/**
	 * XOR: true only when exactly one of the two flags is set; a new category counts as changed
	 * only if it starts with access enabled.
	 */
	private boolean hasReadAccessChanged(ICategory oldCategory, ICategory newCategory) {
		if (oldCategory == null)
			return newCategory.isReadAccessEnabled();
		return oldCategory.isReadAccessEnabled() ^ newCategory.isReadAccessEnabled();
	}

	public ChangeLogDTO[] computeHistory(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IWorkItemHistoryService workItemHistoryService= (IWorkItemHistoryService) getService(IWorkItemHistoryService.class);
		return workItemHistoryService.computeHistory(workItemHandle, false);
	}

	public ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItemHandle, UUID from) throws TeamRepositoryException {
		IWorkItemHistoryService workItemHistoryService= (IWorkItemHistoryService) getService(IWorkItemHistoryService.class);
		return workItemHistoryService.computePartialHistory(workItemHandle, from);
	}

	/**
	 * Locks on the class object, so concurrent synchronizations in this JVM run one after another
	 * even across service instances; each runs in its own transaction.
	 */
	@Override
	public void synchronizeConfiguration(final IProcessAreaHandle processArea) throws TeamRepositoryException {
		//serialize
		synchronized (WorkItemRepositoryService.class) {
			runInTransaction(false, new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					WorkItemServer workItemServer= (WorkItemServer) WorkItemServerLibraries.getLibrary(WorkItemRepositoryService.this, IWorkItemServer.class);
					workItemServer.synchronizeConfiguration(processArea, null);
					return null;
				}
			});
		}
	}

	public void clearConfigurationCaches(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		WorkItemServer workItemServer= (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		workItemServer.clearConfigurationCaches(projectArea);
	}

	/**
	 * Returns an array parallel to the handles; an entry is null when that state has nothing
	 * newer.
	 */
	public IAuditable[] fetchAnyNewer(IAuditableHandle[] stateHandles, String[] requiredProperties) throws TeamRepositoryException {
		IAuditable[] result= new IAuditable[stateHandles.length];
		for (int i= 0; i < stateHandles.length; i++) {
			result[i]= fetchNewer(stateHandles[i], requiredProperties);
		}
		return result;
	}

	/**
	 * A handle without a state id always fetches the current item. A handle with a state id
	 * returns null unless the repository holds a newer state, in which case the current item is
	 * fetched.
	 */
	public IAuditable fetchNewer(IAuditableHandle stateHandle, String[] requiredProperties) throws TeamRepositoryException {
		if (stateHandle.getStateId() == null)
			return (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(stateHandle, requiredProperties);
		if (!hasNewer(stateHandle))
			return null;
		return (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(stateHandle, requiredProperties);
	}

	/**
	 * Without a state id it only checks that the item exists; otherwise it looks for a newer
	 * state. The query iterator is closed even when hasNext throws.
	 */
	private boolean hasNewer(IAuditableHandle stateHandle) throws TeamRepositoryException {
		QueryIterator<IAuditableHandle> iter;
		if (stateHandle.getStateId() == null) {
			iter= WorkItemQueries.exists(getAuditableServer(), stateHandle);
		} else {
			iter= WorkItemQueries.newer(getAuditableServer(), stateHandle);
		}
		try {
			return iter.hasNext(null);
		} finally {
			iter.close();
		}
	}

	/**
	 * Runs a full-text duplicate search for work items inside the project area's permission
	 * context, by reference when a work item is given and by text otherwise. The category that
	 * FulltextHelper ranks top is returned. Without one, the project's single category is used,
	 * but only if there is exactly one and it is neither archived nor filtered.
	 */
	@Override
	public ICategoryHandle guessCategory(IProjectAreaHandle projectArea, IWorkItemHandle workItem, String summary, String content) throws TeamRepositoryException {
		UUID[] permissionContext= new UUID[] {
			projectArea.getItemId()
		};
		IFullTextService fulltextService= (IFullTextService) getService(IFullTextService.class);
		IScoredResult[] duplicates;
		if (workItem != null) {
			URIReference uriReference= FulltextHelper.createPartialURIReference(workItem, getAuditableServer());
			duplicates= fulltextService.findDuplicateByReference(uriReference.getURI().toString(), summary, content, FulltextHelper.WORKITEM_TYPE, new String[] {
				FulltextHelper.WORKITEM_TYPE
			}, permissionContext);
		} else {
			duplicates= fulltextService.findDuplicate(summary, content, FulltextHelper.WORKITEM_TYPE, new String[] {
				FulltextHelper.WORKITEM_TYPE
			}, permissionContext);
		}
		ICategoryHandle topCategory= FulltextHelper.getTopCategory(projectArea, getAuthenticatedContributor(), duplicates, getAuditableServer());
		if (topCategory == null) {
			// if no category has been found, fall back to the only
			// category of the project area, if it is neither archived nor filtered
			List<ICategory> categories= ((IWorkItemServer) getService(IWorkItemServer.class)).findCategories(projectArea, ICategory.FULL_PROFILE, null);
			if (categories.size() == 1 && !categories.get(0).isArchived() && !categories.get(0).isFiltered())
				return categories.get(0);
		}
		return topCategory;
	}

	/**
	 * The configured value is in megabytes and must be present; the long literals make the
	 * multiplication 64-bit, so 50 gives 52,428,800 bytes with no int overflow.
	 */
	public long fetchMaxAttachmentSize() throws TeamRepositoryException {
		Integer property= (Integer) getConfigurationProperty("attachment.max.size"); //$NON-NLS-1$
		return property.intValue() * 1024L * 1024L;
	}

	/**
	 * With an old workflow, the caller first needs the type-change action, or nothing is returned.
	 * One type action per type is then checked, with the workflow-change action appended last,
	 * giving answers in action order. A type is returned when its action is allowed and, if
	 * workflow change is denied, its workflow matches the old one. Example: types [defect, task]
	 * with answers [true, false, false] return defect only if it keeps the old workflow.
	 */
	public String[] findAvailableWorkItemTypes(IProcessAreaHandle processArea, String oldWorkflowId) throws TeamRepositoryException {
		IAuditableServer auditableServer= getAuditableServer();
		IWorkItemServer workItemServer= (IWorkItemServer) getService(IWorkItemServer.class);

		if (oldWorkflowId != null) {
			boolean[] changeAllowed= checkPermissions(processArea, "com.ibm.team.workitem.operation.workItemSave", Arrays.asList(new String[] { //$NON-NLS-1$
				SaveActionCalculator.getTypeChangeAction()
			} ), false);
			if (!changeAllowed[0])
				return new String[0];
		}

		IProcessArea resolvedArea= (IProcessArea) auditableServer.resolveAuditable(processArea, ItemProfile.PROCESS_AREA_DEFAULT, null);
		List<IWorkItemType> types= workItemServer.findWorkItemTypes(resolvedArea.getProjectArea(), null);
		List<String> actions= new ArrayList<String>();
		for (IWorkItemType type : types) {
			actions.add(SaveActionCalculator.getTypeAction(type.getIdentifier()));
		}

		int oldWorkflowIdIndex= -1;
		if (oldWorkflowId != null) {
			oldWorkflowIdIndex= actions.size();
			actions.add(SaveActionCalculator.getWorkflowChangeAction());
		}

		boolean[] allowed= checkPermissions(processArea, "com.ibm.team.workitem.operation.workItemSave", actions, false); //$NON-NLS-1$
		boolean checkWorkflow= oldWorkflowId != null && !allowed[oldWorkflowIdIndex];
		List<String> filtered= new ArrayList<String>();
		for (int i= 0; i < allowed.length; i++) {
			if (allowed[i] && i < types.size()) {
				IWorkItemType type= types.get(i);
				if (!checkWorkflow || !workflowDiffers(oldWorkflowId, type)) {
					filtered.add(type.getIdentifier());
				}
			}
		}
		return filtered.toArray(new String[filtered.size()]);
	}

	public int findMaxWorkItemId() throws TeamRepositoryException {
		return findMaxId(MAX_WORKITEM_ID_QUERY);
	}

	public int findMaxAttachmentId() throws TeamRepositoryException {
		return findMaxId(MAX_ATTACHMENT_ID_QUERY);
	}

	public boolean allowProcessScripts() throws TeamRepositoryException {
		return getBooleanConfigProperty("process.scripts.enabled"); //$NON-NLS-1$
	}

	/**
	 * Runs the max query through the internal transaction service; an empty result or a null
	 * maximum (no rows yet) gives 0, so the first id handed out is 1.
	 */
	private int findMaxId(final IDataQuery maxIdQuery) throws TeamRepositoryException {
		IInternalTransactionService transactionService= (IInternalTransactionService) getService(IInternalTransactionService.class);
		return (Integer) transactionService.runInTransaction(true, new IRepositoryRunnable<Integer>() {
			public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IComponentMetadataProviderManagerService cmpms= (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
				IMappingService mappingService= (IMappingService) getService(IMappingService.class);

				List<Object[]> result= txMediator.queryData(cmpms, mappingService, (AstQuery) maxIdQuery, IQueryService.EMPTY_PARAMETERS, Boolean.FALSE, new UUID[] {});
				Number max= result.isEmpty() ? null : (Number) result.get(0)[0];
				return max == null ? 0 : max.intValue();
			}
		}) ;
	}

	/**
	 * Compares the old workflow id with the workflow of the type's category; two nulls count as
	 * the same workflow.
	 */
	private boolean workflowDiffers(String oldWorkflowId, IWorkItemType newType) {
		IWorkItemServer workItemServer= (IWorkItemServer) getService(IWorkItemServer.class);
		WorkflowManager workflowManager= (WorkflowManager) workItemServer.getWorkflowManager();
		String newWorkflowId= workflowManager.getWorkflowIdForCategory(newType.getProjectArea(), newType.getCategory(), false, null);
		return oldWorkflowId != newWorkflowId && (oldWorkflowId == null || !oldWorkflowId.equals(newWorkflowId));
	}

	/**
	 * Fetches the complete process area and asks its server process which actions are permitted,
	 * either without or with the process area as context. The answers are indexed like the actions
	 * list.
	 */
	private boolean[] checkPermissions(IProcessAreaHandle handle, String operationId, List<String> actions, boolean projectPermission) throws TeamRepositoryException {
		IProcessArea processArea= (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess= ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		if (projectPermission)
			return serverProcess.getPermittedActions(operationId, actions.toArray(new String[actions.size()]));
		return serverProcess.getPermittedActions(processArea, operationId, actions.toArray(new String[actions.size()]));
	}

	/**
	 * Starts the post-save and post-delete participant registries and creates the three
	 * distributed holders under class-name-based keys. A failure is only logged, which leaves the
	 * holders null.
	 */
	@Override
	protected void activate() {
		super.activate();
		WorkItemPostSaveParticipantRegistry.getInstance().start();
		WorkItemPostDeleteParticipantRegistry.getInstance().start();
		try {
			IDistributedOperationService distributedOperationService= (IDistributedOperationService) getService(IDistributedOperationService.class);
			fDistributedMaxWorkItemIdValue= distributedOperationService.getValueHolder(getClass().getName() + MAX_WORKITEM_ID, new IntegerValueSerializer());
			fDistributedMaxAttachmentIdValue= distributedOperationService.getValueHolder(getClass().getName() + MAX_ATTACHMENT_ID, new IntegerValueSerializer());
			fDistributedProcessSpecItemsStates= distributedOperationService.getMap(getClass().getName() + PROCESS_SPEC_ITEMS_STATES, new UUIDKeySerializer(), new UUIDValueSerializer());
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	/**
	 * Stops the registries first; any throwable from destroying the holders is logged, so
	 * super.deactivate() still runs.
	 */
	@Override
	protected void deactivate() {
		WorkItemPostSaveParticipantRegistry.getInstance().stop();
		WorkItemPostDeleteParticipantRegistry.getInstance().stop();
		try {
			fDistributedMaxWorkItemIdValue.destroy();
			fDistributedMaxAttachmentIdValue.destroy();
			fDistributedProcessSpecItemsStates.destroy();
		} catch (Throwable e) {
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getMessage(), e)); //$NON-NLS-1$
		}
		super.deactivate();
	}

	/**
	 * For each handle, reapplies the work item's current type to it (old and new type are the
	 * same) and saves it. Work items or types that cannot be found are skipped. Only failures are
	 * added to the result, so an empty result means nothing failed. An exception for one item does
	 * not stop the others.
	 */
	public MultiSaveResultDTO updateWorkItemAttributes(IWorkItemHandle[] workItems) {
		IAuditableServer auditableServer= getAuditableServer();
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		MultiSaveResultDTO resultDTO= RcpFactory.eINSTANCE.createMultiSaveResultDTO();
		for (IWorkItemHandle handle : workItems) {
			try {
				IWorkItem workItem= (IWorkItem) auditableServer.resolveAuditable(handle, IWorkItem.SMALL_PROFILE.createExtension(IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES), null);
				if (workItem != null) {
					IWorkItem workingCopy= (IWorkItem) workItem.getWorkingCopy();
					IWorkItemType type= workItemServer.findWorkItemType(workingCopy.getProjectArea(), workingCopy.getWorkItemType(), null);
					if (type != null) {
						workItemServer.updateWorkItemType(workingCopy, type, type, null);
						IStatus status= workItemServer.saveWorkItem2(workingCopy, null, null);
						if (!status.isOK()) {
							SaveResultDTO result= createSaveResult(status, null, null, null);
							resultDTO.getSaveResults().add(result);
						}
					}
				}
			} catch (TeamRepositoryException e) {
				SaveResultDTO result= createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getLocalizedMessage(), e), null, null, null); //$NON-NLS-1$
				resultDTO.getSaveResults().add(result);
			}
		}
		return resultDTO;
	}

	/**
	 * A null or empty array is a no-op. Attachments are deleted one at a time under process
	 * advice, and an exception stops the remaining deletions.
	 */
	@Override
	public void deleteAttachments(IAttachmentHandle[] attachments) throws TeamRepositoryException {
		if (attachments == null || attachments.length <= 0) {
			return;
		}

		IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
		ILinkServiceLibrary linkService= (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		for (IAttachmentHandle cur : attachments) {
			deleteAttachment(cur, itemService, linkService);
		}
	}

	/**
	 * Returns one status per handle, in order. An empty request gives a single OK. Each deletion's
	 * report decides severity and description. An exception becomes a WARNING, with any operation
	 * report attached from the exception data. A failing item does not stop the others.
	 */
	@Override
	public StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] workItems) throws TeamRepositoryException {
		if (workItems == null || workItems.length == 0) {
			return new StatusResultDTO[] {
				createStatusResult(Status.OK_STATUS)
			};
		}
		IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
		StatusResultDTO[] result= new StatusResultDTO[workItems.length];
		for (int idx= 0; idx < workItems.length; idx++) {
			IWorkItemHandle cur= workItems[idx];
			try {
				IOperationReport report= deleteWorkItem(cur, itemService);
				result[idx]= (report == null) ? createStatusResult(Status.OK_STATUS) : createStatusResult(new Status(report.getSeverity(), "com.ibm.team.workitem.service", report //$NON-NLS-1$
						.getDescription()));
				result[idx].setOperationReport(report);
			} catch (TeamRepositoryException ex) {
				result[idx]= createStatusResult(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", ex.getLocalizedMessage(), ex)); //$NON-NLS-1$
				Object data= ex.getData();
				if (data instanceof IOperationReport) {
					result[idx].setOperationReport((IOperationReport) data);
				}
			}
		}
		return result;
	}

	/**
	 * Advises the deletion as the "delete" action of the attachment save operation in the
	 * attachment's project area; the advised run removes the item, its full-text entry and its
	 * links.
	 */
	private void deleteAttachment(final IAttachmentHandle attachmentHandle, final IRepositoryItemService itemService, final ILinkServiceLibrary linkService)
			throws TeamRepositoryException {
		final IAuditableServer auditableServer= getAuditableServer();
		IAttachment attachment= (IAttachment) itemService.fetchItem(attachmentHandle, IAttachment.SMALL_PROFILE.getPropertiesArray());
		IProjectArea projectArea= (IProjectArea) itemService.fetchItem(attachment.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT.getPropertiesArray());

		AdvisableOperation operation= new ProjectOperation("com.ibm.team.workitem.server.saveAttachment", null, projectArea) { //$NON-NLS-1$
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				plainDeleteAttachment(attachmentHandle, itemService, auditableServer);
				plainDeleteAttachmentLinks(attachmentHandle, linkService);
				return null;
			}

			public String[] getActions() {
				return new String[] {
					"delete" //$NON-NLS-1$
				};
			}
		};

		IAuditableCommonProcess process= auditableServer.getProcess(projectArea, null);
		process.adviseAndExecute(operation, null);
	}

	private void plainDeleteAttachment(IAttachmentHandle attachment, IRepositoryItemService itemService, IAuditableServer auditableServer) throws TeamRepositoryException {
		itemService.deleteItem(attachment);
		IFullTextService fullTextService= (IFullTextService) getService(IFullTextService.class);
		URIReference relativeRef= FulltextHelper.createPartialURIReference(attachment, auditableServer);
		fullTextService.delete(relativeRef, null);
	}

	/**
	 * Deletes every link the link service finds for the attachment, across all remaining result
	 * pages.
	 */
	private void plainDeleteAttachmentLinks(IAttachmentHandle attachment, ILinkServiceLibrary linkService) throws TeamRepositoryException {
		IItemReference reference= IReferenceFactory.INSTANCE.createReferenceToItem(attachment);
		ILinkQueryPage linksPage= linkService.findLinks(reference);
		linkService.deleteLinks(linksPage.getAllLinksFromHereOn());
	}

	/**
	 * A work item that is already gone returns null, which deleteWorkItems reports as OK. The
	 * delete is advised in the work item's process area, and the post-delete notification is
	 * queued in the same transaction after advice succeeds.
	 */
	private IOperationReport deleteWorkItem(IWorkItemHandle workItemHandle, final IRepositoryItemService itemService) throws TeamRepositoryException {
		final IAuditableServer auditableServer= getAuditableServer();
		IWorkItem workItem;
		try {
			workItem= (IWorkItem) itemService.fetchItem(workItemHandle, IWorkItem.SMALL_PROFILE.getPropertiesArray());
		} catch (ItemNotFoundException e1) {
			return null;
		}
		IWorkItemServer workItemServer= (IWorkItemServer) getService(IWorkItemServer.class);
		IProcessAreaHandle processAreaHandle= workItemServer.findProcessArea(workItem, null);
		IProcessArea processArea= (IProcessArea) itemService.fetchItem(processAreaHandle, ItemProfile.PROCESS_AREA_DEFAULT.getPropertiesArray());

		final IWorkItem workItem2= workItem;
		final AdvisableOperation operation= new AdvisableOperation("com.ibm.team.workitem.operation.workItemDelete", null, processArea) { //$NON-NLS-1$
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				itemService.deleteItem(workItem2);
				tryDeleteCalmBackLinks(workItem2);
				return null;
			}

			public String[] getActions() {
				return new String[] {
					"delete" //$NON-NLS-1$
				};
			}
		};
		final IAuditableCommonProcess process= auditableServer.getProcess(processArea, null);
		return (IOperationReport) runInTransaction(false, new ITransactionRunnable<IOperationReport>() {
			public IOperationReport run() throws TeamRepositoryException {
				IOperationReport report= process.adviseAndExecute(operation, null);
				WorkItemPostDeleteTask.notifyPostDelete(workItem2, getTransactionService());
				return report;
			}
		});
	}

	/**
	 * Groups the work item's outgoing links that have CALM link type information and URI targets
	 * by target URI. It then asks each target to remove the matching back links, one updater call
	 * per target. Problems are ignored by the updater, and a TeamRepositoryException is only
	 * logged as a warning, so the work item deletion still goes ahead.
	 */
	private void tryDeleteCalmBackLinks(IWorkItem item) throws TeamRepositoryException {
		final boolean ignoreProblems= true;
		final String workItemLocation= Location.namedLocation(item, getPublicRepositoryURL()).toString();
		ILinkServiceLibrary linkService= (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IHttpClient httpAccess= ((IHttpService) getService(IHttpService.class)).getHttpClient(!ignoreProblems);
		try {
			IItemReference reference= IReferenceFactory.INSTANCE.createReferenceToItem(item);
			ILinkQueryPage linksPage= linkService.findLinksBySource(reference);

			Map<URI, Set<ILink>> targets= new HashMap<URI, Set<ILink>>();
			for (ILink curLink : linksPage.getAllLinksFromHereOn()) {
				if (!CALMLinkTypeInformationRegistry.hasLinkTypeInformation(curLink.getLinkType())) {
					continue;
				}
				IReference targetRef= curLink.getTargetRef();
				if (!targetRef.isURIReference()) {
					continue;
				}
				URI uri= ((IURIReference) targetRef).getURI();
				if (!targets.containsKey(uri)) {
					targets.put(uri, new HashSet<ILink>());
				}
				targets.get(uri).add(curLink);
			}

			for (URI targetUri : targets.keySet()) {
				CALMBackLinkUpdater backLinkUpdater= new CALMBackLinkUpdater(workItemLocation, ""); //$NON-NLS-1$
				Collection<CALMBackLinkUpdater.BackLinkChange> backLinkChanges= new HashSet<CALMBackLinkUpdater.BackLinkChange>();
				for (ILink curLink : targets.get(targetUri)) {
					backLinkChanges.add(new CALMBackLinkUpdater.BackLinkChange(targetUri.toString(), curLink.getLinkTypeId(), CALMBackLinkUpdater.OperationType.REMOVE));
				}
				backLinkUpdater.updateBacklinks(httpAccess, backLinkChanges, ignoreProblems);
			}
		} catch (TeamRepositoryException ex) {
			WorkItemServicePlugin.getDefault().log(
					new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages.getServerString("WorkItemRepositoryService.ERROR_CLEANUP_BACKLINKS"), ex)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public int getNextWorkItemId() throws TeamRepositoryException {
		return getNextId(true);
	}

	public int getNextAttachmentId() throws TeamRepositoryException {
		return getNextId(false);
	}

	/**
	 * Compare-and-set loop over the shared counter. Example: the counter is empty and the database
	 * maximum is 41, so 42 is proposed against null. If another node stored 42 first, the set
	 * fails and the next round reads 42 and proposes 43. An interrupted thread ends the loop with
	 * a TeamRepositoryException.
	 */
	private int getNextId(boolean forWorkItems) throws TeamRepositoryException {
		IDistributedValue<Integer, TeamRepositoryException> value= forWorkItems ? fDistributedMaxWorkItemIdValue : fDistributedMaxAttachmentIdValue;
		Integer oldValue;
		Integer newValue;
		boolean updated;
		do {
			if (Thread.currentThread().isInterrupted()) {
				throw new TeamRepositoryException(new InterruptedException());
			}

			oldValue= value.get();
			if (oldValue == null)
				newValue= (forWorkItems ? findMaxWorkItemId() : findMaxAttachmentId()) + 1;
			else
				newValue= oldValue + 1;

			// compare-and-set
			updated= value.compareAndSet(oldValue, newValue);
		} while (!updated);
		return newValue.intValue();
	}

	@Override
	public void setChangeEventModifiedTime(IChangeEvent changeEvent, Timestamp modifiedTime) throws TeamRepositoryException {
		IChangeEventModifiedTimeService changeEventModifiedTimeService= (IChangeEventModifiedTimeService) getService(IChangeEventModifiedTimeService.class);
		changeEventModifiedTimeService.setChangeEventModifiedTime(changeEvent, modifiedTime);
	}

	public String[] fetchAllTags(final IAttribute attribute) throws TeamRepositoryException {
		return (String[]) TeamServiceContext.runAsAdmin(new ITransactionRunnable<String[]>() {
			public String[] run() throws TeamRepositoryException {
				return fetchTags(attribute);
			}
		});
	}

	/**
	 * Each query row holds a separated-string tag value that is parsed into individual tags in row
	 * order; the iterator is closed even when reading fails.
	 */
	private String[] fetchTags(IAttribute attribute) throws TeamRepositoryException {
		QueryIterator<String> iter= WorkItemQueries.distinctWorkItemTags(getAuditableServer(), attribute);
		Collection<String> tags= new ArrayList<String>();
		try {
			while (iter.hasNext(null)) {
				SeparatedStringList.parse(tags, iter.next(null));
			}
		} finally {
			iter.close();
		}
		return tags.toArray(new String[tags.size()]);
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	/**
	 * The URI from the work item server is encoded with UriUtil before it is returned; a null URI
	 * is returned as is.
	 */
	public String getConfigurationManagementUriByLinkType(String projectAreaId, String workItemId, String linkTypeId) throws TeamRepositoryException {
		String configurationManagementUriByLinkType= null;
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		configurationManagementUriByLinkType= workItemServer.getConfigurationManagementUriByLinkType(projectAreaId, workItemId, linkTypeId);
		if (configurationManagementUriByLinkType != null) {
			configurationManagementUriByLinkType= UriUtil.encode(configurationManagementUriByLinkType);
		}
		return configurationManagementUriByLinkType;
	}

	/**
	 * Encodes each non-null entry in place in the array returned by the work item server and
	 * returns that same array, with null entries left as they are.
	 */
	public String[] getConfigurationUrisForWorkItemForLinkTypes(String projectAreaId, String workItemId, String[] linkTypeIds) throws TeamRepositoryException {
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		String[] result= workItemServer.getConfigurationManagementUriForLinkTypes(projectAreaId, workItemId, linkTypeIds);
		for (int i= 0; i < result.length; i++) {
			if (result[i] != null) {
				result[i]= UriUtil.encode(result[i]);
			}
		}
		return result;
	}

	public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IWorkItemServer workItemServer= (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		return workItemServer.hasOSLCLinkTypeMappings(projectArea);
	}
}
