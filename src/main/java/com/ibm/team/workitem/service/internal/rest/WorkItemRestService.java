/*
 * Serves the work item REST operations on the server. Public methods receive REST parameter
 * objects (a few take none), turn their string ids into item handles, and read or change work
 * items, categories, releases, contributors and project settings through the work item server and
 * the auditable server. Results come back as DTOs built by IDTOConversionService, UIItemConverter
 * or RestFactory. Save requests build working copies in updateWorkItem, apply link, attribute and
 * approval commands to them, and hand the resulting WorkItemWrapper objects to saveWorkItems. The
 * move, split, single, multi and bulk save requests fold TeamRepositoryExceptions into
 * OperationReportDTOs through the updateOperationReport overloads instead of throwing them. The
 * class declares only static fields, so per-request state such as the editor Context, the
 * contributor DTO cache and the recursion stack is passed along as arguments.
 */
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
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IComments;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.ServerSplitWorkItemOperation;
import java.util.Locale;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.AttributeTypePresentationIdBindingManager;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.EditorPresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDetectionConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.PagePresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.PresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.QuickInformationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.SectionPresentationDTO;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.rest.query.GroupingProvider;
import com.ibm.team.workitem.service.internal.text.ServerLinkDetectorHelper;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.internal.util.SafeSimpleDataFormat;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.internal.PropertiesManager;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.web.rest.dto.UIItemSetDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemEditableProperties;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.service.IAuditableServer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.internal.rest.dto.PickerDescriptionDTO;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.PickerType;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ServiceDocument;
import com.ibm.team.calm.foundation.common.linking.PickerDescription;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.workitem.common.internal.model.TypeAttributeType;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.ProcessNatureSupport;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.util.AttributesAdvisorHelper;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.ISubscriptions;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.web.rest.dto.ApprovalDescriptorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemLinkDTO;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MailConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemCategoryDTO;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import java.net.URI;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.workitem.common.internal.util.CategoriesManager;
import com.ibm.team.workitem.common.internal.util.CategoryTreeNode;
import com.ibm.team.workitem.common.internal.web.rest.dto.WikiDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTeamAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTimeLineDTO;
import com.ibm.team.workitem.common.internal.wiki.transformer.AuditableCommonVariableResolver;
import com.ibm.team.workitem.common.internal.wiki.transformer.DefaultReferenceDetector;
import com.ibm.team.workitem.common.internal.wiki.transformer.Transformer;
import com.ibm.team.workitem.common.internal.wiki.transformer.WorkItemAttachmentReferenceTransformer;
import com.ibm.team.workitem.common.model.CategoryId;
import java.util.TreeMap;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.model.Category;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProcessAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProjectAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeCodeDTO;
import java.util.LinkedList;

/**
 * Implements the work item REST services.
 */
@SuppressWarnings("nls")
public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    /**
     * Pseudo attribute id that is part of ATTRIBS_TO_RETURN; getValues answers it with the
     * workflow actions open from the given state, or with an empty array when no workflow info is
     * known.
     */
    private static final String ACTION_VALUES = "actionValues"; //$NON-NLS-1$

    private static final String ACTION_ATTRIBUTE = "action"; //$NON-NLS-1$

    /**
     * Text fragments of the attachment argument string that createWorkItemDTOFromWorkItem builds,
     * for example size=2048&modified=<formatted timestamp>.
     */
    private static final String SIZE_EQUALS = "size="; //$NON-NLS-1$

    private static final String AND_MODIFIELD_EQUALS = "&modified="; //$NON-NLS-1$

	// presentation kinds that stand for an attribute, paired by index with PRESENTATION_ATTRIBUTES
	private static List<String> PRESENTATION_KINDS = Arrays.asList("com.ibm.team.workitem.kind.internal.discussion"); //$NON-NLS-1$

    private static List<Identifier<IAttribute>> PRESENTATION_ATTRIBUTES = Arrays.asList(WorkItemAttributes.COMMENTS);

    /**
     * Attributes whose value sets getAllValues and postGetAllValues return when the request names
     * no ids; the work item's own editable enumeration, item and tag custom attributes are added
     * on top of these.
     */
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
    
	/**
	 * Per-request holder for the project area's resolved project links. getEditorPresentation
	 * fills it once and passes it down through handleTabs, handleSections and handlePresentations,
	 * so isVisible can check links without resolving them again for each presentation.
	 */
	private static class Context {
		List<IProjectLink> projectLinks;
	}

    /**
     * Attribute types that count as having a value set, next to enumerations and item types, when
     * choosing which custom attributes get their allowed values listed.
     */
    private static final List<String> VALUE_SET_TYPES = Arrays.asList("tags"); //$NON-NLS-1$

    /**
     * Link type and endpoint ids that acceptedLinkType compares, ignoring case, to decide which
     * links the breakdown structure follows.
     */
    private static final String PARENTWORKITEM_LINKTYPE = "com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$

    private static final String BLOCKSWORKITEM_LINKTYPE = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$

    private static final String CHILDREN_ENDPOINT_ID = "children"; //$NON-NLS-1$

    private static final String DEPENDSON_ENDPOINT_ID = "dependsOn"; //$NON-NLS-1$

    /**
     * Loads a draft, an existing or a new work item, switches its type when the request asks for
     * it, and converts it with its references into a WorkItemDTO; returns null when nothing is
     * loaded.
     */
    public WorkItemDTO getWorkItemDTO2(ParmsGetWorkItem2 parms) throws TeamRepositoryException {

        int includeFlags = 0;
        // Builds the include mask for the conversion: attributes 2, links 4, approvals 8 and
        // history 16 are on unless the request sets them false, while link history 32 is on only
        // when explicitly true. Example: includeLinks=false with nothing else set gives 2|8|16 =
        // 26.
        includeFlags |= RestUtils.isNullOrTrue(parms.includeAttributes) ? 2 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeLinks) ? 4 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeApprovals) ? 8 : 0;
        includeFlags |= RestUtils.isNullOrTrue(parms.includeHistory) ? 16 : 0;
        includeFlags |= RestUtils.isTrue(parms.includeLinkHistory) ? 32 : 0;

        IWorkItem workItem = null;
        // One-slot out array: loadDraftWorkItem stores the draft's references in slot 0; for
        // non-draft items the slot stays null and null references are passed to the conversion.
        IWorkItemReferences[] references = new IWorkItemReferences[1];

        IWorkItemServer workItemServer = WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);

        if (RestUtils.isParameterSet(parms.draftId)) {
            // A draft id takes priority over itemId and id; loadDraftWorkItem is reached through
            // the WorkItemServer class, hence the cast.
            workItem = ((WorkItemServer) workItemServer).loadDraftWorkItem(UUID.valueOf(parms.draftId), references);
        }
        else {

            // With neither an item UUID nor a numeric id, the request is treated as asking for a
            // fresh, unsaved work item in the given project area and type.
            boolean newWorkItem = !RestUtils.isParameterSet(parms.itemId) && !RestUtils.isParameterSet(parms.id);

            workItem = getWorkItem(parms.itemId, parms.id, newWorkItem, parms.projectAreaItemId, parms.typeId, parms.categoryItemId, null, null, null);
        }

        // getWorkItem yields null for example for a numeric id that is not a positive integer,
        // which this method passes on as a null DTO.
        if (workItem == null) {
            return null;
        }

        if (typeNeedsUpdate(workItem, parms.typeId, parms.projectAreaItemId)) {
            // The new type is looked up in the requested project area when one is given, otherwise
            // in the item's current one; the old type always comes from the item's current project
            // area and current type id.
            IProjectAreaHandle newProjectArea = RestUtils.isParameterSet(parms.projectAreaItemId) ? RestUtils.getProjectArea(parms.projectAreaItemId)
                    : workItem.getProjectArea();
            IWorkItemType oldType = workItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
            IWorkItemType newType = workItemServer.findWorkItemType(newProjectArea, parms.typeId, null);
            // updateWorkItemType changes the item it is given, so a working copy is taken first;
            // the returned DTO then shows the item with its new type, unsaved.
            workItem = (IWorkItem) workItem.getWorkingCopy();
            workItemServer.updateWorkItemType(workItem, newType, oldType, null);
        }

        return getService(IDTOConversionService.class).convertResolvedWorkItemWithReferences(workItem, parms.attributes, includeFlags, references[0],
                RestUtils.isTrue(parms.absoluteURIs));
    }

    /**
     * True only when a typeId is given and either it differs from the item's type or a project
     * area id is given that differs from the item's. Example: an item of type task in project P
     * with typeId task and projectAreaItemId Q gives true; typeId task with no project area id
     * gives false.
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

    /**
     * Converts the items named by state ids; attributes (2) are always included, links (4) and
     * approvals (8) unless the request sets them false. Example: includeApprovals=false gives a
     * mask of 6.
     */
    public WorkItemDTO[] getWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException {

        int includeFlags = 2;
        includeFlags |= (RestUtils.isNullOrTrue(parameters.includeLinks) ? 4 : 0);
        includeFlags |= (RestUtils.isNullOrTrue(parameters.includeApprovals) ? 8 : 0);

        IWorkItemHandle[] stateHandles = getStateHandles(parameters.s);

        return ((IDTOConversionService) getService(IDTOConversionService.class)).convertWorkItems(stateHandles, parameters.a, includeFlags, false);

    }

    public WorkItemDTO[] postGetWorkItems(ParmsGetWorkItems parameters) throws TeamRepositoryException {
        // Delegates unchanged to getWorkItems, so both forms give the same result.
        return getWorkItems(parameters);
    }

    /**
     * Convert an array of state ids to an array of state handles.
     */
    private IWorkItemHandle[] getStateHandles(String[] s) {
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

        // Attributes and links (2|4 = 6) are always loaded, because the recursion reads the link
        // types of each converted DTO.
        int includeFlags = 2;
        includeFlags |= 4;

        // A work item context to avoid infinite recursion loops given there can be circular references in the links
        Stack<String> workItemStack = new Stack<String>();

        // One tree per requested id, in request order; the stack is empty again between roots, so
        // items reached under one root can appear again under another.
        WorkItemDTO[] workItems = new WorkItemDTO[parameters.s.length];

        for (int i = 0; i < workItems.length; i++) {
            workItems[i] = fetchLinkedWorkItems(parameters.s[i], parameters.a, includeFlags, workItemStack);
        }
        return workItems;
    }

    /**
     * Converts one item and then, depth first, every item on its accepted link ends, attaching
     * each converted child as the link's target. The stack holds only the ids on the current path,
     * so in a cycle where A links to B and B links back to A the link back to A keeps no target,
     * while an item reached along two separate paths is converted once per path.
     */
    private WorkItemDTO fetchLinkedWorkItems(String itemId, String[] attributes, int includeFlags, Stack<String> workItemStack) throws TeamRepositoryException {
        IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createStateHandle(IWorkItem.ITEM_TYPE, itemId);
        WorkItemDTO workitem = ((IDTOConversionService) getService(IDTOConversionService.class)).convertWorkItem(workItemHandle, attributes, includeFlags, false);

        /* Track the workitem */
        workItemStack.push(itemId);

        // Link types come from the converted DTO, so only links loaded through include bit 4 are
        // followed.
        for (Iterator<?> linkTypeIter = workitem.getLinkTypes().iterator(); linkTypeIter.hasNext();) {
            LinkTypeDTO linkType = (LinkTypeDTO) linkTypeIter.next();
            if (acceptedLinkType(linkType)) {
                for (Iterator<?> linkIter = linkType.getLinkDTOs().iterator(); linkIter.hasNext();) {
                    LinkDTO link = (LinkDTO) linkIter.next();

                    String linkedItemId = link.getItemId();
                    // Avoid infinite recursion loop
                    if (!workItemStack.contains(linkedItemId)) {
                        WorkItemDTO fetchedWorkItem = fetchLinkedWorkItems(linkedItemId, attributes, includeFlags, workItemStack);
                        // The target is set on the LinkDTO itself, so the returned tree nests full
                        // WorkItemDTOs inside link DTOs.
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

        // Ids are compared ignoring case, and each link type is accepted only with its own
        // endpoint: parent links only from the children end and blocks links only from the
        // dependsOn end, so the parent end and the blocks end are not followed.
        if ((linkType.getId().equalsIgnoreCase(PARENTWORKITEM_LINKTYPE) && linkType.getEndpointId().equalsIgnoreCase(CHILDREN_ENDPOINT_ID))
                || (linkType.getId().equalsIgnoreCase(BLOCKSWORKITEM_LINKTYPE) && linkType.getEndpointId().equalsIgnoreCase(DEPENDSON_ENDPOINT_ID))) {
            return true;
        }

        return false;
    }

    /**
     * Moves or copies a work item into another project area and reports the result; a
     * TeamRepositoryException becomes an error report instead of being thrown.
     */
    public OperationReportDTO postMoveWorkItem(ParmsPostWorkItem2 parameters) {

        // The target project area is required; checkParameter rejects the request before any work
        // item is loaded.
        RestUtils.checkParameter(parameters.projectAreaItemId);

        OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
        try {

            // handleMove is false so updateWorkItem only applies the client's edits; the
            // cross-project operation is run here with the move and attachment flags from the
            // request.
            WorkItemWrapper wrapper = updateWorkItem(parameters, false);

            IProjectAreaHandle targetProject = RestUtils.getProjectArea(parameters.projectAreaItemId);

            boolean isMove = RestUtils.isTrue(parameters.move);
            boolean toCopyAttachments = RestUtils.isTrue(parameters.copyAttachments);

            IContentService contentService = getService(IContentService.class);
            ServerCopyToProjectOperation operation = new ServerCopyToProjectOperation(targetProject, isMove, false, toCopyAttachments);

            // Returns the wrapper of the item in the target project; copy problems are collected
            // on the operation rather than thrown.
            WorkItemWrapper moved = operation.run(wrapper, getWorkItemServer(), getLinkServiceLibrary(), contentService);

            for (CopyToProjectOperation.CopyProblem problem : operation.getCopyProblems()) {
                // Each copy problem becomes a warning info, so a move that succeeds with problems
                // is still reported with its work item.
                ReportInfoDTO dto = createReportInfo(problem);
                operationReportDTO.getInfos().add(dto);

            }

            // Include mask 2|4|8: attributes, links and approvals, with the same bit meaning as in
            // getWorkItemDTO2.
            int flags = 14;

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            WorkItemDTO movedDTO = conversionService.convertResolvedWorkItemWithReferences(moved.getWorkItem(), new String[0], flags, moved.getReferences(),
                    RestUtils.isTrue(parameters.absoluteURIs));

            if (isMove) {
                // When moved, the state id refers to the new work item, so set it to be same as the old work item
                UUID predecessorStateId = ((WorkItem) wrapper.getWorkItem()).getWorkingCopyPredecessor();
                if (predecessorStateId != null) {
                    movedDTO.setStateId(predecessorStateId.getUuidValue());
                }
            }

            operationReportDTO.setOperationName(operation.getName());
            operationReportDTO.setWorkItem(movedDTO);
            // 0 when there were no copy problems, otherwise 2, the warning level that
            // createReportInfo also gives each problem info.
            operationReportDTO.setSeverity(operation.getCopyProblems().isEmpty() ? 0 : 2);
            return operationReportDTO;

        }
        catch (TeamRepositoryException e) {
            // Any repository failure, including one from updateWorkItem, becomes an error report
            // with no work item set.
            updateOperationReport(operationReportDTO, Messages.getString("WorkItemRestService.MOVE_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
        return operationReportDTO;
    }

    /*
     * Creates a ReportInfoDTO that describes a single copy problem
     */
    private ReportInfoDTO createReportInfo(CopyToProjectOperation.CopyProblem problem) {
        // Copy problems carry only a summary, so the info has no description and always warning
        // severity 2.
        ReportInfoDTO dto = RestFactory.eINSTANCE.createReportInfoDTO();
        dto.setSeverity(2);
        dto.setSummary(problem.getSummary());
        return dto;
    }

    /**
     * Saves one work item from its client edits and returns a report holding only the properties
     * that changed; stale data, advisor vetoes and other repository failures are turned into error
     * reports.
     */
    public OperationReportDTO postWorkItem2(ParmsPostWorkItem2 parameters) {
        OperationReportDTO operationReportDTO = createEmptyOperationReport();
        // Stays -1 until the wrapper is built, so a stale failure before that binds an empty
        // string into the message instead of an id.
        int id = -1;

        try {
            WorkItemWrapper wrapper = updateWorkItem(parameters, true);
            id = wrapper.getWorkItem().getId();

            IWorkItemReferences baseWorkItemReferences = null;
            // References of the base state are resolved before the save so they can be compared
            // with the saved links afterwards; new items have no base and pass null.
            if (wrapper.getBaseWorkItem() != null) {
                baseWorkItemReferences = getWorkItemServer().resolveWorkItemReferences(wrapper.getBaseWorkItem(), null);
            }

            // The diff of base against the edited copy, taken before the save changes the copy.
            Set<String> modifiedProperties = calculateModifiedProperties(wrapper);

            getWorkItemServer().saveWorkItems(Collections.<IWorkItemWrapper> singletonList(wrapper));

            // include the properties that were modified by the save itself
            modifiedProperties.addAll(calculateModifiedProperties(wrapper));

            IWorkItemReferences newWorkItemReferences = getWorkItemServer().resolveWorkItemReferences(wrapper.getWorkItem(), null);

            int flags = 2;

            // Approvals are converted only when the approval descriptors or the approvals changed.
            if (modifiedProperties.contains(IWorkItem.APPROVAL_DESCRIPTORS_PROPERTY) || modifiedProperties.contains(IWorkItem.APPROVALS_PROPERTY)) {
                flags |= 8;
            }

            // Links are converted when the client sent link commands, which leaves references set
            // in the wrapper, or when the links differ between base and saved state.
            if (wrapper.getReferences() != null || WorkItemDiffReport.linksUpdated(baseWorkItemReferences, newWorkItemReferences)) {
                flags |= 4;
            }

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            // Only the modified properties are converted; for a new item the set is empty because
            // there is no base to diff against.
            WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(wrapper.getWorkItem(), modifiedProperties.toArray(new String[modifiedProperties.size()]),
                    flags, RestUtils.isTrue(parameters.absoluteURIs));

            operationReportDTO.setSeverity(0);
            operationReportDTO.setWorkItem(workItemDTO);

        }
        catch (StaleDataException e) {

            // A stale save means another change was stored after the state the client edited; the
            // message names the work item id when it is known.
            String message = NLS.bind(Messages.getClientString("WorkItemRestService.PATTERN_SAVE_FAILED"),//$NON-NLS-1$
                    id > -1 ? id : "", new Object[0]); //$NON-NLS-1$
            updateOperationReport(operationReportDTO, Messages.getClientString("WorkItemRestService.SAVE_CONFLICT"), message);//$NON-NLS-1$

        }

        catch (TeamOperationCanceledException x) {
            // An advisor or participant stopped the save; its report name, severity and infos are
            // copied over.
            updateOperationReport(operationReportDTO, x);
        }
        catch (TeamRepositoryException x) {
            // A CoreException cause passes its status code to the client; any other cause gives
            // code 0.
            int causeStatusCode = 0;
            if (x.getCause() instanceof CoreException) {
                causeStatusCode = ((CoreException) x.getCause()).getStatus().getCode();
            }
            updateOperationReport(
                    operationReportDTO,
                    Messages.getClientString("WorkItemRestService.SAVE_FAILED"), //$NON-NLS-1$
                    x.getLocalizedMessage(), causeStatusCode);
        }

        // Raises the report to the highest info severity; on success there are no infos and the
        // report keeps severity 0.
        updateOperationReportSeverity(operationReportDTO);

        return operationReportDTO;
    }

    /**
     * Saves several work items in one call. Each element of postWorkItemParams is the JSON of a
     * ParmsPostWorkItem2; all are prepared first and only then saved together, so a failure while
     * preparing any of them saves none, and failed saves list the affected items in
     * problemWorkItems.
     */
    public MultiOperationReportDTO postWorkItemN(ParmsPostWorkItemN parms) {
        MultiOperationReportDTO result = RestFactory.eINSTANCE.createMultiOperationReportDTO();
        // An empty request returns an empty report without touching the repository.
        if (parms.postWorkItemParams.length == 0) {
            return result;
        }

        try {

            List<IWorkItemWrapper> toSave = new ArrayList<IWorkItemWrapper>();
            List<ParmsPostWorkItem2> allParams = new ArrayList<ParmsPostWorkItem2>();
            for (String serializedPostWorkItemParams : parms.postWorkItemParams) {
                JSONObject parsed;
                try {
                    parsed = JSONObject.parse(new StringReader(serializedPostWorkItemParams));
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }

                // Build a ParamsPostWorkItem2 that should match what has been parsed from the JSON
                ParmsPostWorkItem2 params = new ParmsPostWorkItem2();
                // Copies every public field of ParmsPostWorkItem2 whose name appears as a JSON
                // key; keys with no matching field are ignored and fields with no key keep their
                // defaults.
                for (Field field: ParmsPostWorkItem2.class.getFields()) {
                    try {
                        Object value = parsed.get(field.getName());
                        if (value != null) {
                            // JSON arrays are turned into String[]; an array field of any other
                            // component type is refused.
                            if (field.getType().isArray() && (value instanceof JSONArray)) {
                                if (!String.class.equals(field.getType().getComponentType())) {
                                    throw new TeamRepositoryException("Unsupported field type");
                                }
                                JSONArray jsonArray = (JSONArray) value;
                                int size = jsonArray.size();
                                String[] array = new String[size];
                                for (int valueIndex = 0; valueIndex < size; valueIndex++) {
                                    Object currentValue = jsonArray.get(valueIndex);
                                    // Elements are converted with String.valueOf and nulls are
                                    // kept, so [3, null, "x"] becomes {"3", null, "x"}.
                                    array[valueIndex] = currentValue == null ? null : String.valueOf((Object) jsonArray.get(valueIndex));
                                }
                                value = array;
                            }
                            // Scalars are set as parsed; a JSON type that does not fit the field
                            // makes Field.set throw, and the catch below wraps that, like the
                            // refusal above, in a TeamRepositoryException.
                            field.set(params, value);
                        }
                    } catch (Exception e) {
                        throw new TeamRepositoryException(e);
                    }
                }

                allParams.add(params);
                // Params and wrappers are kept at the same index so each request's absoluteURIs
                // flag can be found after the save.
                toSave.add(updateWorkItem(params, true));
            }

            IWorkItemServer workItemServer = getWorkItemServer();
            // One save call for all wrappers.
            workItemServer.saveWorkItems(toSave);

            IDTOConversionService conversionService = getService(IDTOConversionService.class);
            for (int i = 0; i < toSave.size(); i++) {
                IWorkItemWrapper wrapper = toSave.get(i);

                boolean isAbsoluteUri = RestUtils.isTrue(allParams.get(i).absoluteURIs);
                // The diff is taken after the save, so it compares each base with the saved state.
                Set<String> modifiedProperties = calculateModifiedProperties(wrapper);
                // Every DTO uses one fixed include mask, unlike postWorkItem2, which derives its
                // mask from the changes.
                WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(wrapper.getWorkItem(), modifiedProperties.toArray(new String[modifiedProperties.size()]), 16777167, isAbsoluteUri);
                result.getWorkItems().add(workItemDTO);
            }
            result.setSeverity(0);
            return result;
        } catch (StaleDataException x) {
            Throwable cause = x.getCause();
            // Only a MultiStaleDataException cause lists the conflicting items; the item ids of
            // their work item bases are reported so the client can mark them.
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
            // The operation data of a save is a SaveParameter; its new state identifies the item
            // the advisors stopped.
            IOperationReport operationReport = x.getReport();
            result.setOperationName(operationReport.getName());
            result.setMessage(x.getLocalizedMessage());
            result.setSeverity(operationReport.getSeverity());
            AdvisableOperation operation = operationReport.getOperation();
            Object operationData = operation.getOperationData();
            IAuditable auditable = ((SaveParameter) operationData).getNewState();
            result.getProblemWorkItems().add(auditable.getItemId().getUuidValue());
            result.setProblemCode("PreconditionFailure"); //$NON-NLS-1$
            for (IReportInfo reportInfo : operationReport.getInfos()) {
                result.getInfos().add(createReportInfoDTO(reportInfo));

                // One permission-denied info anywhere in the report turns the problem code into
                // PermissionDenied; later infos do not set it back.
                if (reportInfo.getIdentifier().equals("com.ibm.team.process.internal.permissionDenied")) { //$NON-NLS-1$
                    result.setProblemCode("PermissionDenied"); //$NON-NLS-1$
                }
            }
            return result;
        } catch (TeamRepositoryException x) {
            // Other failures keep the conflict summary and pass on the CoreException status code,
            // if any.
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
        // A new item has no base, so the result stays empty.
        if (wrapper.getBaseWorkItem() != null) {
            WorkItemDiffReport diffReport = new WorkItemDiffReport(wrapper.getBaseWorkItem(), wrapper.getWorkItem(), workItemServer);

            Set<String> affectedAttribute = diffReport.getAffectedAttributes();

            for (String attributeId : affectedAttribute) {
                // The diff reports attribute ids; those with no attribute in the item's project
                // area are dropped, the rest are added by identifier.
                IAttribute attribute = workItemServer.findAttribute(wrapper.getWorkItem().getProjectArea(), attributeId, null);
                if (attribute != null) {
                    properties.add(attribute.getIdentifier());
                }
            }
            // Synthetic attributes reported by the diff are added as well.
            properties.addAll(diffReport.getAffectedSyntheticAttributes());
            properties.add(IWorkItem.ID_PROPERTY); // mandatory field in DTO
        }
        return properties;

    }

	/**
	 * Answers with the strings true or false, depending on whether the project area's process
	 * configuration uses time remaining.
	 */
	@Override
	public String getUsesTimeRemaining(ParmsGetUsesTimeRemaining parameters) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(parameters.projectAreaItemId);
		ProcessConfigurationManager processConfiguration = (ProcessConfigurationManager) getWorkItemServer().getWorkItemConfiguration();
		if (processConfiguration.usesTimeRemaining(projectAreaHandle, null)) {
			return "true"; //$NON-NLS-1$
		} else {
			return "false"; //$NON-NLS-1$
		}
	}

	/**
	 * Splits a work item that has time spent, optionally giving the new part to another owner, and
	 * returns a report with the item's id; copy problems become warnings and repository failures
	 * an error report.
	 */
	@Override
	public OperationReportDTO postSplitWorkItem(ParmsPostSplitWorkItem parameters) {
		OperationReportDTO operationReportDTO = createEmptyOperationReport();
		// These assertions throw runtime errors that the catch below does not handle, so a missing
		// state or item id fails the request itself rather than yielding a report.
		Assert.isNotNull(parameters.stateId);
		Assert.isNotNull(parameters.itemId);
		try {
			IWorkItem workItemOriginal = fetchWorkItemState(parameters.itemId, parameters.stateId);
			IWorkItem workingCopyOriginal = (IWorkItem) workItemOriginal.getWorkingCopy();

			// Only items with positive time spent can be split; the message of this exception
			// becomes the description of the error report.
			if (((WorkItem) workingCopyOriginal).getTimeSpent() <= 0) {
				throw new TeamRepositoryException(Messages.getString("WorkItemRestService.CHECK_TIMESPENT")); //$NON-NLS-1$
			}
			IContributorHandle newOwner = null;
			// An empty newOwnerId keeps newOwner null.
			if (!parameters.newOwnerId.equals("")) { //$NON-NLS-1$
				newOwner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parameters.newOwnerId);
			}

			ServerSplitWorkItemOperation operation = new ServerSplitWorkItemOperation();
			// The operation returns the working copy to report on; the DTO below is built from it.
			workingCopyOriginal = operation.run(workingCopyOriginal, newOwner, getWorkItemServer());

			for (CopyToProjectOperation.CopyProblem problem : operation.getCopyProblems()) {
				ReportInfoDTO dto = createReportInfo(problem);
				operationReportDTO.getInfos().add(dto);
			}

			IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
			// Only the ID property is converted, with include mask 2.
			WorkItemDTO workItemDTO = conversionService.convertResolvedWorkItem(workingCopyOriginal,
					new String[] { IWorkItem.ID_PROPERTY }, 2, RestUtils.isTrue(parameters.absoluteURIs));
			operationReportDTO.setSeverity(operation.getCopyProblems().isEmpty() ? IStatus.OK : IStatus.WARNING);
			operationReportDTO.setWorkItem(workItemDTO);
		} catch (TeamRepositoryException e) {
			updateOperationReport(operationReportDTO, Messages.getString("WorkItemRestService.SPLIT_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
		}
		return operationReportDTO;
	}

	/**
	 * Builds the working copy a save will store: loads the base state or creates a new item,
	 * optionally moves it across projects, then applies in order the link commands, the
	 * copied-from comment, the attribute commands, the approval commands and the workflow action.
	 * The base item is kept in the returned wrapper so callers can diff it; nothing is saved here.
	 */
	private WorkItemWrapper updateWorkItem(ParmsPostWorkItem2 parameters, boolean handleMove) throws TeamRepositoryException {
		// Identifiers and values are parallel arrays; values[i] is the value for identifiers[i].
		Assert.isLegal(parameters.attributeIdentifiers == null || parameters.attributeIdentifiers.length == parameters.attributeValues.length);
		IWorkItem baseWorkItem = null;
		IWorkItem workingCopy = null;
		IWorkItemReferences references = null;
		// A missing state id means the client is creating a new item.
		boolean isNewWorkItem = !RestUtils.isParameterSet(parameters.stateId);
		if (!isNewWorkItem) {
			// The base is fetched at the exact state the client edited, so a later save can detect
			// a newer stored state.
			baseWorkItem = fetchWorkItemState(parameters.itemId, parameters.stateId);
			workingCopy = (IWorkItem) baseWorkItem.getWorkingCopy();

			if (handleMove) {
				// With handleMove set, a project area id different from the item's moves the
				// working copy before any edit; the move's references are kept so link commands
				// act on the moved item.
				if (RestUtils.isParameterSet(parameters.projectAreaItemId)) {
					IProjectAreaHandle targetProject = RestUtils.getProjectArea(parameters.projectAreaItemId);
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
			// For new items a project area value among the attributes wins over projectAreaItemId,
			// and a type value is required.
			String projectAreaItemId = RestUtils.findValue(IWorkItem.PROJECT_AREA_PROPERTY, parameters.attributeIdentifiers,
					parameters.attributeValues);
			IProjectAreaHandle projectArea = RestUtils.getProjectArea(projectAreaItemId == null ? parameters.projectAreaItemId
					: projectAreaItemId);
			String typeIdentifier = RestUtils.findValue(IWorkItem.TYPE_PROPERTY, parameters.attributeIdentifiers, parameters.attributeValues);
			RestUtils.checkParameter(typeIdentifier);

			workingCopy = createWorkItem(projectArea, typeIdentifier);
			// A client-chosen item id is used only when no item with that id exists yet.
			if (RestUtils.isParameterSet(parameters.itemId)) {
				IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, parameters.itemId, null);
				if (!getItemService().itemExists(handle)) {
					((WorkItemImpl) workingCopy).setItemId(UUID.valueOf(parameters.itemId));
				}
			}
		}

		// Work with links
		Set<IAuditable> dependentItems = new ItemHandleAwareHashSet();
		// Each link command is a JSON object with the keys cmd, type, end, comment, item, itemId
		// and uri; end equal to source selects the source end, any other value the target end.
		if (parameters.updateLinks != null && parameters.updateLinks.length > 0) {
			IAuditableCommon auditableCommon = getAuditableServer();
			IReferenceFactory factory = getLinkServiceLibrary().referenceFactory();
			// References are resolved only when links are changed and the move did not already
			// supply them.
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
				// A null command is skipped; dependentItems collects the items the commands touch
				// so they travel in the wrapper.
				LinkCommand command = LinkCommand.create(params, references, auditableCommon, factory, dependentItems,
						workingCopy.getProjectArea());
				if (command != null) {
					command.modify(workingCopy, references);
				}
			}
		}

		// When a work item is saved the first time and was copied, add a comment referencing the source work item.
		if (isNewWorkItem && references != null && references.hasReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM)) {
			// Only the first copied-from reference is used.
			IItemReference ref = (IItemReference) references.getReferences(WorkItemEndPoints.COPIED_FROM_WORK_ITEM).get(0);
			IWorkItem sourceWorkItem = (IWorkItem) getAuditableServer().resolveAuditable((IWorkItemHandle) ref.getReferencedItem(),
					IWorkItem.LARGE_PROFILE, null);
			IComment[] sourceContents = sourceWorkItem.getComments().getContents();
			IComments targetComments = workingCopy.getComments();
			// When the copy crosses project areas, every source comment is copied with its
			// original creator and creation date; within one project only the note comment below
			// is added.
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
			// The note comment is created in the name of the authenticated contributor.
			IComment comment = targetComments.createComment(getAuthenticatedContributor(), XMLString.createFromPlainText(copiedCommentContent));
			targetComments.append(comment);
		}

		// HTML is sanitized only when sanitizeHTML is explicitly true.
		boolean sanitize = parameters.sanitizeHTML != null && parameters.sanitizeHTML.booleanValue();
		if (parameters.attributeIdentifiers != null) {
			IWorkItemCommon workItemCommon = getWorkItemServer();
			for (int i = 0; i < parameters.attributeIdentifiers.length; i++) {
				// Each identifier is looked up in the working copy's project area, so after a move
				// the target project's attributes are used.
				IAttribute attribute = workItemCommon.findAttribute(workingCopy.getProjectArea(), parameters.attributeIdentifiers[i],
						null);
				// The first client locale is used to read values; AttributeCommand.create may
				// return null, in which case that value is skipped.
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
				// A null approval command is skipped.
				ApprovalCommand command = ApprovalCommand.create(commandString);
				if (command != null) {
					command.modify(workingCopy);
				}
			}
		}

		Identifier<IWorkflowAction> action = null;
		// Workflow info is looked up after the attribute edits, so an action is checked against
		// the state those edits left.
		IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workingCopy, null);
		if (parameters.action != null) {
			// Need to validate
			action = validateAction(info, workingCopy.getState2(), parameters.action);
			// With a valid action the resolution is moved to one the action allows; an action id
			// that is not valid from the current state leaves action null, so no action goes into
			// the wrapper.
			if (action != null) {
				workingCopy.setResolution2(validateResolution(info, action, workingCopy));
			}
		}

		// Additional save parameters become a set, so duplicates collapse; none gives an empty
		// set.
		Set<String> additionalSaveParameters = null;
		if (parameters.additionalSaveParameters != null) {
			additionalSaveParameters = new HashSet<String>(Arrays.asList(parameters.additionalSaveParameters));
		} else {
			additionalSaveParameters = Collections.<String> emptySet();
		}
		// The action travels as its string id in the wrapper, null when no valid action was given.
		WorkItemWrapper result = new WorkItemWrapper(workingCopy, references, action == null ? null : action.getStringIdentifier(),
				additionalSaveParameters, dependentItems);
		// Null for new items, which is what makes calculateModifiedProperties return an empty set
		// for them.
		result.setBaseWorkItem(baseWorkItem);
		return result;
	}

	/**
	 * Applies the same attribute values and optional action to many items and saves them in one
	 * call, answering one OK report per saved item or a single error report. Handles that resolve
	 * to null are skipped.
	 */
	@Override
	public OperationReportDTO[] postBulkChangeWorkItems(ParmsBulkUpdate parameters) throws IOException {
		Assert.isLegal(parameters.attributeIdentifiers == null || parameters.attributeIdentifiers.length == parameters.attributeValues.length);
		List<IWorkItemHandle> handles = RestUtils.createHandles(IWorkItem.ITEM_TYPE, parameters.itemIds);
		List<IWorkItemWrapper> wrappers = new ArrayList<IWorkItemWrapper>();
		IWorkItemServer workItemServer = getWorkItemServer();
		// One AttributeCommands instance serves all items; commands are looked up per item's
		// project area.
		AttributeCommand.AttributeCommands commands = new AttributeCommand.AttributeCommands(workItemServer,
				(Locale) getClientLocales().nextElement(), false, false);
		try {
			List<IWorkItem> workItems = getAuditableServer().resolveAuditables(handles, IWorkItem.FULL_PROFILE, null);
			for (IWorkItem workItem : workItems) {
				if (workItem != null) {
					IWorkItem workingCopy = (IWorkItem) workItem.getWorkingCopy();
					Identifier<IWorkflowAction> actionId = null;
					// The pseudo attribute action picks a workflow action valid from each item's
					// current state; every other id is applied as an attribute value.
					for (int i = 0; i < parameters.attributeIdentifiers.length; i++) {
						String attributeId = parameters.attributeIdentifiers[i];
						String stringValue = parameters.attributeValues[i];
						if ("action".equals(attributeId)) { //$NON-NLS-1$
							IWorkflowInfo info = workItemServer.findWorkflowInfo(workingCopy, null);
							actionId = validateAction(info, workingCopy.getState2(), stringValue);
						} else {
							AttributeCommand command = commands.getAttributeCommand(workItem.getProjectArea(), attributeId.toString());
							if (command != null) {
								command.modify(workingCopy, stringValue);
							}
						}
					}
					// A wrapper with no references; the action id is null when none was given or
					// it is not valid from the item's state.
					wrappers.add(new WorkItemWrapper(workingCopy, null, actionId == null ? null : actionId.getStringIdentifier()));
				}
			}
		} catch (TeamRepositoryException e) {
			// A failure while preparing any item aborts the whole request before anything is
			// saved.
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
				// Each DTO lists the requested attribute ids with include mask 2.
				WorkItemDTO workItemDTO = converter.convertWorkItemWithReferences(wrapper.getWorkItem(), parameters.attributeIdentifiers,
						2, null);
				OperationReportDTO operationReportDTO = createEmptyOperationReport();
				operationReportDTO.setSeverity(IStatus.OK);
				operationReportDTO.setWorkItem(workItemDTO);
				operationReports.add(operationReportDTO);
			}
			// Reports follow the order of the wrappers, which is the order of the resolved items.
			return operationReports.toArray(new OperationReportDTO[operationReports.size()]);
		} catch (TeamOperationCanceledException x) {
			// A veto or failure of the save gives one report for the whole batch.
			OperationReportDTO operationReportDTO = updateOperationReport(createEmptyOperationReport(), x);
			return new OperationReportDTO[] { operationReportDTO };
		} catch (TeamRepositoryException e) {
			OperationReportDTO operationReportDTO = updateOperationReport(createEmptyOperationReport(),
					Messages.getClientString("WorkItemRestService.SAVE_FAILED"), e.getLocalizedMessage()); //$NON-NLS-1$
			return new OperationReportDTO[] { operationReportDTO };
		}
	}

	/**
	 * A report named after the save work item operation; callers fill in severity and contents.
	 */
	private OperationReportDTO createEmptyOperationReport() {
		OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
		operationReportDTO.setOperationName(WorkItemCommon.getSaveWorkItemName());
		return operationReportDTO;
	}

	/**
	 * Copies the name, message, severity and infos of a vetoed operation's report into the DTO.
	 */
	private OperationReportDTO updateOperationReport(OperationReportDTO operationReportDTO, TeamOperationCanceledException x) {
		IOperationReport operationReport = x.getReport();
		operationReportDTO.setOperationName(operationReport.getName());
		operationReportDTO.setMessage(x.getLocalizedMessage());
		operationReportDTO.setSeverity(operationReport.getSeverity());
		for (IReportInfo reportInfo : operationReport.getInfos()) {
			operationReportDTO.getInfos().add(createReportInfoDTO(reportInfo));
		}
		if (operationReportDTO.getInfos().isEmpty()) {
			// no infos at the top level: collect the infos of nested reports with a non-OK severity
			for (IProcessReport report : operationReport.getNestedReports()) {
				// Nested reports with severity 0 (OK) add nothing.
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

	/**
	 * Infos that come from advisors get a fixed cause status code; other infos keep the default.
	 */
	public ReportInfoDTO createReportInfoDTO(IReportInfo reportInfo) {
		ReportInfoDTO dto = RestFactory.eINSTANCE.createReportInfoDTO();
		dto.setSeverity(reportInfo.getSeverity());
		dto.setSummary(reportInfo.getSummary());
		dto.setDescription(reportInfo.getDescription());
		if (reportInfo instanceof IAdvisorInfo) {
			dto.setCauseStatusCode(70008);
		}
		return dto;
	}

	/**
	 * Marks the report as an error: one error info with summary, description and cause code, and
	 * the summary as the report's message.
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

	/**
	 * Same as the OperationReportDTO form, for multi-item reports.
	 */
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
		// Cause code 0 when there is no status code to pass on.
		return updateOperationReport(operationReportDTO, summary, description, 0);
	}

	/**
	 * Sets the report severity to the highest info severity, e.g. infos at 2 and 4 give 4; with no
	 * infos the severity is left as it is.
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

	/**
	 * Keeps the current resolution when the action allows it, else picks the first allowed one,
	 * else null. Example: the action allows fixed and duplicate; a current duplicate stays, an
	 * unset one becomes fixed, and an action allowing none gives null. A null action uses the
	 * resolutions of the current state instead.
	 */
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
		return resolutions.length > 0 ? resolutions[0] : null;
	}

	/**
	 * Matches the action's string id against the actions leaving the given state; no match gives
	 * null, which callers treat as no action.
	 */
	private Identifier<IWorkflowAction> validateAction(IWorkflowInfo info, Identifier<IState> state, String actionIdString)
			throws TeamRepositoryException {
		Identifier[] actions = info.getActionIds(state);
		for (Identifier<IWorkflowAction> action : actions) {
			if (action.getStringIdentifier().equals(actionIdString)) {
				return action;
			}
		}
		return null;
	}


	
	/**
	 * Loads one exact state of a work item with the complete profile; both ids are required.
	 */
	private IWorkItem fetchWorkItemState(String itemId, String stateId) throws TeamRepositoryException {
		
		RestUtils.checkParameter(itemId);
		RestUtils.checkParameter(stateId);
		
		IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, itemId, stateId);
		
		IWorkItem item = (IWorkItem) getItemService().fetchState(handle, IRepositoryItemService.COMPLETE);
		return item;
	}
	
	private ILinkServiceLibrary getLinkServiceLibrary() {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		return (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
	}
	
		
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService( IRepositoryItemService.class);
	}
	

	/**
	 * Builds the editor layout for a work item type: pages, sections and presentations with their
	 * attributes and widgets, plus the settings link detection needs. Project area and type come
	 * from the request and fall back to the item's own.
	 */
	@Override
	public EditorPresentationDTO getEditorPresentation(ParmsGetEditorPresentation parameters) throws TeamRepositoryException {
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer();
		IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
		String type = parameters .typeId;
		IProjectAreaHandle handle = parameters.projectAreaItemId != null ? RestUtils.getProjectArea(parameters.projectAreaItemId) : null;
		// The item is loaded or created even when project area and type are given; its custom
		// attributes feed the VS client branch below.
		IWorkItem workItem = getOrCreateWorkItem(parameters.itemId , parameters.projectAreaItemId , parameters.typeId);
		if (handle == null || type == null) {
			handle = handle != null ? handle : workItem.getProjectArea();
			type = type != null ? type : workItem.getWorkItemType();
		}
		IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(handle, ItemProfile.PROJECT_AREA_FULL, null);
		IWorkItemType workItemType = workItemCommon.findWorkItemType(projectArea, type, null);
		
		
		// custom attributes come from the work item for the VS client, otherwise from the type or, failing that, the project area
		ItemHandleAwareHashSet<IAttributeHandle> customAttributes = new ItemHandleAwareHashSet<IAttributeHandle>();
		if (RestUtils.isVSClient()){
			customAttributes.addAll(workItem.getCustomAttributes());
		}else if (workItemType != null){
			customAttributes.addAll(workItemType.getCustomAttributes());
		}else{
			customAttributes.addAll(workItemCommon.findAttributes(projectArea, null));
		}
		
		
		// The presentation for the given target, project area and type; its binding element type
		// decides the shape of the result below.
		EditorPresentation editorPresentation= workItemCommon.getEditorPresentation(parameters.target, projectArea, type, null);
		EditorPresentationDTO editorPresentationDTO = RestFactory.eINSTANCE.createEditorPresentationDTO();
		editorPresentationDTO.setId(editorPresentation.getEditorLayout());
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		// Top-level descriptors are stored under the presentation id; tabs and sections keep their
		// children under their own element ids.
		List<AbstractPresentationDescriptor> descriptors = presentationsMap.get(editorPresentation.getPresentationId());

		String targetType = editorPresentation.getBindingElementType();
		Context context = new Context();
		// Project links are resolved once here for all visibility checks.
		context.projectLinks = auditableCommon.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()), ItemProfile.PROJECT_LINK_DEFAULT, null);
		
		// A section binding produces one page holding one section, a tab binding one page with its
		// sections, anything else one page per tab.
		if ("section".equals(targetType)){
			PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
			editorPresentationDTO.getPages().add(pagePresentation);
			SectionPresentationDTO sectionPresentationDTO = RestFactory.eINSTANCE.createSectionPresentationDTO();
			pagePresentation.getSections().add(sectionPresentationDTO);
			handlePresentations(customAttributes, projectArea, sectionPresentationDTO, descriptors, context);
		}else if ("tab".equals(targetType)){
			PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
			editorPresentationDTO.getPages().add(pagePresentation);
			
			handleSections(customAttributes, projectArea, editorPresentation, pagePresentation, descriptors, context);
		}else{
			handleTabs(customAttributes, projectArea, editorPresentation, editorPresentationDTO, descriptors, context);
		}
		
		LinkDetectionConfigDTO linkDetectConfig = RestFactory.eINSTANCE.createLinkDetectionConfigDTO();
		linkDetectConfig.setProjectAreaId(projectArea.getItemId().getUuidValue());
		ServerLinkDetectorHelper helper = ServerLinkDetectorHelper.getInstance(getAuditableServer());
		// All work item type names of the project area are handed to the client for link
		// detection.
		Collection<String> allTypeNames = helper.getAllTypeNames(handle);
		linkDetectConfig.getWorkItemTypeNames().addAll(allTypeNames);
		
		Collection<String> attachmentNames = helper.getAttachmentNames(handle);
		if (!attachmentNames.isEmpty()){
			// Only the first attachment name and the first comment name are used.
			linkDetectConfig.setAttachmentName(attachmentNames.iterator().next());
		}
		
		Collection<String> commentNames = helper.getComments(handle);
		if (!commentNames.isEmpty()){
			linkDetectConfig.setCommentName(commentNames.iterator().next());
		}
		editorPresentationDTO.setLinkDetectionConfig(linkDetectConfig);
		return editorPresentationDTO;
	}

	
	/**
	 * Adds one page per tab descriptor, with layout, title, id and the tab's own properties, then
	 * its sections; other descriptor kinds at this level are ignored and a null list adds nothing.
	 */
	private void handleTabs(ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, EditorPresentation editorPresentation, EditorPresentationDTO  editorPresentationDTO, List<AbstractPresentationDescriptor> descriptors, Context context) throws TeamRepositoryException {
		if (descriptors == null){
			return;
		}
		Map<String, String> tabLayouts = editorPresentation.getTabLayouts();
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		
		for (Iterator<AbstractPresentationDescriptor> iterator = descriptors.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor descriptor = iterator.next();
			if (descriptor instanceof TabDescriptor){
				TabDescriptor tabDescriptor = (TabDescriptor) descriptor;
				PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
				
				String tabLayout = tabLayouts.get(tabDescriptor.getElementId());
				pagePresentation.setLayout(tabLayout);
				pagePresentation.getProperties().put("title", tabDescriptor.getTitle());
				pagePresentation.getProperties().put("id", tabDescriptor.getElementId());
				// Descriptor properties are added after title and id, so a property with the same
				// key replaces them.
				addProperties(pagePresentation.getProperties(), tabDescriptor.getProperties());
				editorPresentationDTO.getPages().add(pagePresentation);
				List<AbstractPresentationDescriptor> sections = presentationsMap.get(tabDescriptor.getElementId());
				handleSections( customAttributes, projectArea, editorPresentation, pagePresentation, sections, context);
			}
		}
	}
	
	/**
	 * Adds one section per section descriptor, with slot, title and properties, then fills it from
	 * the presentations listed under the section's element id.
	 */
	private void handleSections( ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, EditorPresentation editorPresentation, PagePresentationDTO pagePresentation, List<AbstractPresentationDescriptor> sections, Context context) throws TeamRepositoryException {
		if (sections == null){
			return;
		}
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		
		for (Iterator<AbstractPresentationDescriptor> iterator = sections.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor section = iterator.next();
			if (section instanceof SectionDescriptor){
				SectionDescriptor sectionDescriptor = (SectionDescriptor) section;
				SectionPresentationDTO sectionPresentationDTO = RestFactory.eINSTANCE.createSectionPresentationDTO();
				sectionPresentationDTO.setSlot(sectionDescriptor.getSlot());
				sectionPresentationDTO.getProperties().put("title", sectionDescriptor.getTitle());
				addProperties(sectionPresentationDTO.getProperties(), sectionDescriptor.getProperties());
				pagePresentation.getSections().add(sectionPresentationDTO);
				List<AbstractPresentationDescriptor> presentations = presentationsMap.get(sectionDescriptor.getElementId());
				handlePresentations( customAttributes, projectArea, sectionPresentationDTO, presentations, context);
			}
		}
	}

	/**
	 * Turns each visible presentation descriptor into a PresentationDTO with attribute, widget,
	 * properties and presentation id; only descriptors with a widget are added to the section.
	 */
	private void handlePresentations(ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, SectionPresentationDTO sectionPresentationDTO, List<AbstractPresentationDescriptor> presentations, Context context) throws TeamRepositoryException {
		if (presentations == null){
			return;
		}
		
		IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
		// One converter with relative URIs serves all attributes of the section.
		DTOConverter converter = conversionService.createConverter(false);
		
		for (Iterator<AbstractPresentationDescriptor> iterator = presentations.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor presentation = iterator.next();
			
			if (!isVisible(presentation, context)) {
				continue;
			}
			
			if (presentation instanceof PresentationDescriptor){
				PresentationDescriptor presentationDescriptor = (PresentationDescriptor) presentation;
				
				PresentationDTO presentationDTO = RestFactory.eINSTANCE.createPresentationDTO();
				presentationDTO.setPartId(presentationDescriptor.getElementId());
				int index = -1;
				
				// The kind lookup runs only when the descriptor names no attribute, because of
				// short-circuiting, so index stays -1 whenever an attribute id is present.
				// Example: no attribute and the discussion kind give index 0, which maps to the
				// comments attribute.
				if (presentationDescriptor.getAttributeId() != null || (index = PRESENTATION_KINDS.indexOf(presentationDescriptor.getKind())) != -1){
					Identifier<IAttribute> identifier = presentationDescriptor.getAttributeId() != null ? presentationDescriptor.getAttributeId() : PRESENTATION_ATTRIBUTES.get(index);
					String attributeId = WorkItemAttributes.getAttributeId(identifier);
					IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeId, null);
					// Attributes missing from the project area are skipped, and so are custom
					// attributes not in customAttributes; built-in attributes are always kept.
					if (attribute == null || !attribute.isBuiltIn() && !customAttributes.contains(attribute)) {
						continue;
					}
					AttributeDTO attributeDTO = converter.convertAttribute(attribute);
					presentationDTO.setAttribute(attributeDTO);
					presentationDTO.getProperties().put("readonly", Boolean.toString(attribute.isReadOnly()));
				}
				
				// A descriptor label overrides the attribute label, creating a bare attribute DTO
				// when there is no attribute.
				if (presentationDescriptor.getLabel() != null){
					AttributeDTO attributeDTO = presentationDTO.getAttribute();
					if (attributeDTO == null){
						attributeDTO = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createAttributeDTO();
						presentationDTO.setAttribute(attributeDTO);
					}
					attributeDTO.setLabel(presentationDescriptor.getLabel());
				}
				
				// Attribute id, label and type are also copied onto the presentation itself.
				if (presentationDTO.getAttribute() != null){
					AttributeDTO attributeDTO = presentationDTO.getAttribute();
					presentationDTO.setAttributeId(attributeDTO.getId());
					presentationDTO.setAttributeLabel(attributeDTO.getLabel());
					presentationDTO.setAttributeType(attributeDTO.getAttributeTypeId());
				}	
		
			
				String widgetId = getWidgetId(projectArea, presentationDescriptor);
				// The DTO is added only when a widget is found; the setters after this still reach
				// it because the section holds the same object.
				if (widgetId != null){
					presentationDTO.setWidget(widgetId);
					
					addProperties(presentationDTO.getProperties(), presentationDescriptor.getProperties());
					
					sectionPresentationDTO.getPresentations().add(presentationDTO);
				}
				if (presentationDescriptor.getDescription() != null){
					presentationDTO.setPresentationDescription(presentationDescriptor.getDescription());
				}
				
				String presentationId = presentationDescriptor.getKind();
				// Without a kind, the presentation id is derived from the attribute type; with
				// neither, it stays null.
				if (presentationId == null && presentationDTO.getAttributeType() != null){
					presentationId = AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(presentationDTO.getAttributeType());
				}
				
				presentationDTO.setPresentationId(presentationId);
			}			
		}
	}
	
	/**
	 * A presentation with the hideIfNoProjectLink property is shown only when the project area has
	 * a project link of that link type; all others are shown.
	 */
	private boolean isVisible(AbstractPresentationDescriptor presentation, Context context) {
		String projectLinkId = (String) presentation.getProperties().get("hideIfNoProjectLink");
		if (projectLinkId != null) {
			return hasProjectLink(projectLinkId, context);
		}
		return true;
	}

	/**
	 * Linear scan over the project links resolved for this request.
	 */
	private boolean hasProjectLink(String projectLinkId, Context context) {
		List<IProjectLink> projectLinks = context.projectLinks;
		for (IProjectLink projectLink : projectLinks) {
			if (projectLinkId.equals(projectLink.getLinkType())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the requested item, or a new one when no item id is given or the id is not found, so
	 * the editor can be built either way.
	 */
	private IWorkItem getOrCreateWorkItem(String itemId, String projectAreaItemId, String typeId) throws TeamRepositoryException {
		try {
			boolean newWorkItem = false;
			if (!RestUtils.isParameterSet(itemId)){
				newWorkItem = true;
			}
			IWorkItem workItem = getWorkItem(itemId, null, newWorkItem, projectAreaItemId, typeId, null, null, null, null);
			return workItem;
		} catch (ItemNotFoundException e) {
			// workItem wasn't found
		}
		// Not found: fall back to a new item of the requested type in the requested project area.
		return getWorkItem(null, null, true, projectAreaItemId, typeId, null, null, null, null);
	}
	
	/**
	 * Widget from the descriptor's kind first, then from the type of its attribute; null when
	 * neither has a widget binding.
	 */
	private String getWidgetId(IProjectAreaHandle projectAreaHandle, PresentationDescriptor presentationDescriptor) throws TeamRepositoryException {
		
		String widgetId = getWidgetId(presentationDescriptor.getKind());
		
		if (widgetId == null && presentationDescriptor.getAttributeId() != null){
			widgetId = getWidgetId(projectAreaHandle, presentationDescriptor.getAttributeId());
		}
		return widgetId;
	}

	
	/**
	 * Null when the attribute does not exist in the project area.
	 */
	private String getWidgetId(IProjectAreaHandle projectArea, Identifier<IAttribute> attributeIdentifier) throws TeamRepositoryException {
		String attributeId = WorkItemAttributes.getAttributeId(attributeIdentifier);
		IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeId, null);
		if (attribute == null){
			return null;
		}
		String kind = AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(attribute.getAttributeType());
		return getWidgetId(kind);
	}

	
	/**
	 * Maps a presentation kind to its widget id through PresentationsManager; null for a null kind
	 * or a kind with no binding.
	 */
	private String getWidgetId(String kind) {
		if (kind == null){
			return null;
		}
		
		PresentationsManager.WidgetBinding binding = PresentationsManager.getWidgetBinding(kind);
		if (binding == null){
			return null;
		}
		return binding.getWidgetId();
	}
	
	/**
	 * Copies every entry, replacing values already present under the same key.
	 */
	private void addProperties(Map dtoProperties, Map<String, String> properties) {
		dtoProperties.putAll(properties);
	}
	
	/**
	 * Lists the quick information entries of a configuration as DTOs with title, target part and
	 * tab, link type and widget.
	 */
	@Override
	public QuickInformationDTO[] getQuickInformationPresentation(ParmsGetQuickInfoPresentation parameters) throws TeamRepositoryException {
		
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(parameters.projectAreaItemId);
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer();
		QuickInformationConfigurationManager manager = workItemCommon.getQuickInformationConfigurationManager();
		// only used to find tab ids via the element ids
		EditorPresentation editorPresentation = workItemCommon.getEditorPresentation(null, projectAreaHandle, parameters.workItemTypeId, null);
		
		ArrayList<QuickInformationDTO> quickInformationDTOs = new ArrayList<QuickInformationDTO>();
		
		List<QuickInformationConfigurationManager.QuickInformationConfigurationEntry> quickInformationEntries = manager.getQuickInformationEntries(projectAreaHandle, parameters.configurationId, null);
		
		// All endpoint descriptors are collected once and searched for each entry.
		List<IEndPointDescriptor> endPoints = findAllEndPointDescriptors();
		
		for (QuickInformationConfigurationManager.QuickInformationConfigurationEntry entry : quickInformationEntries) {
			QuickInformationDTO dto = createQuickInformationDTO(entry, editorPresentation, endPoints);
			quickInformationDTOs.add(dto);
		}
		
		return quickInformationDTOs.toArray(new QuickInformationDTO[quickInformationDTOs.size()]);
	}
	
	private QuickInformationDTO createQuickInformationDTO( QuickInformationConfigurationManager.QuickInformationConfigurationEntry entry, EditorPresentation editorPresentation, List<IEndPointDescriptor> endPoints) {
		QuickInformationDTO dto = RestFactory.eINSTANCE.createQuickInformationDTO();
		dto.setTitle(entry.getTitle());
		
		String targetPartId = entry.getProperty("linkTarget");
		dto.setTargetPartId(targetPartId);
		// The tab is looked up from the editor presentation but stored only when the entry names a
		// target part.
		String targetTabId = editorPresentation.getTabForElementId(targetPartId);
		
		if (targetPartId != null){
			dto.setTargetTabId(targetTabId);
		}
		
		String combinedId = entry.getProperty("endpointId");
		if (combinedId != null) {
			// The endpoint id combines link type and end; when a descriptor matches, its link type
			// id and whether it is the source end are set.
			IEndPointDescriptor endPoint = QuickInformationConfigurationManager.findEndpointDescriptor(endPoints, combinedId);
			if (endPoint != null) {
				dto.setLinkTypeId(endPoint.getLinkType().getLinkTypeId());
				dto.setIsSourceLink(endPoint.isSource());
			}
		}
		
		String widget = QuickInformationManager.getPresentation(entry.getKind());
		dto.setWidget(widget);
		
		return dto;
	}
	
	/**
	 * Two endpoints per registered link type, source then target, hence the doubled capacity.
	 */
	private List<IEndPointDescriptor> findAllEndPointDescriptors() {
		Collection<ILinkType> linkTypes = LinkTypeRegistry.INSTANCE.allEntries();
		ArrayList<IEndPointDescriptor> endPoints = new ArrayList<IEndPointDescriptor>(linkTypes.size() * 2);
		for (ILinkType linkType : linkTypes) {
			endPoints.add(linkType.getSourceEndPointDescriptor());
			endPoints.add(linkType.getTargetEndPointDescriptor());
		}
		return endPoints;
	}

	
	/**
	 * Lists the work item attributes of a project area that pass the filter, optionally only those
	 * with icons and of one type, sorted by label.
	 */
	public AttributeDTO[] getAttributes(ParmsGetAttributes parms) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId);
		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
		List<IQueryableAttribute> attributes = factory.findAllAttributes(projectArea, getAuditableServer() , null);
		
		IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
		DTOConverter converter = conversionService.createConverter(false);
	
		List<AttributeDTO> attributeDTOs = new ArrayList<AttributeDTO>(attributes.size());
		
		boolean iconsOnly = RestUtils.isTrue(parms.iconsOnly);
		for (IQueryableAttribute attribute : attributes) {
			
			// An attribute is kept when not filtered out, when icons are not required or it has
			// some, and when no type is asked for or its type matches.
			if (!isFiltered(attribute, parms.filter) && (!iconsOnly || hasIcons(attribute))){
				if (parms.attributeType != null){
					if (!parms.attributeType.equals(attribute.getAttributeType())) {
						continue;
					}
				}
				
				AttributeDTO dto = converter.convertQueryableAttribute(attribute, false);
		    	attributeDTOs.add(dto);
			}
				
		}
		ULocale locale = getProjectAreaLocale(projectArea);
		// The collator follows the project area locale, so labels sort by that language's rules.
		final Collator collator = Collator.getInstance(locale);
		Collections.sort(attributeDTOs, new Comparator<AttributeDTO>() {

			@Override
			public int compare(AttributeDTO o1, AttributeDTO o2) {
				return collator.compare(o1.getLabel(), o2.getLabel());
			}
			
		});
		
		
		return attributeDTOs.toArray(new AttributeDTO[attributeDTOs.size()]);
	}
    
	/**
	 * With the histogram filter an attribute stays only if it is a valid histogram attribute and
	 * not archived; with any other filter only if it is neither internal nor synthetic.
	 */
	private boolean isFiltered( IQueryableAttribute attribute, String filter) {
		
		if ("histogram".equals(filter)){
			return !(GroupingProvider.isValidHistogramAttribute(attribute) && !attribute.isArchived());
		}else{
			return !(!GroupingProvider.isInternal(attribute) && !attribute.isSynthetic());
		}
	}	

    private boolean hasIcons(IQueryableAttribute attribute) throws TeamRepositoryException {
        if ("type".equals(attribute.getAttributeType())) {
            // Work Item Type always has icons
            return true;
        } else if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier()) || IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            // All states and resolutions have pre-defined icons
            return true;
        } else if (!AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) || !(attribute instanceof QueryableWorkItemAttribute)) {
            // Only enumerations can have icons
            return false;
        }

        // The attribute's enumeration is resolved so its literals can be checked for icon URLs.
        IEnumeration<? extends ILiteral> enumeration = getWorkItemServer().resolveEnumeration(((QueryableWorkItemAttribute) attribute).getAttribute(),
                                                                                              null);
        for (ILiteral literal : enumeration.getEnumerationLiterals()) {
            if (literal.getIconURL() != null) {
                // Return true if any literal has an icon
                return true;
            }
        }
        return false;
    }

    /**
     * A blank or missing locale on the project area falls back to the default locale.
     */
    private ULocale getProjectAreaLocale(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        ProjectArea projectArea = (ProjectArea) getAuditableServer().resolveAuditable(
            projectAreaHandle, ItemProfile.createFullProfile(projectAreaHandle.getItemType()), null);
        String id = projectArea.getLocale();
        if (id != null && id.trim().length() > 0) {
            return new ULocale(id);
        }
        return ULocale.getDefault();
    }

    /**
     * Answers for a work item which values each attribute allows and which attributes are required
     * or read-only, after applying changed attribute values, a resolution and a type change to a
     * working copy.
     */
    @Override
    public WorkItemEditableProperties getWorkItemEditableProperties(ParmsGetAllValues parms) throws TeamRepositoryException {
        WorkItemEditableProperties editableProps = RestFactory.eINSTANCE.createWorkItemEditableProperties();
        // Any non-null newWorkItem, whatever its value, marks the request as one for a new item.
        boolean isNewWorkItem = parms.newWorkItem != null;
        IWorkItem workItem = getWorkItem(parms.itemId, (String) null, isNewWorkItem, parms.projectAreaItemId,
                parms.typeId, parms.categoryItemId, parms.intervalItemId, parms.changedAttributeIdentifiers,
                parms.changedAttributeValues);

        // A requested resolution is set on a working copy so the required and read-only checks see
        // it.
        if (RestUtils.isParameterSet(parms.resolutionId)) {
            workItem = (IWorkItem) workItem.getWorkingCopy();
            workItem.setResolution2(Identifier.create(IResolution.class, parms.resolutionId));
        }

        // Ensure the working item has the new type set
        if (parms.typeId != null && parms.typeId.length() > 0) {
            // The project area to find the work item type in
            IProjectAreaHandle newProjectArea = RestUtils.isParameterSet(parms.projectAreaItemId) ?
                    RestUtils.getProjectArea(parms.projectAreaItemId) :
                    workItem.getProjectArea();

            IWorkItemType newType = getWorkItemServer().findWorkItemType(newProjectArea, parms.typeId, null);
            // Follow calling conventions that the updated work item type has to be a working copy and that there must be a non-null oldType.  
            if (! workItem.isWorkingCopy()) {
            	workItem = (IWorkItem) workItem.getWorkingCopy();
            }

            IWorkItemType oldType = getWorkItemServer().findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(),  null);           
            getWorkItemServer().updateWorkItemType(workItem, newType, oldType, null);
        }

        // Values are computed from the edited copy.
        UIItemSetDTO[] uiItemSets = getAllValues(parms, workItem);

        editableProps.getAllValues().addAll(Arrays.asList(uiItemSets));

        PropertiesManager attributePropertiesManager = new PropertiesManager(getAuditableServer());

        // Required and read-only attributes depend on the workflow action id; script based
        // advisors are left out when the request says so.
        Collection<String> requiredProps = attributePropertiesManager.findRequiredAttributes(workItem, parms.workflowActionId,
                RestUtils.isTrue(parms.ignoreScriptBasedAttributeAdvisors), null);
        editableProps.getRequiredProperties().addAll(requiredProps);
        Collection<String> readOnlyProps = attributePropertiesManager.findReadOnlyAttributes(workItem, parms.workflowActionId,
            RestUtils.isTrue(parms.ignoreScriptBasedAttributeAdvisors), null);
        editableProps.getReadOnlyProperties().addAll(readOnlyProps);

        return editableProps;
    }

    /**
     * @deprecated Use {@link #postGetAllValues(ParmsGetAllValues)} instead.
     */    
    @Deprecated
    @Override
    public UIItemSetDTO[] getAllValues(ParmsGetAllValues parms) throws TeamRepositoryException {
        return postGetAllValues(parms);
    }
    
    @Override
    public UIItemSetDTO[] postGetAllValues(ParmsGetAllValues parms) throws TeamRepositoryException {
        HashMap<String, String> changeAttributeValues = new HashMap<String, String>();
        if ((parms.changedAttributeIdentifiers != null) && (parms.changedAttributeValues != null) &&
            (parms.changedAttributeIdentifiers.length > 0)) {
            // Identifier and value arrays must have the same length when both are given.
            Assert.isTrue(parms.changedAttributeIdentifiers.length == parms.changedAttributeValues.length);
            for (int i = 0; i < parms.changedAttributeIdentifiers.length; i++) {
                changeAttributeValues.put(parms.changedAttributeIdentifiers[i], parms.changedAttributeValues[i]);
            }
        }

        // The work item is built with the changed attribute values applied, and the values are
        // computed from it.
        IWorkItem workItem = getWorkItem(parms.itemId, (String) null, parms.newWorkItem != null, parms.projectAreaItemId,
                parms.typeId, parms.categoryItemId, parms.intervalItemId, parms.changedAttributeIdentifiers,
                parms.changedAttributeValues);
        return postGetAllValues(parms, workItem);
    }    

    /**
     * Returns the server's current time formatted with the first of SafeSimpleDataFormat's date
     * formats.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String getTime() {
        String now = ((SimpleDateFormat) SafeSimpleDataFormat.DATE_FORMATS.get(0)).format(new Timestamp(new Date().getTime()));
        return now;
    }

    /**
     * Computes value sets for the requested attributes, or for ATTRIBS_TO_RETURN plus editable
     * custom attributes when none are requested.
     */
    private UIItemSetDTO[] getAllValues(ParmsGetAllValues parms, IWorkItem workItem) throws TeamRepositoryException {
        Identifier<IState> state = workItem.getState2();
        boolean ignoreDependencies = RestUtils.isTrue(parms.ignoreDependencies);
        Collection<String> attributes = new HashSet<String>();
        if (parms.ids.length > 0) {
            for (String id : parms.ids) {
                // Requested ids may be attribute paths; only their last segment is used, and
                // duplicates collapse in the set.
                String leafId = QueryableAttributePath.getLeafIdentifier(id);
                attributes.add(leafId);
            }
        } else {
            attributes.addAll(Arrays.asList(ATTRIBS_TO_RETURN));

            List<IAttributeHandle> customAttributeHandles = workItem.getCustomAttributes();
            if (!customAttributeHandles.isEmpty()) {
                // Custom attribute handles are resolved with the permission-aware call; only
                // writable, non-internal enumeration, enumeration list, item and value set
                // attributes are listed.
                List<IAttribute> customAttributes = getAuditableServer().resolveAuditablesPermissionAware(
                                  customAttributeHandles,
                                  IAttribute.FULL_PROFILE,
                                  null);
                for (IAttribute customAttribute : customAttributes) {
                    String attributeType = customAttribute.getAttributeType();
                    if (!customAttribute.isReadOnly() &&
                            !customAttribute.isInternal() &&
                            (AttributeTypes.isEnumerationAttributeType(attributeType) ||
                                    AttributeTypes.isEnumerationListAttributeType(attributeType) ||
                                    AttributeTypes.isItemAttributeType(attributeType) ||
                                    VALUE_SET_TYPES.contains(attributeType))) {
                        attributes.add(customAttribute.getIdentifier());
                    }
                }
            }
        }
        // Type values are listed in full only when the request pins neither interval, category,
        // item nor type.
        boolean allTypes = (parms.intervalItemId == null) && (parms.categoryItemId == null) &&
                           (parms.itemId == null) && (parms.typeId == null);
        ArrayList<UIItemSetDTO> itemSetDTOs = new ArrayList<UIItemSetDTO>(attributes.size());
        // One UIItemSetDTO per attribute, in HashSet order rather than request order.
        for (String attribute : attributes) {
            UIItemSetDTO uiItemSet = RestFactory.eINSTANCE.createUIItemSetDTO();
            uiItemSet.setAttributeName(attribute);
             
            // With ignoreDependencies no work item is passed, so values are not narrowed by the
            // item's workflow or other values.
            UIItemDTO[] vals = getValues(workItem.getProjectArea(), ignoreDependencies ? null : workItem, attribute, state,
                                         null /*action id*/, allTypes, RestUtils.isTrue(parms.absoluteURIs),
                                         RestUtils.isNullOrTrue(parms.includeArchived), false);
            for (int j = 0; j < vals.length; j++) {
                uiItemSet.getUiItems().add(vals[j]);
            }
            itemSetDTOs.add(uiItemSet);

        }

        return itemSetDTOs.toArray(new UIItemSetDTO[itemSetDTOs.size()]);
    }    
    
   /**
    * Returns an array of all possible values for the attributes in ids, or for the default
    * and the editable custom attributes if no ids are given, based on the work item's
    * current state.
    * 
    * <p>
    * @param parms - the method parameters
    * @param workItem - the work item the values are computed for
    * @return an array of UIItemSetDTO objects describing the permitted values for all 
    *         the attributes
    * 
    * @throws TeamRepositoryException
    */
   private UIItemSetDTO[] postGetAllValues(ParmsGetAllValues parms, IWorkItem workItem) throws TeamRepositoryException {
	   // The item's current state is passed to getValues, which uses it to narrow resolutions.
	   Identifier<IState> state = workItem.getState2();
	   boolean ignoreDependencies = RestUtils.isTrue(parms.ignoreDependencies);
	   Collection<String> attributes = new HashSet<String>();
	   if (parms.ids.length > 0) {
		   for (String id : parms.ids) {
			   String leafId = QueryableAttributePath.getLeafIdentifier(id);
			   attributes.add(leafId);
		   }
	   } else {
		   attributes.addAll(Arrays.asList(ATTRIBS_TO_RETURN));

		   List<IAttributeHandle> customAttributeHandles = workItem.getCustomAttributes();
		   if (!customAttributeHandles.isEmpty()) {
			   List<IAttribute> customAttributes = getAuditableServer().resolveAuditablesPermissionAware(
					   customAttributeHandles,
					   IAttribute.FULL_PROFILE,
					   null);
			   for (IAttribute customAttribute : customAttributes) {
				   String attributeType = customAttribute.getAttributeType();
				   if (!customAttribute.isReadOnly() &&
						   !customAttribute.isInternal() &&
						   (AttributeTypes.isEnumerationAttributeType(attributeType) ||
								   AttributeTypes.isEnumerationListAttributeType(attributeType) ||
								   AttributeTypes.isItemAttributeType(attributeType) ||
								   VALUE_SET_TYPES.contains(attributeType))) {
					   attributes.add(customAttribute.getIdentifier());
				   }
			   }
		   }
	   }


	   boolean allTypes = (parms.intervalItemId == null) && (parms.categoryItemId == null) &&
			   (parms.itemId == null) && (parms.typeId == null);
	   ArrayList<UIItemSetDTO> itemSetDTOs = new ArrayList<UIItemSetDTO>(attributes.size());
	   // Each attribute yields its own set, named after the attribute id.
	   for (String attribute : attributes) {
		   UIItemSetDTO uiItemSet = RestFactory.eINSTANCE.createUIItemSetDTO();
		   uiItemSet.setAttributeName(attribute);

		   // Archived values are included unless includeArchived is explicitly false.
		   UIItemDTO[] vals = getValues(workItem.getProjectArea(), ignoreDependencies ? null : workItem, attribute, state,
				   null /*action id*/, allTypes, RestUtils.isTrue(parms.absoluteURIs),
				   RestUtils.isNullOrTrue(parms.includeArchived), false);
		   for (int j = 0; j < vals.length; j++) {
			   uiItemSet.getUiItems().add(vals[j]);
		   }
		   itemSetDTOs.add(uiItemSet);

	   }


	   return itemSetDTOs.toArray(new UIItemSetDTO[itemSetDTOs.size()]);
   }

   /**
    * Tells a client whether its copy is out of date: true when the state id differs; otherwise,
    * when link data is given, true when the number or the hash of the work item links differs.
    */
   @Override
    public boolean getHasWorkItemChanged(ParmsGetHasWorkItemChanged parms) throws TeamRepositoryException {
		RestUtils.checkParameter(parms.itemId);
        RestUtils.checkParameter(parms.stateId);
        
        IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, parms.itemId, null);
        // Only the state id property is fetched, which is all the first check needs.
        IWorkItem workItem = (IWorkItem) getItemService().fetchItem(handle, new String[]{ IWorkItem.STATE_ID_PROPERTY });
        
        Assert.isNotNull(workItem.getStateId(), "A work item fetched from the repository must not have a null state ID.");
        if (!parms.stateId.equals(workItem.getStateId().getUuidValue())) {
            return true;
        }
        
        // check the links now
        if (parms.targetLinkItemIds == null || parms.targetLinkTypes == null) {
            // Without the link parameters the links can't be compared
            return false;
        }

        // we need to count all of the links for the work item both forwards and backwards
        IServerQueryService queryService = getQueryService();

        // create a query model object
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel model = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;

        // create the query
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        // setup the predicate for searching from the source or target side
        IPredicate sourcePredicate = model.sourceRef().referencedItem().itemId()._eq(UUID.valueOf(parms.itemId));
        // Links are matched from both ends, so links stored with this item as target count as well
        // as those with it as source.
        IPredicate targetPredicate = model.targetRef().referencedItem().itemId()._eq(UUID.valueOf(parms.itemId));

        // setup the predicates for a work item link on either side
        IPredicate sourceIsWorkItem = model.sourceRef().referencedItem()._isTypeOf(IWorkItem.ITEM_TYPE);
        // Both ends must be work items, so links to other artifacts are not compared.
        IPredicate targetIsWorkItem = model.targetRef().referencedItem()._isTypeOf(IWorkItem.ITEM_TYPE);

        // setup the link type filter to exclude the Mentions link
        IPredicate excludeMentions = model.name()._notEq("com.ibm.team.workitem.linktype.textualReference");

        // setup archived items to be excluded from the response
        IPredicate excludeArchived = model.archived()._eq(false);

        // put them all together
        query.filter(sourcePredicate._or(targetPredicate)._and(sourceIsWorkItem._and(targetIsWorkItem))._and(excludeMentions)._and(excludeArchived));

        // select source, target and link type, which are used in the hash
        query.select(new ISelectionElement[]{ model.sourceRef().referencedItem().itemId(),
                model.targetRef().referencedItem().itemId(), model.name() });

        // query this guy
        IDataRow[] queryData = queryService.queryData(query, new Object[0]).toDataRowArray();

        // return true if they don't match
        if (parms.targetLinkItemIds.length != queryData.length) {
        	return true;
        }

        // Both hashes are sums over all links, so the order in which the client lists them does
        // not matter.
        long serverLinksHash = computeServerLinksHash(parms.itemId, queryData);
        long clientLinksHash = computeClientLinksHash(parms.targetLinkTypes, parms.targetLinkItemIds);
        
        if (clientLinksHash != serverLinksHash) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns the state id of the work item with the given numeric id, but only when its access
     * context is its project area or public; any other context gives null.
     */
    @Override
    public String getDynaCacheWorkItemStateId(ParmsGetDynaCacheWorkItemStateId parms) throws TeamRepositoryException {
        RestUtils.checkParameter(parms.id);
                
        IWorkItem workItem = getWorkItemById(parms.id, IWorkItem.STATE_PROFILE);
        String workItemStateId = workItem.getStateId().getUuidValue();
        Assert.isNotNull(workItemStateId, "A work item fetched from the repository must not have a null state ID.");
        
        // Only return the state if the work item's context is its project area or public
        IAttribute attribute = getWorkItemServer().findAttribute(workItem.getProjectArea(), IItem.CONTEXT_ID_PROPERTY, null);
        IAuditableServer auditableServer = getAuditableServer();
        UUID contextId = (UUID) Utils.getValue(auditableServer, workItem, attribute, null);
        if (!contextId.getUuidValue().equals(workItem.getProjectArea().getItemId().getUuidValue()) &&
            !contextId.getUuidValue().equals(IContext.PUBLIC.getUuidValue())) {
            return null;
        }
        
        return workItemStateId;
    }
    
    private long computeClientLinksHash(String[] targetLinkTypes, String[] targetLinkItemIds) {
        long linksHash = 0;
        
        // sum the hashes of the values in the two arrays
        for(int i=0; i < targetLinkItemIds.length; i++) {
        	// Each pair is summed as int and then widened, exactly as in computeServerLinksHash,
        	// so equal pairs give equal totals. Example: types {t1, t2} and ids {a, b} give
        	// (t1.hashCode()+a.hashCode()) + (t2.hashCode()+b.hashCode()); targetLinkTypes must be
        	// at least as long as targetLinkItemIds.
        	linksHash += targetLinkTypes[i].hashCode() + targetLinkItemIds[i].hashCode();
        }
        
        return linksHash;
    }
    
    /**
     * Uses the id of whichever end is not sourceItemId, so a row (this, x, t) and a row (x, this,
     * t) both add t.hashCode() + x.hashCode(), matching the client's type and id pairs.
     */
    private long computeServerLinksHash(String sourceItemId, IDataRow[] dataRows) {
        long linksHash = 0;

        for(int i=0; i < dataRows.length; i++) {
            UUID sourceUuid = dataRows[i].getUUID(0);
            UUID targetUuid = dataRows[i].getUUID(1);
            String linkTypeId = dataRows[i].getString(2);
            
            linksHash += linkTypeId.hashCode() + (sourceItemId.equals(sourceUuid.getUuidValue()) ? targetUuid.getUuidValue().hashCode() : sourceUuid.getUuidValue().hashCode());
        }
        
        return linksHash;
    }
    
    @Override
    public long getMaxAttachmentSize() throws TeamRepositoryException {
        // Maximum attachment size as fetched from the work item server.
        return ((IWorkItemServer) getService(IWorkItemServer.class)).fetchMaxAttachmentSize(null);
    }
    
    /**
     * Lists every value an attribute can take in a project area for queries: no work item, state
     * or action narrows it, all types are returned, URIs are absolute and icons are loaded for any
     * attribute type.
     */
    @Override
    public UIItemSetDTO getAllQueryableValues(ParmsGetAllQueryableValues parms) throws TeamRepositoryException {

        // Both ids are required; missing ones throw IllegalArgumentException rather than a
        // repository error.
        if(!RestUtils.isParameterSet(parms.projectAreaItemId) || !RestUtils.isParameterSet(parms.attributeId)) {
            throw new IllegalArgumentException("Retrieving an attribute's value set requires setting 'projectAreaItemId' and 'attributeId'");
        }

        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, parms.projectAreaItemId);
        projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, parms.projectAreaItemId);
        // Only the last segment of an attribute path is used.
        String attributeIdentifier = QueryableAttributePath.getLeafIdentifier(parms.attributeId);

        UIItemSetDTO itemSetDTO = RestFactory.eINSTANCE.createUIItemSetDTO();

        itemSetDTO.setAttributeName(attributeIdentifier);

        // get UIItem array
        UIItemDTO[] vals = getValues(projectAreaHandle,
                                     null /*workitem*/,
                                     attributeIdentifier,
                                     null /*state id*/,
                                     null /*workflow action id*/,
                                     true /*all types*/,
                                     true /*absolute URIs */,
                                     RestUtils.isTrue(parms.includeArchived),
                                     true /* also load icons regardless of attribute type */);
        itemSetDTO.getUiItems().addAll(Arrays.asList(vals));

        return itemSetDTO;
    }
    
    
    @Override
    public UIItemDTO[] getValues(ParmsGetValues parms) throws TeamRepositoryException {
        // With no item id a new item is created in the given project area and type; changed
        // attribute values are applied before the values are computed.
        IWorkItem workItem = getWorkItem(parms.itemId,
                (String) null, !RestUtils.isParameterSet(parms.itemId), parms.projectAreaItemId, parms.typeId,
                parms.categoryItemId, parms.intervalItemId, parms.attributeIdentifiers, parms.attributeValues);
        workItem = (IWorkItem) workItem.getWorkingCopy();

        // Optional state and action narrow the resolution values; empty parameters give null.
        Identifier<IState> state = RestUtils.isParameterSet(parms.status) ? Identifier.create(IState.class, parms.status)
                : null;
        Identifier<IWorkflowAction> action = RestUtils.isParameterSet(parms.actionId) ? Identifier.create(
                IWorkflowAction.class, parms.actionId) : null;
        return getValues(workItem.getProjectArea(), workItem, parms.attributeName, state, action, false,
                RestUtils.isTrue(parms.absoluteURIs), RestUtils.isNullOrTrue(parms.includeArchived), false);
    }

	/**
	 * Like validateAction, but a null workflow info gives null instead of failing.
	 */
	private Identifier<IWorkflowAction> getAction(IWorkflowInfo info, Identifier<IState> state, String actionIdString) {
        if(info == null)
            return null;

        Identifier[] actions = info.getActionIds(state);

        for(int i = 0; i < actions.length; i++) {
            if(actions[i].getStringIdentifier().equals(actionIdString))
                return actions[i];
        }

        return null;
    }

    /**
     * Get the values for the attribute.
     *     
     * @param projectArea the project area
     * @param workItem if present, the query will consider which values
     *          have been made accessible to the current work item
     * @param identifier the attribute identifier to query
     * @param currentStateId if present, the query will filter the values
     *          by the values possible from the given state
     * @param actionId if given, the query will filter the state
     *          or resolution values possible by the given action id
     * @param allTypes if a type attribute is queried, force the
     *          return of the entire set, regardless of category
     * @param absoluteURIs if true computes absolute uris. Otherwise relative and nicer looking 
     *          URLs will be used
     * @return the set of values
     */
    private UIItemDTO[] getValues(IProjectAreaHandle projectArea,
            IWorkItem workItem,
            String identifier,
            Identifier<IState> currentStateId,
            Identifier<IWorkflowAction> actionId,
            boolean allTypes,
            boolean absoluteURIs,
            boolean includeArchived,
            boolean includeAllQueryableValues)
            throws TeamRepositoryException {
        IWorkflowInfo info = null;
        
        if(workItem != null) { //only need the workflow info if we are going to use it
            info = getWorkItemServer().findWorkflowInfo(workItem, null);
        }
        
        // The converter is bound to the workflow info, which is null when no work item was given.
        UIItemConverter converter = createUIItemConverter(info);
        // The actionValues pseudo attribute lists the actions from currentStateId; without
        // workflow info there are none.
        if ("actionValues".equals(identifier)) { //$NON-NLS-1$
            if(info != null) {
                return converter.convertActionsToDTOs(info, currentStateId, true, absoluteURIs);
            } else {
                return new UIItemDTO[0];
            }
        }

        IAttribute attribute = getWorkItemServer().findAttribute(projectArea, identifier, null);
        
        // check if identifier maybe built-in, if so it is fine to not have found the attribute
        // as this is an attribute that is known to not be supported by projects
        if (attribute == null) {
        	// An unknown attribute gives an empty set; a warning is logged only for ids that are
        	// not built-in.
        	if(! AttributeIdentifiers.BUILT_IN_3_0.contains(identifier)) {
        		String messagePattern = Messages.getClientString("WorkItemRestService.PATTERN_UNKNOWN_ATTRIBUTE"); //$NON-NLS-1$
        		String logString = NLS.bind(messagePattern,identifier);
	            getLog().warn(logString);
        	}
            return new UIItemDTO[0];
        }
        
        //the special workflow identifiers are being overridden by the workflow info when it's available
        Object[] values = new Object[0];
        // States come from the item's workflow; without one, the states of every workflow in the
        // project are merged.
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            if(info == null) {
                return getAllWorkflowItems(attribute, absoluteURIs);
            }
            values = info.getAllStateIds();
        } else if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            if(info == null) {
                return getAllWorkflowItems(attribute, absoluteURIs);
            }
            // Resolutions narrow by action first, then by state, else all of the workflow's
            // resolutions are listed.
            if (actionId != null) {
                values = info.getResolutionIds(actionId);
            } else if (currentStateId != null) {
                values = info.getStateResolutionIds(currentStateId);
            } else { // allStates
                values = info.getAllResolutionIds();
            }
        } else if (IWorkItem.TYPE_PROPERTY.equals(attribute.getIdentifier()) && allTypes) {
            // Type values are listed in full only when allTypes is set; otherwise the type
            // attribute's own value set is used below.
            values = TypeAttributeType.findWorkItemTypes(getAuditableServer(), projectArea, null);
        } else {
            if ("interval".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                List<IIteration> iterations;     
                // includeAllQueryableValues lists all iterations; otherwise findIterations is
                // used, the call getIterations makes when a deliverable is required.
                if(includeAllQueryableValues) {
                    iterations = IterationsHelper.findAllIterations(getAuditableServer(), projectArea,
                            ItemProfile.ITERATION_DEFAULT, includeArchived, null);
                } else {
                    iterations = IterationsHelper.findIterations(getAuditableServer(), projectArea,
                            ItemProfile.ITERATION_DEFAULT, includeArchived, null);
                }

                // A null entry is appended once, for the unset value.
                if (!iterations.contains(null)) {
                    iterations.add(null);
                }
                values = iterations.toArray();
                // The target attribute gets its own conversion, which takes the work item; other
                // iteration attributes are converted with the full count.
                if(WorkItem.TARGET_PROPERTY.equals(attribute.getIdentifier()) && !includeAllQueryableValues) {
                    return converter.convertPlannedForIterations(workItem, attribute.getProjectArea(), values);
                } else {
                    return converter.convertIterations(attribute.getProjectArea(), values, values.length);
                }
            }
            
            // Every other attribute asks the attribute itself for its value set, given the item; a
            // null result is treated as empty.
            values = attribute.getValueSet(getAuditableServer(), workItem, includeArchived, null);
            if (values == null) {
                values = new Object[0];
            }
        }
        
        // Deliverables get null prepended at index 0: {r1, r2} becomes {null, r1, r2}.
        if("deliverable".equals(attribute.getAttributeType()) && null != values) { //$NON-NLS-1$
            //add null to deliverables (iterations are handled above)
            Object[] nullValueIncluded = new Object[values.length + 1];
            System.arraycopy(values, 0, nullValueIncluded, 1, values.length);
            nullValueIncluded[0] = null;
            values = nullValueIncluded;
        }
        // Owner values are resolved to contributors, and null and archived contributors are
        // removed; values that are neither contributors nor contributor handles are dropped as
        // well.
        if (IWorkItem.OWNER_PROPERTY.equals(identifier) && null != values) {
            List<IContributorHandle> handles = new ArrayList<IContributorHandle>(values.length);
            List<IContributor> candidates = new ArrayList<IContributor>(values.length);
            for(Object val: values) {
                if(val instanceof IContributor) {
                    candidates.add((IContributor) val);
                } else if(val instanceof IContributorHandle) {
                    handles.add((IContributorHandle) val);
                }
            }
            if(!handles.isEmpty()) {
                candidates.addAll(getAuditableServer().resolveAuditables(handles, 
                                            ItemProfile.CONTRIBUTOR_DEFAULT, null));
            }
            List<IContributor> owners = new ArrayList<IContributor>(candidates.size());
            for(IContributor candidate: candidates) {
                if(candidate != null && !candidate.isArchived()) {
                    owners.add(candidate);
                }
            }
            values = owners.toArray();
        }
        
        //sort output
        // special case: do not sort enumerations, types, strings and resolutions as they keep their given order
        boolean sort = !AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) && 
                !"type".equals(attribute.getAttributeType()) && //$NON-NLS-1$
                !AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType()) &&
                !AttributeTypes.STRING_TYPES.contains(attribute.getAttributeType()) &&
                !"stringList".equals(attribute.getAttributeType()) && //$NON-NLS-1$
                !IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier());
        
        // Enumerations, types, strings, string lists and resolutions keep their given order; for
        // other attributes the converter sorts.
        return converter.convertToDTOs(attribute, values, sort, absoluteURIs);
    }

    /**
     * Merges the states or resolutions of every workflow used in the project into one list:
     * workflows are found through the categories of the work item types, values with the same id
     * are merged, and each label is decorated with the workflow names it belongs to.
     */
    private UIItemDTO[] getAllWorkflowItems(IAttribute attribute, boolean absoluteURIs) throws TeamRepositoryException {
        IWorkItemServer workItemClient = getWorkItemServer();
        IProjectAreaHandle projectArea = attribute.getProjectArea();
        //get the set of categories first
        Set<String> typeCategories = new HashSet<String>();
        List<IWorkItemType> wiTypes = workItemClient.findWorkItemTypes(projectArea, null);
        for (IWorkItemType workItemType : wiTypes) {
            // The set keeps each type category once, so a workflow is looked up once per distinct
            // category.
            typeCategories.add(workItemType.getCategory());
        }
        
        //now get the matching workflows
        List<IWorkflowInfo> wfInfos = new ArrayList<IWorkflowInfo>();
        WorkflowManager wfManager = (WorkflowManager)workItemClient.getWorkflowManager();
        //now for each  we need to get the workflow
        Set<String> workflowIds = new HashSet<String>();
        for (String typeCategory : typeCategories) {
            String newWorkflowId = wfManager.getWorkflowIdForCategory(projectArea, typeCategory, false, null);
            workflowIds.add(newWorkflowId);
        }
        
        for (String workflowId : workflowIds) {
            // Categories without a workflow give null ids, which are skipped, as are workflows
            // that cannot be found.
            if(workflowId != null) {
                IWorkflowInfo workflow = wfManager.getWorkflowInfo(projectArea, workflowId, true, null);
                if(workflow != null) {
                    wfInfos.add(workflow);
                }
            }
        }
        
        //now get all the possible values
        Map<String, UIItemDTO> workflowItemsMap = new HashMap<String, UIItemDTO>();
        List<UIItemDTO> workflowItems = new ArrayList<UIItemDTO>();
        for (IWorkflowInfo workflow : wfInfos) {
            Object[] values = getWorkflowValues(workflow, attribute);
            UIItemConverter converter = createUIItemConverter(workflow);
            for (UIItemDTO itemDTO : converter.convertToDTOs(attribute, values, false, absoluteURIs)) {
                itemDTO.setName(workflow.getName());
                // The first workflow with a given id stores its DTO and later ones only update it:
                // with the same label the stored name gains the new workflow's name; with
                // different labels both label and name are combined through the decorative
                // pattern.
                if (workflowItemsMap.containsKey(itemDTO.getId())) {
                    UIItemDTO uiItemDto = workflowItemsMap.get(itemDTO.getId());
                    if ((uiItemDto.getLabel().equals(itemDTO.getLabel()))) {
                        uiItemDto.setName(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                uiItemDto.getName(), workflow.getName()));
                    } else { // the labels are different so we have to merge the
                             // WF state name into the label and we cannot be guarenteed that it will remain
                             // unique, but that's ok
                        uiItemDto.setLabel(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                itemDTO.getLabel(), uiItemDto.getLabel()));
                        uiItemDto.setName(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                workflow.getName(), uiItemDto.getName()));
                        workflowItemsMap.put(itemDTO.getId(), uiItemDto);
                    }
                } else {
                    workflowItemsMap.put(itemDTO.getId(), itemDTO);
                }
            }
        }
        // Values sort by label, then each label is combined with its name through the decoration
        // pattern and the name cleared.
        workflowItems.addAll(workflowItemsMap.values());
        sort(workflowItems);
        for (Iterator<UIItemDTO> it = workflowItems.iterator(); it.hasNext();) {
            UIItemDTO item = it.next();
            String decoratedLabel = NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_DECORATION"),
                    item.getLabel(), item.getName());
            item.setLabel(decoratedLabel);
            item.setName(""); //$NON-NLS-1$
        }
        return workflowItems.toArray(new UIItemDTO[workflowItems.size()]);
    }

    private void sort(List<UIItemDTO> workflowInfos) {
        // The collator uses the default locale, not the client's.
        final Collator collator = Collator.getInstance();
        Collections.sort(workflowInfos, new Comparator<UIItemDTO>() {
            @Override
            public int compare(UIItemDTO o1, UIItemDTO o2) {
                return collator.compare(o1.getLabel(), o2.getLabel());
            }
        });
    }

    /**
     * Only state and resolution attributes have workflow values; others give an empty array.
     */
    private Object[] getWorkflowValues(IWorkflowInfo workflow, IAttribute attribute) {
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            return workflow.getAllStateIds();
        }
        if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            return workflow.getAllResolutionIds();
        }

        return new Object[0];
    }

    /**
     * {@inheritDoc}
     */
    public UIItemDTO[] getApprovalStates(ParmsApprovals parms) {
        // One DTO per approval state, with labels in the client's locale.
        ArrayList<UIItemDTO> result = new ArrayList<UIItemDTO>();
        
        UIItemConverter converter = createUIItemConverter(null);
        boolean absoluteURIs = RestUtils.isTrue(parms.absoluteURIs);
        
        for (IApprovalState state : WorkItemApprovals.getStates()) {
            UIItemDTO dto = converter.convertApprovalStateToDTO(state, absoluteURIs, LocalizationContext.createCustomContext(getLocale()));
            result.add(dto);
        }
        return result.toArray(new UIItemDTO[result.size()]);
    }
    
    /**
     * {@inheritDoc}
     */
    public UIItemDTO[] getApprovalTypes(ParmsApprovals parms) {
        // One DTO per approval type, with labels in the client's locale.
        ArrayList<UIItemDTO> result = new ArrayList<UIItemDTO>();
        
        UIItemConverter converter = createUIItemConverter(null);
        boolean absoluteURIs = RestUtils.isTrue(parms.absoluteURIs);
        
        for (IApprovalType type : WorkItemApprovals.getTypes()) {
            UIItemDTO dto = converter.convertApprovalTypeToDTO(type, absoluteURIs, LocalizationContext.createCustomContext(getLocale()));
            result.add(dto);
        }
        
        return result.toArray(new UIItemDTO[result.size()]);
    }    
    
    /**
     * Lists link type endpoints that work items or deliverables can use. With params, the project
     * area is required and link types its process nature filters are left out; without params
     * every registered link type is considered and URIs are relative.
     */
    public LinkTypeDTO[] getLinkTypesForProject(ParmsGetLinkTypes params) throws TeamRepositoryException {
        List<LinkTypeDTO> linkTypes = new ArrayList<LinkTypeDTO>();
        Collection<ILinkType> links = ILinkTypeRegistry.INSTANCE.allEntries();
        
        IProjectLinkingContext linkingContext = null;
        ProcessNatureSupport support = null;
        if (params != null) {
            if (params.projectAreaItemId == null) {
                throw new IllegalArgumentException("projectAreaItemId must be set");
            }
            IProjectAreaHandle pah = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
            linkingContext = new ProjectLinkingContext(pah, (IRepositoryItemService) getService(IRepositoryItemService.class));
            support = new ProcessNatureSupport(pah, getAuditableServer());
            // The nature support is initialized before filters is asked below.
            support.initialize(new NullProgressMonitor());
        }

        DTOConverter converter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(params != null && RestUtils.isTrue(params.absoluteURIs));
        for(ILinkType linkType: links) {
            if (support == null || !support.filters(linkType)) {
                IEndPointDescriptor source = linkType.getSourceEndPointDescriptor();
                IEndPointDescriptor target = linkType.getTargetEndPointDescriptor();
                // When the source end refers to work items or deliverables, the target endpoint is
                // offered; for asymmetric types the source endpoint is offered too when the target
                // end refers to them.
                if(isSupported(source)) {
                    LinkTypeDTO dto = converter.convertLinkType(target, linkingContext);
                    linkTypes.add(dto);
                }
                if(!WorkItemLinkTypes.isSymmetric(source)) { //in case it has a different source and target name
                    if(isSupported(target)) {
                        LinkTypeDTO dto = converter.convertLinkType(source, linkingContext);
                        linkTypes.add(dto);
                    }
                }
            }
        }
        return linkTypes.toArray(new LinkTypeDTO[linkTypes.size()]);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.common.internal.rest.IWorkItemRestService#getLinkTypes()
     */
    public LinkTypeDTO[] getLinkTypes() throws TeamRepositoryException {
        return getLinkTypesForProject(null);
    }

    private boolean isSupported(IEndPointDescriptor source) {
        // Item types are compared by identity.
        return source.getReferencedItemType() == IWorkItem.ITEM_TYPE ||
               source.getReferencedItemType() == IDeliverable.ITEM_TYPE;
    }
    
    /**
     * The first selection picker among the dialog descriptions, or null when there is none.
     */
    public PickerDescriptionDTO getPickerDescription(ParmsGetPickerDescription params) throws TeamRepositoryException {
        for (PickerDescriptionDTO dto : getDialogDescriptions(params)) {
            if (PickerType.SELECTION.name().equals(dto.getPickerType())) {
                return dto;
            }
        }
        return null;
    }
    
    /**
     * Reads the OSLC service document for a link type and returns its selection pickers followed
     * by its creation dialogs. Without a given location, the document of the project area's
     * service provider on this repository is used.
     */
    public PickerDescriptionDTO[] getDialogDescriptions(ParmsGetPickerDescription params) throws TeamRepositoryException {
        
        List<PickerDescriptionDTO> descriptionDTOs = new ArrayList<PickerDescriptionDTO>();

        /* Calculate the service document location if one was not specified */
        String serviceDocumentLocation = params.serviceDocumentLocation;
        if (serviceDocumentLocation == null) {
            try {
                /* Try to get the service document for the canonical (hidden) project area context */
                IProjectAreaHandle projectArea = RestUtils.getProjectArea(params.projectAreaItemId); 
                IPath path = ServiceProviderResource.createPath(projectArea);
                ServiceProviderResource resource = (ServiceProviderResource)ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);  
                String repositoryBaseURL = getRequestRepositoryURL();  
                serviceDocumentLocation = ResourceUtils.getResourceURI(repositoryBaseURL, resource).toString();
            } catch (BadRequestException e) {
                WorkItemServicePlugin.getDefault().log(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT"), e); //$NON-NLS-1$
                // A bad request while building the location is logged and rethrown as a repository
                // error with the cause's message appended.
                throw new TeamRepositoryException(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT") + '\n' + e.getMessage(), e);
            }
        }
        CALMLinkTypeInformation link = CALMLinkTypeInformationRegistry.getLinkTypeInformation(params.workItemLinkTypeId);
        if (link == null) {
            throw new IllegalArgumentException("The workItemLinkTypeId is not a valid link type id");
        }
        IHttpService httpService = (IHttpService) getService(IHttpService.class);
        IHttpClient httpAccess = httpService.getHttpClient(true); 
        try {
            OSLCResourceDescription resourceDescription = link.getTargetResourceDescription();
            if (resourceDescription == null) {
                throw new IllegalArgumentException(NLS.bind("No OSLC service descriptor defined for {0}", link.getItemLinkTypeId()));
            }
            ServiceDocument serviceDocument = resourceDescription.loadServiceDocument(serviceDocumentLocation, httpAccess);
            List<PickerDescription> pickerDescriptions = serviceDocument.getPickerDescriptions(PickerType.SELECTION, link);
            for (PickerDescription description : pickerDescriptions) {
                descriptionDTOs.add(convertPickerDescription(description));
            }
            List<PickerDescription> creationDialogDescriptions = serviceDocument.getPickerDescriptions(PickerType.CREATION, link);
            for (PickerDescription description : creationDialogDescriptions) {
                descriptionDTOs.add(convertPickerDescription(description));
            }
        } catch (NotLoggedInException e) {
            // NotLoggedInException is a TeamRepositoryException too, so this earlier catch passes
            // it on unchanged instead of letting the catch below wrap it.
            throw e;
        } catch (TeamRepositoryException e) {
            WorkItemServicePlugin.getDefault().log(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT"), e); //$NON-NLS-1$
            throw new TeamRepositoryException(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT") + '\n' + e.getMessage(),e);
        } 
        return descriptionDTOs.toArray(new PickerDescriptionDTO[descriptionDTOs.size()]);
    }
    
    @Deprecated
    private PickerDescriptionDTO convertPickerDescription(PickerDescription pickerDescription) {
        // Copies title, URL, size hints, result namespace and picker type name.
        PickerDescriptionDTO dto = com.ibm.team.calm.foundation.common.internal.rest.dto.RestFactory.eINSTANCE.createPickerDescriptionDTO();
        dto.setTitle(pickerDescription.getTitle());
        dto.setUrl(pickerDescription.getPickerURL());
        dto.setHeightHint(pickerDescription.getHeightHintString());
        dto.setWidthHint(pickerDescription.getWidthHintString());
        dto.setNamespace(pickerDescription.getResultNamespace());
        dto.setPickerType(pickerDescription.getPickerType().name());
        return dto;
    }
    
    /**
     * Lists the literals of an enumeration in a project area; archived literals are included
     * unless includeArchived is explicitly false, and literals the converter turns into null are
     * dropped.
     */
    public UIItemDTO[] getEnumerationValues(ParmsGetEnumerationValues parms) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId); 
        RestUtils.checkParameter(parms.enumerationId);
        IEnumeration<?> enumeration = ((WorkItemCommon)getWorkItemServer()).internalResolveEnumeration(projectArea, parms.enumerationId, null);
        DTOConverter converter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(RestUtils.isTrue(parms.absoluteURIs));
        ArrayList<UIItemDTO> literals = new ArrayList<UIItemDTO>();
        for(Object literal: enumeration.getEnumerationLiterals(parms.includeArchived == null || RestUtils.isTrue(parms.includeArchived))) {
            UIItemDTO literalDTO = converter.convertGeneric(literal, IDTOConversionService.NORMAL_LABELS, false);
            if (literalDTO != null) {
                literals.add(literalDTO);
            }
        }
        return literals.toArray(new UIItemDTO[literals.size()]);
    }

    /**
     * Value providers for the required attributes advisor of the project's work item save
     * operation.
     */
    public ValueProviderDTO[] getRequiredAttributesConfiguration(ParmsGetRequiredAttributeDescriptors parameters)
            throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        List<ValueProviderDTO> valueProviders = new ArrayList<ValueProviderDTO>();
        collectAdvisorConfigurations(projectArea, "com.ibm.team.workitem.advisor.requiredAttributes", //$NON-NLS-1$
                "requiredAttributes", valueProviders); //$NON-NLS-1$
        return valueProviders.toArray(new ValueProviderDTO[valueProviders.size()]);
    }

    /**
     * Value providers for both the required and the read-only attributes advisors, required ones
     * first.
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
        // Finds every declaration of the given advisor on the work item save operation and turns
        // each of its attribute configurations into a DTO whose properties hold the attribute ids
        // and the dependencies as JSON array text plus the kind, e.g. attributes ["a","b"],
        // dependencies [] and kind requiredAttributes.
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
        // Deprecated form: builds a flat DTO field by field instead of through the conversion
        // service; null when no item is found.
        IWorkItem resolvedWorkItem = getWorkItem(parms.itemId, parms.id, parms.newWorkItem != null, parms.projectAreaItemId,
                parms.typeId, null, null, null, null);
        if (resolvedWorkItem != null) {
            return createWorkItemDTOFromWorkItem((WorkItem) resolvedWorkItem, RestUtils.isTrue(parms.absoluteURIs));
        }
        return null;
    }

    private IWorkItem getWorkItem(String itemId, String id, boolean isNewWorkItem, String projectAreaItemId, String typeId, String categoryItemId,
            String intervalItemId, String[] changedAttributeIds, String[] changedAttributeValues)
            throws TeamRepositoryException {
        // Resolves an item by UUID, else by numeric id, else creates one when isNewWorkItem is
        // set. A new item gets the category and interval; changed attribute values are applied to
        // a working copy; an existing item whose type is not being changed gets its missing
        // attributes added and initialized.
        IWorkItem resolvedWorkItem = null;
        IProjectAreaHandle projectAreaHandle = null;
        IWorkItemServer workItemServer = getWorkItemServer();

        if (RestUtils.isParameterSet(itemId)) {
            IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, itemId);
            try {
                resolvedWorkItem = (IWorkItem) getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
            } catch (PermissionDeniedException e) {
                // A permission failure becomes a repository error naming the requested id.
                throw new TeamRepositoryException(NLS.bind(Messages.getString("WorkItemRestService.PERMISSION_DENIED"), itemId)); //$NON-NLS-1$
            }
        } else if (RestUtils.isParameterSet(id)) {
            resolvedWorkItem = getWorkItemById(id, IWorkItem.FULL_PROFILE);
        } else if (!isNewWorkItem) {
            // Without UUID, numeric id or the new flag there is nothing to return.
            throw new IllegalArgumentException("Must specify at least one of the following parms: 'itemId', 'id', or 'newWorkItem'"); //$NON-NLS-1$
        } else {
            if (!RestUtils.isParameterSet(projectAreaItemId))
                throw new IllegalArgumentException("If requesting a new work item, must set 'projectAreaItemId'"); //$NON-NLS-1$
            projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
            // An unset type lets createWorkItem pick the project's first type.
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
        if (changedAttributeIds != null && changedAttributeValues != null && changedAttributeIds.length > 0) {
            // Values are applied on a working copy, so the resolved item itself stays unchanged.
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

        // Skipped for new items and for items whose type the request changes; the synchronizer
        // returns the item with the missing attributes of its type added.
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
     * Finds an item by numeric id; a non-number or a value of 0 or less gives null, and a
     * permission failure a repository error.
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

    /**
     * Shared empty array for link lists the request leaves out.
     */
    private static final String[] EMPTY_STR_ARR = new String[0];
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Deprecated save path: loads the given state or creates a new item, sets its fields, links,
     * comment, subscribers, attachments, resolution, custom attributes and approvals, and saves it
     * with the action in one call.
     */
    @Deprecated
    public IWorkItem postWorkItem(final ParmsPostWorkItem parms) throws TeamRepositoryException {
        IContributorHandle loggedInContributor = getAuthenticatedContributor();

        IWorkItem currentWorkItem = null;
        // With a state id the item is loaded at exactly that state, so a newer stored state makes
        // the save fail as stale.
        if (parms.stateId != null) {
            // Fetch the work item in the given state
            IWorkItemHandle workItemHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId),
                    UUID.valueOf(parms.stateId));
            IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
            currentWorkItem = (IWorkItem) itemService.fetchState(workItemHandle, IRepositoryItemService.COMPLETE);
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
            // Summary and description are plain text and change only when sent.
            currentWorkItem.setHTMLSummary(XMLString.createFromPlainText(parms.summary));
        }
        if (parms.description != null) {
            currentWorkItem.setHTMLDescription(XMLString.createFromPlainText(parms.description));
        }
        IAttribute foundInAttribute = getWorkItemServer().findAttribute(currentWorkItem.getProjectArea(), IWorkItem.FOUND_IN_PROPERTY, null);

        // Copy parms values into model object
        currentWorkItem.setWorkItemType(parms.type);
        currentWorkItem.setSeverity(Identifier.create(ISeverity.class, parms.severity));
        // Found-in, category, owner and target accept empty ids, which getItemHandle turns into
        // null handles.
        currentWorkItem.setValue(foundInAttribute, getItemHandle(IDeliverable.ITEM_TYPE, parms.foundIn));
        currentWorkItem.setCategory((ICategoryHandle) getItemHandle(ICategory.ITEM_TYPE, parms.categoryItemId));
        currentWorkItem.setTags(parms.tags);
        currentWorkItem.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, parms.ownerItemId));
        currentWorkItem.setPriority(Identifier.create(IPriority.class, parms.priority));
        currentWorkItem.setTarget((IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, parms.intervalItemId));
        currentWorkItem.setDuration(parms.duration);
        // A due date of 0 or less clears it.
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

        // Each list replaces the work item links of its end point, so an empty or missing list
        // removes all of them. Example: no parent on an item that has one drops that parent link.
        syncReferences(currentWorkItem, references, WorkItemEndPoints.PARENT_WORK_ITEM, parms.parent);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.CHILD_WORK_ITEMS, parms.children);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.BLOCKS_WORK_ITEM, parms.blocks);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.DEPENDS_ON_WORK_ITEM, parms.dependsOn);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM, parms.duplicateOf);
        syncReferences(currentWorkItem, references, WorkItemEndPoints.RELATED_WORK_ITEM, parms.related);

        // Add comment
        if (parms.comment != null && parms.comment.trim().length() > 0) {
            // Blank comments are not added; the comment is created in the name of the
            // authenticated contributor.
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
                Iterator iter = references.getReferences(WorkItemEndPoints.ATTACHMENT).iterator();
                while (iter.hasNext()) {
                    IReference ref = (IReference) iter.next();
                    // Only the first reference matching the attachment, ignoring its comment, is
                    // removed.
                    if (ref.sameDetailsExcludingCommentAs(removeReference)) {
                        references.remove(ref);
                        break;
                    }
                }
            }
        }

        IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(currentWorkItem, null);

        // parms.state holds an action id, matched against the actions from the current state.
        Identifier<IWorkflowAction> action = getAction(info, currentWorkItem.getState2(), parms.state);
        // A resolution is set when one is given and either no action applies or the action allows
        // resolutions; parms.resolution must not be null.
        if (parms.resolution.length() > 0 && (action == null || actionRequiresResolution(info, action.getStringIdentifier()))) {
            setResolution(currentWorkItem, Identifier.create(IResolution.class, parms.resolution));
        }

        if (RestUtils.isParameterSet(parms.attributeIdentifiers) && RestUtils.isParameterSet(parms.attributeValues)) {
            if (parms.attributeIdentifiers.length != parms.attributeValues.length)
                throw new IllegalArgumentException("Mismatch in attribute arguments");
            for (int i = 0; i < parms.attributeIdentifiers.length; i++) {
                IAttribute attribute = getWorkItemServer().findAttribute(currentWorkItem.getProjectArea(), parms.attributeIdentifiers[i], null);
                if (attribute != null) {
                    // Only custom attributes and time spent are taken, and only those the item has
                    // and that are not internal.
                    if (!currentWorkItem.hasAttribute(attribute))
                        continue;
                    if (attribute.isBuiltIn() && !WorkItem.TIME_SPENT_PROPERTY.equals(attribute.getIdentifier()))
                        continue;
                    if (attribute.isInternal())
                        continue;
                    String stringValue = parms.attributeValues[i];
                    AttributeType attributeType = AttributeTypes.getAttributeType(attribute.getAttributeType());
                    // The string value is parsed according to the attribute's type.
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

        try {// For checking modification conflict
            // References and action go into the same save as the item.
            getWorkItemServer().saveWorkItem2(currentWorkItem, references, action == null ? null : action.getStringIdentifier());
        } catch (StaleDataException x) {
            throw new TeamRepositoryException("Failed saving work item " + parms.id + //$NON-NLS-1$
                    " because it didn't have the most recent state. Refresh, make additional changes, then save again.", x); //$NON-NLS-1$
        }
        return currentWorkItem;
    }

    /**
     * Makes the references of one end point match the given item UUIDs: references to work items
     * not listed are removed, listed items not yet linked are added, and references to other kinds
     * of items are left alone. Example: existing {A, B} and values {B, C} remove A and add C.
     */
    private void syncReferences(IWorkItem workItem, IWorkItemReferences references, IEndPointDescriptor referenceType, String[] values)
            throws TeamRepositoryException {
        // A single-valued end point takes at most one value.
        if (referenceType.isSingleValued() && values.length > 1) {
            throw new IllegalArgumentException("Tried to assign multiple values to a single-valued end point descriptor");
        }
        // get a local copy of references for the time being, to ensure the reference list is stable when performing remove/add ops (esp in the case of single-valued EPDs)
        List<IReference> l = references.getReferences(referenceType);
        // A copy is walked so removals do not disturb the iteration, and the add pass compares
        // against the references that existed before.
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
                // New targets are resolved in full to build their references.
                IWorkItem newWI = (IWorkItem) getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);

                IReference reference = WorkItemLinkTypes.createWorkItemReference(newWI);
                references.add(referenceType, reference);
            }
        }
    }

    private void setResolution(IWorkItem currentWorkItem, Identifier<IResolution> resolution) {
        if (currentWorkItem == null)
            throw new IllegalArgumentException("currentWorkItem cannot be null");

        if (resolution.getStringIdentifier().equals("Unresolved"))
            // 'Unresolved' means no resolution was sent - we shouldn't be trying to set resolution in this case.
            throw new IllegalStateException(
                    "'Unresolved' was passed as resolution parameter, indicating that resolution was not set. We shouldn't be trying to set resolution in this case.");
        currentWorkItem.setResolution2(resolution);
    }

    private boolean actionRequiresResolution(IWorkflowInfo info, String actionId) {
        if (actionId == null)
            throw new IllegalArgumentException("action cannot be null"); //$NON-NLS-1$
        // True when the action lists at least one resolution.
        Identifier<IResolution>[] v = info.getResolutionIds(Identifier.<IWorkflowAction> create(IWorkflowAction.class, actionId));
        if (v.length > 0)
            return true;
        return false;
    }

    /**
     * Uses the named type, or the project area's first type when none is named or found; the
     * project area must have at least one type.
     */
    private IWorkItem createWorkItem(IProjectAreaHandle projectAreaHandle, String typeIdentifier) throws TeamRepositoryException {
        IWorkItemServer workItemServer = getWorkItemServer();
        IWorkItemType workItemType = null;
        if(typeIdentifier != null)
            workItemType = workItemServer.findWorkItemType(projectAreaHandle, typeIdentifier, null);
        if(workItemType == null){
            List<IWorkItemType> workItemTypes = workItemServer.findWorkItemTypes(projectAreaHandle, null);
            Assert.isTrue(workItemTypes.isEmpty() == false);
            workItemType = workItemTypes.get(0);
        }
        return workItemServer.createWorkItem2(workItemType);
    }

    private IWorkItemServer getWorkItemServer() {
        // The work item server is obtained as the peer of the auditable server service.
        return (IWorkItemServer)((IAuditableServer)getService(IAuditableServer.class)).getPeer(IWorkItemServer.class);
    }

    private IAuditableServer getAuditableServer() {
        return getWorkItemServer().getAuditableServer();
    }

    private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        // Null or empty ids give null, so optional parameters can be passed straight through.
        if(uuidValue != null && uuidValue.length() != 0) {
            UUID itemId = UUID.valueOf(uuidValue);
            return itemType.createItemHandle(itemId, null);
        } else {
            return null;
        }
    }

    /**
     * Builds the flat DTO of the deprecated API by reading each field, resolving linked items and
     * attachments, and converting custom attributes and approvals; contribDTOMap lets creator,
     * comment authors and subscribers share DTOs.
     */
    private WorkItemDTO createWorkItemDTOFromWorkItem(WorkItem workItem, boolean absoluteURIs) throws TeamRepositoryException {
        WorkItemDTO workItemDTO = RestFactory.eINSTANCE.createWorkItemDTO();
        workItemDTO.setItemId(workItem.getItemId().getUuidValue());
        String stateId = workItem.getStateId() != null ? workItem.getStateId().getUuidValue() : null;
        workItemDTO.setStateId(stateId);
        workItemDTO.setId(workItem.getId());
        workItemDTO.setSummary(workItem.getHTMLSummary().getPlainText());
        workItemDTO.setDescription(workItem.getHTMLDescription().getPlainText());
        IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workItem, null);
        UIItemConverter converter = createUIItemConverter(info);
        workItemDTO.setState(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.STATE_PROPERTY, workItem.getState2(), absoluteURIs));
        workItemDTO.setResolution(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.RESOLUTION_PROPERTY, workItem.getResolution2(), absoluteURIs));
        workItemDTO.setProjectArea(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.PROJECT_AREA_PROPERTY, workItem.getProjectArea(), absoluteURIs));
        workItemDTO.setWorkItemType(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.TYPE_PROPERTY, workItem.getWorkItemType(), absoluteURIs));
        workItemDTO.setSeverity(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, workItem.getSeverity(), absoluteURIs));
        workItemDTO.setCreationDate(workItem.getCreationDate());
        Map<String, ContributorDTO> contribDTOMap = new HashMap<String, ContributorDTO>();
        workItemDTO.setCreator(getContributor(workItem.getCreator(), contribDTOMap));
        workItemDTO.setFoundIn(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.FOUND_IN_PROPERTY, workItem.getFoundIn(), absoluteURIs));
        workItemDTO.setCategory(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.CATEGORY_PROPERTY, workItem.getCategory(), absoluteURIs));
        workItemDTO.setTags(workItem.getTags());
        workItemDTO.setOwner(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.OWNER_PROPERTY, workItem.getOwner(), absoluteURIs));
        workItemDTO.setPriority(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.PRIORITY_PROPERTY, workItem.getPriority(), absoluteURIs));
        workItemDTO.setTarget(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.TARGET_PROPERTY, workItem.getTarget(), absoluteURIs));
        workItemDTO.setDuration(workItem.getDuration());
        workItemDTO.setCorrectedEstimate(workItem.getCorrectedEstimate());
        workItemDTO.setTimeSpent(workItem.getTimeSpent());
        workItemDTO.setDueDate(workItem.getDueDate());
        workItemDTO.setResolver(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.RESOLVER_PROPERTY, workItem.getResolver(), absoluteURIs));
        workItemDTO.setResolutionDate(workItem.getResolutionDate());
        IComment comments[] = workItem.getComments().getContents();
        for(int i = 0; i < comments.length; i++)
            workItemDTO.getComments().add(getCommentDTO(comments[i], contribDTOMap));

        IContributorHandle contributorHandles[] = workItem.getSubscriptions().getContents();
        for(int i = 0; i < contributorHandles.length; i++)
            workItemDTO.getSubscriptions().add(getContributor(contributorHandles[i], contribDTOMap));

        IWorkItemReferences references = getWorkItemServer().resolveWorkItemReferences(workItem, null);
        List<IEndPointDescriptor> refTypes = references.getTypes();
        for(IEndPointDescriptor endPointDesc : refTypes) {
            List<IReference> refs = references.getReferences(endPointDesc);
            // End points with no references are left out.
            if(refs.size() < 1)
                continue;
            LinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createLinkTypeDTO();
            workItemDTO.getLinkTypes().add(linkTypeDTO);
            linkTypeDTO.setDisplayName(endPointDesc.getDisplayName());
            String iconURL = endPointDesc.getIcon() != null ? endPointDesc.getIcon().toExternalForm() : "";
            linkTypeDTO.setIconUrl(iconURL);
            linkTypeDTO.setId(endPointDesc.getLinkType().getLinkTypeId());
            linkTypeDTO.setIsSingleValued(endPointDesc.isSingleValued());
            linkTypeDTO.setIsSource(endPointDesc.isSource());
            IItemType itemType = endPointDesc.getReferencedItemType();
            String itemTypeStr = itemType != null ? itemType.getName() : "";
            linkTypeDTO.setItemType(itemTypeStr);
            for(IReference ref : refs) {
                Object resolved = ref.resolve();
                LinkDTO linkDTO = null;
                Object linkDto;
                // Links to work items get a WorkItemLinkDTO with the linked item's numeric id,
                // resolving a handle when needed; other links get a plain LinkDTO.
                if(itemType == null || !itemType.equals(IWorkItem.ITEM_TYPE)) {
                    linkDto = RestFactory.eINSTANCE.createLinkDTO();
                } else {
                    linkDto = RestFactory.eINSTANCE.createWorkItemLinkDTO();
                    if(resolved instanceof IWorkItem) {
                        ((WorkItemLinkDTO)linkDto).setId(((IWorkItem)resolved).getId());
                    } else
                    if(resolved instanceof IWorkItemHandle) {
                        IWorkItemHandle handle = (IWorkItemHandle)resolved;
                        IWorkItem workItemTmp = (IWorkItem)getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
                        ((WorkItemLinkDTO)linkDto).setId(workItemTmp.getId());
                    }
                }
                linkTypeDTO.getLinkDTOs().add(linkDto);
                ((LinkDTO) (linkDto)).setComment(ref.getComment());
                // Only references that resolve to item handles carry an item id.
                if(resolved instanceof IItemHandle)
                    ((LinkDTO) (linkDto)).setItemId(((IItemHandle)ref.resolve()).getItemId().getUuidValue());
            }
        }

        List<IReference> attachments = references.getReferences(WorkItemEndPoints.ATTACHMENT);
        for(IReference ref : attachments) {
            UIItemDTO attachmentDTO = createUIItemDTO();
            attachmentDTO.setLabel(ref.getComment());
            Object resolved = ref.resolve();
            if(resolved instanceof IAttachmentHandle) {
                IAttachmentHandle handle = (IAttachmentHandle)resolved;
                attachmentDTO.setId(handle.getItemId().getUuidValue());
                attachmentDTO.setItemType(handle.getItemType().getName());
                IAttachment attachment = (IAttachment)getAuditableServer().resolveAuditable(handle, IAttachment.FULL_PROFILE, null);
                Date date = ((IItem)attachment).modified();
                String timestampString = ((SimpleDateFormat)SafeSimpleDataFormat.DATE_FORMATS.get(0)).format(new Timestamp(date.getTime()));
                // Arguments read size=<raw length>&modified=<timestamp>, the timestamp formatted
                // with the first date format.
                attachmentDTO.setArguments((new StringBuilder("size=")).append((new Long(attachment.getContent().getRawLength())).toString()).append("&modified=").append(timestampString).toString());
            }
            workItemDTO.getAttachments().add(attachmentDTO);
        }

        for(IAttributeHandle customAttributeHandle : workItem.getCustomAttributes()) {
            IAttribute customAttribute = (IAttribute)getAuditableServer().resolveAuditable(customAttributeHandle, IAttribute.DEFAULT_PROFILE, null);
            Object value = workItem.getValue(customAttribute);
            // Custom attribute values are stored under their identifiers.
            UIItemDTO customAttributeDTO = converter.convertToDTO(customAttribute, value, absoluteURIs);
            workItemDTO.getAttributes().put(customAttribute.getIdentifier(), customAttributeDTO);
        }

        IApprovals approvals = workItem.getApprovals();
        DTOConverter dtoConverter = ((IDTOConversionService)getService(IDTOConversionService.class)).createConverter(false);
        for(IApprovalDescriptor approvalDescriptor : approvals.getDescriptors()) {
            List<IApproval> approvalList = approvals.getContents(approvalDescriptor);
            ApprovalDescriptorDTO dto = dtoConverter.convertApprovals(approvalDescriptor, approvalList);
            workItemDTO.getApprovals().add(dto);
        }

        return workItemDTO;
    }

    private UIItemConverter createUIItemConverter(IWorkflowInfo info) {
        return UIItemConverter.getInstance(getWorkItemServer(), info, getLocale());
    }

    /**
     * attributeType holds an attribute id here; the attribute is looked up in the given project
     * area.
     */
    private UIItemDTO getUIItemDTO(UIItemConverter converter, IProjectAreaHandle projectArea, String attributeType, Object value, boolean absoluteURIs) throws TeamRepositoryException {
        IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeType, null);
        return converter.convertToDTO(attribute, value, absoluteURIs);
    }

    private CommentDTO getCommentDTO(IComment comment, Map<String, ContributorDTO> contribDTOMap) throws TeamRepositoryException {
        CommentDTO commentDTO = RestFactory.eINSTANCE.createCommentDTO();
        commentDTO.setCreator(getContributor(comment.getCreator(), contribDTOMap));
        commentDTO.setCreationDate(comment.getCreationDate());
        commentDTO.setContent(comment.getHTMLContent().getXMLText());
        return commentDTO;
    }

    /**
     * Each contributor is fetched once per DTO build; later calls return the cached DTO.
     */
    private ContributorDTO getContributor(IContributorHandle contribHandle, Map<String, ContributorDTO> contribDTOMap) throws TeamRepositoryException {
        String itemIdVal = contribHandle.getItemId().getUuidValue();
        if(contribDTOMap.containsKey(itemIdVal))
            return contribDTOMap.get(itemIdVal);
        ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
        IContributor contributor = (IContributor)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(contribHandle, null);
        contributorDTO.setEmailAddress(contributor.getEmailAddress());
        contributorDTO.setItemId(itemIdVal);
        contributorDTO.setName(contributor.getName());
        contributorDTO.setUserId(contributor.getUserId());
        contribDTOMap.put(itemIdVal, contributorDTO);
        return contributorDTO;
    }



    private UIItemDTO createUIItemDTO() {
        return com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
    }
	

	/**
	 * Both queries are built once when the class loads and reused; the name pattern is passed as
	 * the query argument on each call.
	 */
	private static final IItemQuery ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD = createContributorByNameFilterQueryWithWildcard(true);
	private static final IItemQuery ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE = createContributorByNameFilterQueryWithWildcard(false);
		
	private static final String ASTERISK = "*";
	private static final String PERCENT = "%";
	private static final String QUOTE = "\"";
	private static final String APOST = "'";
	private static final String EMPTY = "";
	private static final String SPACE = " ";
	
	/**
	 * The most team members offered, and the largest team area whose members are scored.
	 */
	private static final int MAX_CONTRIBUTORS = 50;
	private static final int TEAM_SIZE_CUTOFF = 100;
	
	
	/**
	 * A team member and its score summed over the user's team areas.
	 */
	private static class ScoredContributor {
		IContributorHandle handle;
		float score = 0.0f;
		
		public ScoredContributor(IContributorHandle contributor) {
			this.handle = contributor;
		}
	}
	
	
	// Contributors whose name matches a LIKE pattern, ordered by name; the match is
	// case sensitive only when respectCase is set.
	private static IItemQuery createContributorByNameFilterQueryWithWildcard(boolean respectCase) {
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IItemQuery contributorByNameQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(contributorQueryModel);
		if (respectCase) {
			contributorByNameQuery.filter(contributorQueryModel.name()._like(contributorByNameQuery.newStringArg()));	
		}
		else {
			contributorByNameQuery.filter(contributorQueryModel.name()._ignoreCaseLike(contributorByNameQuery.newStringArg()));
		}
		
		// Results come back ordered by name.
		contributorByNameQuery.orderByAsc(contributorQueryModel.name());
		
		return contributorByNameQuery;
	}
	
	/**
	 * Finds contributors by name. The filter becomes a LIKE pattern: empty or * matches all, *
	 * turns into %, a leading double quote asks for a case-sensitive match and a leading
	 * apostrophe for a match without an appended %, and otherwise % is appended. Paging is used
	 * when startIndex and count are valid.
	 */
	@Override
	public ContributorDTO[] getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		// normalize the parameters.
		if (parms.nameFilter == null || parms.nameFilter.length() == 0 || parms.nameFilter.equals(ASTERISK))
			parms.nameFilter = PERCENT;		// match every name.

		// a leading quote asks for a case sensitive match.
		boolean respectCase = false;
		// Decided before * is replaced, so only a filter already ending in % counts as a wildcard
		// here. Example: Jo* becomes Jo% and then Jo%% below.
		boolean isWildCard = parms.nameFilter.endsWith(PERCENT) && parms.nameFilter.indexOf(APOST) == -1 && parms.nameFilter.indexOf(QUOTE) == -1;
		parms.nameFilter = parms.nameFilter.replace(ASTERISK, PERCENT);
		// Example: "Jo becomes Jo, matched case-sensitively and without an appended %.
		if (parms.nameFilter.startsWith(QUOTE)) {
			respectCase = true;
			isWildCard = true;
			parms.nameFilter = parms.nameFilter.replace(QUOTE, EMPTY);
		}		
		// Example: 'Jo becomes Jo, matched ignoring case and without an appended %.
		if (parms.nameFilter.startsWith(APOST)) {
			isWildCard = true;
			parms.nameFilter = parms.nameFilter.replace(APOST, EMPTY);
		}
		if (!isWildCard)
			parms.nameFilter += PERCENT;
		// Example: " Jo" becomes " Jo%" and then "% Jo%", so Jo is matched after a space anywhere
		// in the name.
		if (parms.nameFilter.startsWith(SPACE))
			parms.nameFilter = PERCENT + parms.nameFilter;

		List<ContributorDTO> contributors = new ArrayList<ContributorDTO>();
		
		// A missing or negative startIndex, or a missing or non-positive count, returns all
		// matches at once.
		if (parms.startIndex == null || parms.count == null || parms.startIndex < 0 || parms.count <= 0) {
			// unpaged contributor query.
			IItemQueryResult results = null;
			if (respectCase) {
				// Both forms search only the public contexts.
				results = getQueryService().queryItemsInContext(ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD, new Object[] {parms.nameFilter}, QueryUtils.getPublicContextIds());
			}
			else {
				results = getQueryService().queryItemsInContext(ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE, new Object[] {parms.nameFilter}, QueryUtils.getPublicContextIds());				
			}
			
			addContributorDTOsFromItemHandles(results.toHandleArray(), contributors);
		}
		else {
			// paged contributor query.
			
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			
			IItemQueryPage page = null;
			
			if (respectCase) {
				page = queryService.queryItemsInContext(
						ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD,
						new Object[] { parms.nameFilter },
						parms.count,
						QueryUtils.getPublicContextIds());
			}
			else {
				page = queryService.queryItemsInContext(
						ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE,
						new Object[] { parms.nameFilter },
						parms.count,
						QueryUtils.getPublicContextIds());				
			}

			// The first page always starts at 0, so any positive startIndex fetches its page from
			// the first page's token. Example: count 20, startIndex 10 returns items 10..29.
			if (parms.startIndex > 0) {
				// a later page was asked for: use the first page's token to fetch it.
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(), parms.startIndex, parms.count);
			}
			
			List<IItemHandle> handles = page.getItemHandles();
			
			addContributorDTOsFromItemHandles(handles.toArray(new IItemHandle[handles.size()]), contributors);				
		}
		
		return contributors.toArray(new ContributorDTO[contributors.size()]);
	}
	
	/**
	 * Fetches the contributors in full and adds DTOs with name and item id; handles that fetch no
	 * item are skipped.
	 */
	private void addContributorDTOsFromItemHandles(IItemHandle[] handles, List<ContributorDTO> collector) throws TeamRepositoryException {
		IItem[] items = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItems(handles, IRepositoryItemService.COMPLETE);
		
		for (IItem item : items) {
			if (item != null) {
				IContributor contributor = (IContributor) item;
				ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
				contributorDTO.setName(contributor.getName());
				contributorDTO.setItemId(contributor.getItemId().getUuidValue());
				collector.add(contributorDTO);
			}
		}		
	}	

    /**
     * The first of the client's locales.
     */
    private Locale getLocale() {
        return (Locale)getClientLocales().nextElement();
    }

    /**
     * Offers owners for a project area: the unassigned contributor, any forced users and the best
     * scored members of the current user's team areas, at most MAX_CONTRIBUTORS in all unless the
     * forced users alone exceed it, sorted by name for the client's locale.
     */
    public ContributorDTO[] getTeamMembers(ParmsGetTeamMembers parameters)
            throws TeamRepositoryException {
        
        IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parameters.projectAreaItemId);

        /*
         * Always return the unassigned contributor, plus some members.
         */
        AttributeType contributorType = AttributeTypes
                .getAttributeType("contributor"); //$NON-NLS-1$
        // The contributor type's null value is the handle that stands for unassigned.
        IContributorHandle unassigned = (IContributorHandle) contributorType
                .getNullValue(getAuditableServer(), null);
        
        // A handle-aware set, so a user given twice counts once.
        ItemHandleAwareHashSet<IContributorHandle> handles = new ItemHandleAwareHashSet<IContributorHandle>();
        handles.add(unassigned);
        
        /*
         * Always add user ids that are forced
         */
        if (RestUtils.isParameterSet(parameters.forcedUserItemIds)) {
           
            for (String itemId : parameters.forcedUserItemIds) {
                
                handles.add((IContributorHandle)RestUtils.createItemHandle(IContributor.ITEM_TYPE, itemId));
            
            }
        }
        
        // Handles that resolve to null are dropped below.
        List<IContributor> contributors = getAuditableServer()
                .resolveAuditables(
                        new ArrayList<IContributorHandle>(getTeamMembers(
                                projectArea, handles)),
                        ItemProfile.CONTRIBUTOR_DEFAULT, null);

        
        ArrayList<ContributorDTO> dtos = new ArrayList<ContributorDTO>();
        for (IContributor contributor : contributors) {
            if (contributor != null) {
                ContributorDTO dto = createContributorDTO(contributor);
                dtos.add(dto);
            }
        }
        
        // Names sort with the collator of the client's locale.
        final Collator collator = Collator
            .getInstance(getLocale());
        Collections.sort(dtos, new Comparator<ContributorDTO>() {
    
            public int compare(ContributorDTO o1, ContributorDTO o2) {
                return collator.compare(o1.getName(), o2.getName());
            }
    
        });

        return dtos.toArray(new ContributorDTO[dtos.size()]);
    }

    private ContributorDTO createContributorDTO( IContributor contributor){
    	
    	ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
		contributorDTO.setName(contributor.getName());
		contributorDTO.setItemId(contributor.getItemId().getUuidValue());
		contributorDTO.setEmailAddress(contributor.getEmailAddress());
		
		return contributorDTO;
    }
    
    /**
     * Scores members of the current user's team areas: a team area of n members gives each member
     * 1/n, team areas over TEAM_SIZE_CUTOFF members are skipped, and the top scores fill the slots
     * left after the forced users. Forced users that also score are removed from forcedUsers, so
     * the caller's set is changed. Example: teams of 2 and 4 members give someone in both 0.5 +
     * 0.25 = 0.75.
     */
    protected Collection<IContributorHandle> getTeamMembers(
            IProjectAreaHandle projectArea, ItemHandleAwareHashSet<IContributorHandle> forcedUsers)
            throws TeamRepositoryException {

        ItemHandleAwareHashSet<IContributorHandle> handles = new ItemHandleAwareHashSet<IContributorHandle>();

        List<ITeamArea> teamAreas = findTeamAreas(projectArea);

        int total = getTotalMembers(teamAreas);
        // Sized at total/0.75 so the map holds every counted member without growing.
        HashMap<UUID, ScoredContributor> scoredMap = new HashMap<UUID, ScoredContributor>(
                (int) (total / 0.75f));

        for (ITeamArea teamArea : teamAreas) {
            IContributorHandle[] members = teamArea.getMembers();
            if (members.length > TEAM_SIZE_CUTOFF)
                continue;
            for (IContributorHandle member : members) {
                ScoredContributor scored = scoredMap.get(member.getItemId());
                if (scored == null) {
                    scored = new ScoredContributor(member);
                    scoredMap.put(member.getItemId(), scored);
                }
                scored.score += 1f / members.length;
            }
        }

        List<ScoredContributor> scoredMembers = new ArrayList<ScoredContributor>(
                scoredMap.values());
        Collections.sort(scoredMembers, new Comparator<ScoredContributor>() {
            public int compare(ScoredContributor sc1, ScoredContributor sc2) {
                // Highest score first.
                return Float.compare(sc2.score, sc1.score);
            }
        });

        // handles is still empty here, so the slots are MAX_CONTRIBUTORS minus the forced users;
        // e.g. 3 forced users leave 47.
        int max = MAX_CONTRIBUTORS - handles.size() - forcedUsers.size();
        
        for (int i = 0; i < Math.min(max, scoredMembers.size()); i++) {
            handles.add(scoredMembers.get(i).handle);
            /*
             * Make sure that the forcedUsers that are in the team area members are not counted twice.
             */
            if (forcedUsers.contains(scoredMembers.get(i).handle)) {
                // A scored member who is also forced takes a scored slot, so it leaves forcedUsers
                // and one more slot opens; the loop bound is recomputed on each pass.
                forcedUsers.remove(scoredMembers.get(i).handle);
                max++;
            }
        }
        
        /*
         * Adds the forced users that were not present in the team area members 
         */
        handles.addAll(forcedUsers);
        
        return handles;
    }

    /**
     * Counts only team areas within TEAM_SIZE_CUTOFF, the same ones that are scored.
     */
    private int getTotalMembers(List<ITeamArea> teamAreas) {
        int total = 0;
        for (ITeamArea teamArea : teamAreas) {
            int memberCount = teamArea.getMembers().length;
            if (memberCount <= TEAM_SIZE_CUTOFF)
                total += memberCount;
        }
        return total;
    }

    protected List<ITeamArea> findTeamAreas(IProjectAreaHandle projectArea)
            throws TeamRepositoryException {
        // Team areas of the project area that the current user belongs to, resolved with the
        // permission-aware call.
        IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        QueryIterator<ITeamAreaHandle> teamAreaIterator = WorkItemQueries
                .teamAreasByContributorAndProjectArea(auditableServer,
                        auditableServer.getUser(), projectArea);
        return auditableServer.resolveAuditablesPermissionAware(
                teamAreaIterator.toList(null), ItemProfile.TEAM_AREA_DEFAULT,
                null);
    }

    public CategoryDTO postGuessCategory(ParmsGuessCategory parms)
            throws TeamRepositoryException {
        // Asks the repository service for a category fitting the summary and content, optionally
        // taking an existing item into account; null when none is guessed.
        IWorkItemRepositoryService service = (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
        IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parms.projectAreaItemId);
        IWorkItemHandle workItem = null;
        if (parms.workItemId != null && parms.workItemId.length() > 0) {
            workItem = (IWorkItemHandle) RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE, parms.workItemId);
        }
        ICategoryHandle category = service.guessCategory(projectArea,
                workItem, parms.itemSummary, parms.itemContent);
        if (category == null)
            return null;

        return ((IDTOConversionService) getService(IDTOConversionService.class))
                .convertCategory(category, false);
    }

    public MailConfigDTO getContributorMailConfigDTO(ParmsGetContributorMailConfig parms)
        throws TeamRepositoryException {

        // Builds the mail settings DTO for a contributor: presentation labels for the user's
        // context, then the stored settings from the contributor details, or defaults when there
        // are no details or they hold no mail settings.
        MailConfigDTO dto = RestFactory.eINSTANCE.createMailConfigDTO();

        LocalizationContext context = LocalizationContext.createUserContext(getAuditableServer(), null);
        
        MailConfigHelper.fillPresentation(context, dto);

        IContributorHandle contributorHandle = (IContributorHandle)
            IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);

        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IContributor contributor = (IContributor) service.fetchItem(contributorHandle, null);
        if( contributor.getDetails() != null )
        {
            IContributorDetails details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);
        
            boolean result = MailConfigHelper.fillMailConfiguration(dto, details );
            if( ! result )
            {
                MailConfigHelper.fillDefaultMailConfiguration(dto);
            }
        }
        else
        {
            MailConfigHelper.fillDefaultMailConfiguration(dto);
        }
        
        return dto;
    }
    
    public void postContributorMailConfig(ParmsPostContributorMailConfig parms)
        throws TeamRepositoryException {

        // Stores JSON mail settings in the contributor's details, creating details when the
        // contributor has none, and saves them through the contributor service.
        IContributorHandle contributorHandle = (IContributorHandle)
            IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor) service.fetchItem(contributorHandle, null);

        IContributorDetails details;
        
        if( contributor.getDetails() != null )
        {
            details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);
        }
        else
        {
            details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
        }
        // Changes go to a working copy of the details.
        details = (IContributorDetails) details.getWorkingCopy();
        try
        {
            JSONObject json = JSONObject.parse(new StringReader(parms.configuration));
            MailConfigHelper.saveMailConfiguration(details, json);
            IContributorService contributorService = (IContributorService) getService(IContributorService.class);
            contributorService.setContributorDetails(contributor, details);
        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e, Messages.getString("WorkItemRestService.ERROR_SAVE_MAILCONFIG")); //$NON-NLS-1$
        }
    }
    
    public ReleaseDTO[] getReleases(ParmsGetReleases parms)
        throws TeamRepositoryException {

        // Lists the releases (deliverables) of a project area with name, dates, description,
        // iteration, configuration link, flags, artifact location and sequence value; archived
        // ones only when requested.
        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        
        IProjectAreaHandle projectArea = RestUtils
            .getProjectArea(parms.projectAreaItemId);

        List<IDeliverable> deliverables = (List<IDeliverable>) wiServer.findDeliverablesByProjectArea(
            projectArea, 
            parms.includeArchived,
            IDeliverable.FULL_PROFILE, 
            null);

        List<ReleaseDTO> dtos = new ArrayList<ReleaseDTO>();

        for(IDeliverable deliverable: deliverables)
        {
            ReleaseDTO releaseDTO = RestFactory.eINSTANCE.createReleaseDTO();
            
            releaseDTO.setItemId(deliverable.getItemId().getUuidValue());
            if( deliverable.getName() != null )
            {
                releaseDTO.setName(deliverable.getName());
            }
            if( deliverable.getCreationDate() != null )
            {
                releaseDTO.setCreationDate(deliverable.getCreationDate().getTime());
            }
            if( deliverable.getHTMLDescription() != null )
            {
                releaseDTO.setDescription(deliverable.getHTMLDescription().getXMLText());
            }
            if( deliverable.getIteration() != null )
            {
                // A converter is created for each release that has an iteration.
                DTOConverter dtoConverter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(false);
                releaseDTO.setIteration(dtoConverter.convertIteration(deliverable.getIteration(), false));
            }
            ILink configurationLink = wiServer.getConfigurationManagementLinkForRelease(deliverable);
            if (configurationLink != null)
                {
                    IReference gcReference = configurationLink.getTargetRef();
                    releaseDTO.setConfigurationURI(gcReference.createURI().toString());
                }
            releaseDTO.setIsArchived(deliverable.isArchived());
            releaseDTO.setIsFiltered(deliverable.isFiltered());
            if( deliverable.getArtifact() != null )
            {
                IItemHandle artifact = deliverable.getArtifact();
                // The artifact's location is built against the request's repository URL.
                Location itemLocation = Location.itemLocation(artifact, getRequestRepositoryURL());

                releaseDTO.setArtifactUri(itemLocation.toString());
            }
            releaseDTO.setSequenceValue(((Deliverable) deliverable).getSequenceValue());
			dtos.add(releaseDTO);
				
        }
        return dtos.toArray(new ReleaseDTO[dtos.size()]);
    }
    
    public void postReleases(ParmsPostReleases parms)
        throws TeamRepositoryException {
        // Creates or updates releases from a JSON array and saves them together at the end. Names
        // must be non-empty and unique in the project, counting releases created earlier in the
        // same request. Configuration links are changed through the link service while each entry
        // is handled, before the releases are saved.
        try
        {
            IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
            
            IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parms.projectAreaItemId);
        
            List<IDeliverable> deliverablesForSaving = new ArrayList<IDeliverable>();
            
            /*
             * Following retrieves deliverables from project (that include hidden deliverables of course) and stores them in a map
             * This map contains uuid->name entries.
             */
            
            Map<String, String> existingDeliverableNames = new HashMap<String, String>();
            
            
            // Archived releases are included, so their names are taken too.
            List<IDeliverable> deliverables = (List<IDeliverable>) wiServer.findDeliverablesByProjectArea(
                projectArea, 
                true,
                IDeliverable.SMALL_PROFILE, 
                null);

            for( IDeliverable deliverable : deliverables )
            {
                existingDeliverableNames.put(deliverable.getItemId().getUuidValue(), deliverable.getName());
            }
            
            /*
             * Now process releases passed in the parms
             */
            
            JSONArray releases = (JSONArray)JSONArray.parse(new StringReader(parms.releases));
            
            for (int i = 0; i < releases.size(); i++) 
            {
                String property = null;

                JSONObject release = (JSONObject)releases.get(i);
                
                String name = RestUtils.getString(release, "name"); //$NON-NLS-1$
                String itemId = RestUtils.getString(release, "itemId"); //$NON-NLS-1$
                // isModified is true only for the string true, ignoring case.
                boolean isModified = Boolean.valueOf(RestUtils.getString(release, "isModified")); //$NON-NLS-1$

                /**
                 * 1. If a release with the given name already exists in project and if there was no item id specified or there was an item id specified but with a different name, disallow it
                 * 1a. If a release with the given name already exists in project and if item id specified is same but with a modified name, disallow it
                 * 2. If no name is specified, disallow it.
                 * 3. If no item id is specified or is specified but there was a modification, update other attributes from request
                 */

                if (existingDeliverableNames.containsValue(name)
                        && (itemId == null || ((name != null) && 
                               !existingDeliverableNames.get(itemId).equals(name))))
                {
                    throw new TeamRepositoryException(
                        NLS.bind(
                            Messages.getClientString("WorkItemRestService.RELEASE_EXISTS_ERROR"), //$NON-NLS-1$
                            name, new Object[0]));
                }
                // Missing release name error
                if (name == null || name.trim().length()==0)
                {
                    throw new TeamRepositoryException(
                        Messages.getClientString("WorkItemRestService.MISSING_RELEASE_NAME")); //$NON-NLS-1$
                }
                
                IDeliverable deliverable;
                
                // Existing releases are loaded as working copies; the name changes only when
                // isModified is set.
                if (itemId != null)
                { // We have an existing deliverable, update attributes                    
                    IDeliverableHandle deliverableHandle = (IDeliverableHandle) RestUtils.createItemHandle(IDeliverable.ITEM_TYPE, itemId);

                    deliverable = (IDeliverable)((IDeliverable)wiServer.getAuditableServer().resolveAuditable(deliverableHandle, IDeliverable.FULL_PROFILE, null)).getWorkingCopy();
                    
                    if( isModified == true)
                    {
                        deliverable.setName(name.trim());
                    }
                }
                else
                {
                    deliverable = wiServer.createDeliverable(projectArea, name, null);
                    
                    // New names are recorded at once so a later entry with the same name is
                    // refused.
                    existingDeliverableNames.put(deliverable.getItemId().getUuidValue(), deliverable.getName());
                }

                // The remaining fields are replaced only for new and modified releases; most
                // fields missing from the JSON are cleared or set false, e.g. no creationDate sets
                // the date to null.
                if (itemId == null || isModified == true)
                {
                    if( ( property = RestUtils.getString(release, "description")) != null )
                    {
                        deliverable.setHTMLDescription(XMLString.createFromXMLText(property.trim()));
                    }
                    
                    String creationDate = RestUtils.getString(release, "creationDate"); //$NON-NLS-1$
                    if (creationDate != null && creationDate.length() > 0) 
                    {
                        // Milliseconds since the epoch; 0 or less clears the date, and text that
                        // is not a number ends the request with a repository error.
                        long parseLong = Long.parseLong(creationDate);
                        if (parseLong > 0) 
                        {
                             deliverable.setCreationDate(new Timestamp(parseLong));
                        }
                        else 
                        {
                             deliverable.setCreationDate(null);
                        }
                    }
                    else 
                    {
                    	deliverable.setCreationDate(null);
                    }
                    
                    deliverable.setFiltered(Boolean.valueOf(RestUtils.getString(release, "isFiltered"))); //$NON-NLS-1$
                    deliverable.setArchived(Boolean.valueOf(RestUtils.getString(release, "isArchived"))); //$NON-NLS-1$

                    JSONObject iterationObject = (JSONObject) release.get("iteration"); //$NON-NLS-1$
                    if (iterationObject != null)
                    {
                        String interationItemId  = RestUtils.getString(iterationObject, "id" );
                        IIterationHandle iterationHandle = (IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, interationItemId);
                        deliverable.setIteration(iterationHandle);
                    }
                    else
                    {
                        deliverable.setIteration(null);
                    }

                    /*
                     * Take care of configuration link
                     */
                    ILink existingLink = wiServer.getConfigurationManagementLinkForRelease(deliverable);
                    String configurationURI = RestUtils.getString(release, "configurationURI"); //$NON-NLS-1$
                    
                    if (configurationURI != null)
                    {
                        // The link is replaced only when the URI changes; no configurationURI
                        // removes an existing link.
                        boolean isConfigurationLinkChanged = true;
                        if (existingLink != null)
                        {
                        	String currentLinkURI = existingLink.getTargetRef().createURI().toString();
                        	isConfigurationLinkChanged = !(currentLinkURI.equals(configurationURI));
                            if (isConfigurationLinkChanged)
                            {
                                getLinkServiceLibrary().deleteLink(existingLink);
                            }
                        }
                        if (isConfigurationLinkChanged) {
                            IReference source = getLinkServiceLibrary().referenceFactory().createReferenceToItem(deliverable);                    
                            IReference target = getLinkServiceLibrary().referenceFactory().createReferenceFromURI(URI.create(configurationURI));
                            ILink link = getLinkServiceLibrary().createLink("com.ibm.team.workitem.linktype.contributesToConfiguration", source, target); //$NON-NLS-1$
                            getLinkServiceLibrary().saveLink(link);
                        }
                    }
                    else
                    {
                        if (existingLink != null)
                        {
                            getLinkServiceLibrary().deleteLink(existingLink);
                        }
                    }
                }
                
                // The sequence value is applied to every entry, changed or not.
                if( ( property = RestUtils.getString(release, "sequenceValue")) != null && property.trim().length() > 0 )
                {
                	((Deliverable)deliverable).setSequenceValue(Integer.valueOf(property.trim()));
                }
                
                deliverablesForSaving.add(deliverable);
            }
            
            // All releases are saved in one call; an error in any entry before this point saves
            // none of them.
            wiServer.saveDeliverables(deliverablesForSaving, null);
            
        }
        catch ( IOException e )
        {
        	throw new TeamRepositoryException(e);
        }
        catch (NumberFormatException e) {
        	throw new TeamRepositoryException(e);
        }
    	
    }
    
    public int getAttachmentsCount(ParmsGetAttachmentsCount parms)
        throws TeamRepositoryException {

        // Number of attachment references of a work item.
        RestUtils.checkParameter(parms.workItemId);

        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);

        /*
         * Resolve the work item
         */
        IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(
            IWorkItem.ITEM_TYPE, parms.workItemId );
        IWorkItemReferences references = wiServer.resolveWorkItemReferences(workItemHandle, null);
        List<IReference> attachments = references.getReferences(WorkItemEndPoints.ATTACHMENT);
        
        return attachments.size();
    }


    public boolean getSkipScreenCaptureInfoDialog( ) throws TeamRepositoryException
    {
        // Reads the user's preference for skipping the screen capture information dialog from the
        // contributor details; false when the contributor has no details.
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor) service.fetchItem(getAuthenticatedContributor(), null);
        if( contributor.getDetails() != null )
        {
            IContributorDetails details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);

            return details.getBooleanExtension( "com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService.SkipScreenCaptureInfoDialog" );
        }

        return false;        
    }
    
    public WorkItemCategoryDTO[] getWorkItemCategories(ParmsGetWorkItemCategories parms)
        throws TeamRepositoryException {

        // Lists every category of the project area with its path, flags, default team area and
        // associated team areas.
        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        
        IProjectAreaHandle projectArea = RestUtils
            .getProjectArea(parms.projectAreaItemId);

        List<ICategory> categories = ((WorkItemCommon)getWorkItemServer()).findAllCategories(projectArea, ICategory.FULL_PROFILE, null);
        List<WorkItemCategoryDTO> dtos = new ArrayList<WorkItemCategoryDTO>();
        
        for ( ICategory category: categories)
        {
            WorkItemCategoryDTO categoryDTO = RestFactory.eINSTANCE.createWorkItemCategoryDTO();
            categoryDTO.setItemId(category.getItemId().getUuidValue());
            // The category id's internal representation is the path form that
            // postWorkItemCategories parses back.
            categoryDTO.setCategoryId(category.getCategoryId().getInternalRepresentation().toString());
            
            if( category.getHTMLDescription() != null )
            {
                categoryDTO.setDescription(category.getHTMLDescription().getXMLText());
            }
            categoryDTO.setIsArchived(category.isArchived());
            categoryDTO.setIsFiltered(category.isFiltered());
            categoryDTO.setIsReadAccessEnabled( category.isReadAccessEnabled() );
            categoryDTO.setIsDefault(category.isDefaultCategory());
            if( category.getName() != null )
            {
                categoryDTO.setName(category.getName());
            }
            if( category.getDefaultTeamArea() != null )
            {
                // The default team area is resolved only to read its item id.
                String teamArea = ((ITeamArea)wiServer.getAuditableCommon().resolveAuditable( category.getDefaultTeamArea(), ItemProfile.TEAM_AREA_DEFAULT, null )).getItemId().getUuidValue();
                categoryDTO.setDefaultTeamArea(teamArea);
            }
            List<ITeamAreaHandle> associatedTeams = category.getAssociatedTeamAreas();
            if( associatedTeams != null )
            {
                for( ITeamAreaHandle teamArea : associatedTeams )
                {
                    categoryDTO.getAssociatedTeamAreas().add(teamArea.getItemId().getUuidValue());
                }
            }
            dtos.add(categoryDTO);
        }
        
    
        return dtos.toArray(new WorkItemCategoryDTO[dtos.size()]);        
    }

    public void postWorkItemCategories(ParmsPostWorkItemCategories parms) throws TeamRepositoryException {
        // Updates existing categories and creates new ones from a JSON array. Entries whose itemId
        // finds an existing node go to the updates unless their categoryId is already there, all
        // others to the creations, keeping the first entry per categoryId in each group. Both
        // groups are processed by path depth, so parents come before children.
        try {
            IWorkItemServer wiServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
            IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId);
            if (projectArea == null) {
                return;
            }
            CategoriesManager manager = CategoriesManager.createInstance(wiServer.getAuditableCommon(), projectArea, null);
            JSONArray categories = (JSONArray)JSONArray.parse(new StringReader(parms.categories));
            HashMap<String, JSONObject> newCategoriesMap = new HashMap<String, JSONObject>();
            HashMap<String, JSONObject> oldCategoriesMap = new HashMap<String, JSONObject>();
            HashMap<String, CategoryTreeNode> oldCategoriesNodeMap = new HashMap<String, CategoryTreeNode>();
            for (int i = 0; i < categories.size(); i++) {
                JSONObject category = (JSONObject)categories.get(i);
                String name = RestUtils.getString(category, "name");
                String itemId = RestUtils.getString(category, "itemId");
                String categoryId = RestUtils.getString(category, "categoryId");
                if (name == null || name.trim().length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_NAME"));
                }
                if (categoryId == null || categoryId.trim().length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_PATH"));
                }
                CategoryTreeNode findNode = null;
                if (itemId != null && itemId.trim().length() > 0) {
                    try {
                        ICategoryHandle categoryHandle = (ICategoryHandle)RestUtils.createItemHandle(ICategory.ITEM_TYPE, itemId);
                        findNode = manager.findNode(categoryHandle);
                    } catch (Exception e) {
                        findNode = null;
                    }
                }
                if (findNode != null && !oldCategoriesMap.containsKey(categoryId)) {
                    oldCategoriesMap.put(categoryId, category);
                    if (!oldCategoriesNodeMap.containsKey(categoryId)) {
                        oldCategoriesNodeMap.put(categoryId, findNode);
                    }
                } else {
                    if (!newCategoriesMap.containsKey(categoryId)) {
                        newCategoriesMap.put(categoryId, category);
                    }
                }
            }
            if (oldCategoriesMap.keySet().size() > 0) {
                TreeMap<Integer, List<String>> sortedList = sortWorkItemCategoriesByPath(oldCategoriesMap);
                for (Integer key : sortedList.keySet()) {
                    for (String categoryId : sortedList.get(key)) {
                        if (!oldCategoriesNodeMap.containsKey(categoryId)
                                || !oldCategoriesMap.containsKey(categoryId)) {
                            continue;
                        }
                        // existing category, update its properties
                        updateCategoryProperties(oldCategoriesNodeMap.get(categoryId), projectArea, oldCategoriesMap.get(categoryId));
                        // The manager is saved after each update, so earlier changes stay saved if
                        // a later entry fails.
                        manager.save(null);
                    }
                }
            }
            if (newCategoriesMap.keySet().size() > 0) {
                createNewWorkItemCategory(projectArea, manager, newCategoriesMap);
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } catch (NumberFormatException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public WorkItemTeamAreaDTO[] getWorkItemTeamAreas(ParmsGetWorkItemTeamAreas params) throws TeamRepositoryException {
        // Each team area entry carries its timeline id or an empty string, its archived flag and
        // its parent's id.
        final IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        IProjectArea objProjectArea = (IProjectArea) wiServer.getAuditableCommon()
                .resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
        ITeamAreaHierarchy objTeamAreaHierarchy = objProjectArea.getTeamAreaHierarchy();

        List teamAreaHandleList = objTeamAreaHierarchy.getTeamAreas();

        final List<WorkItemTeamAreaDTO> dtos = new ArrayList<WorkItemTeamAreaDTO>();

        //The project area is listed first; team areas without a parent team area
        //get the project area as their parent
        WorkItemTeamAreaDTO defaultTeamAreaDTO = RestFactory.eINSTANCE.createWorkItemTeamAreaDTO();
        defaultTeamAreaDTO.setName( objProjectArea.getName());
        defaultTeamAreaDTO.setItemId(objProjectArea.getItemId().getUuidValue());
        defaultTeamAreaDTO.setParentItemId("");
        defaultTeamAreaDTO.setTimelineId("");
        dtos.add(defaultTeamAreaDTO);

        for (Object areaHandle : teamAreaHandleList) {
            if (areaHandle instanceof ITeamAreaHandle) {
                WorkItemTeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createWorkItemTeamAreaDTO();
                ITeamAreaHandle objHandle = (ITeamAreaHandle) areaHandle;
                ITeamArea objTeamArea = (ITeamArea) wiServer.getAuditableCommon()
                        .resolveAuditable(objHandle, ItemProfile.TEAM_AREA_DEFAULT, null);
                teamAreaDTO.setItemId(objTeamArea.getItemId().getUuidValue());
                teamAreaDTO.setName(objTeamArea.getName());

                IDevelopmentLineHandle timeLineHandle = objTeamAreaHierarchy
                        .getDevelopmentLine(objHandle);
                if (timeLineHandle != null) {
                    IDevelopmentLine objTimeLine = (IDevelopmentLine) wiServer
                            .getAuditableCommon().resolveAuditable(timeLineHandle,
                                    ItemProfile.DEVELOPMENT_LINE_DEFAULT, null);
                    teamAreaDTO.setTimelineId(objTimeLine.getItemId().getUuidValue());
                } else {
                    teamAreaDTO.setTimelineId("");
                }

                teamAreaDTO.setIsArchived(objTeamArea.isArchived());

                ITeamAreaHandle parentHandle = objTeamAreaHierarchy.getParent(objHandle);
                if (parentHandle != null) {
                    final ITeamArea objParentTeamArea = (ITeamArea) wiServer.getAuditableCommon()
                            .resolveAuditable(parentHandle, ItemProfile.TEAM_AREA_DEFAULT, null);

                    teamAreaDTO.setParentItemId(objParentTeamArea.getItemId().getUuidValue());
                } else {
                    teamAreaDTO.setParentItemId( objProjectArea.getItemId().getUuidValue());

                }
                dtos.add(teamAreaDTO);
            }
        }

        return dtos.toArray(new WorkItemTeamAreaDTO[dtos.size()]);
    }

    public WorkItemTimeLineDTO[] getWorkItemTimeLines(ParmsGetWorkItemTimelines params)
            throws TeamRepositoryException {
        // Lists the unarchived timelines of a project area, flagging the project's own development
        // line as default.
        final IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        IProjectArea objProjectArea = (IProjectArea) wiServer.getAuditableCommon()
                .resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
        IDevelopmentLineHandle[] timeLineHandleArray = objProjectArea.getDevelopmentLines();

        final List<WorkItemTimeLineDTO> dtos = new ArrayList<WorkItemTimeLineDTO>();

        final ItemProfile<IAuditable> fullProfile = ItemProfile
                .createFullProfile(IDevelopmentLine.ITEM_TYPE);
        IDevelopmentLineHandle projectDevelopmentLine = objProjectArea
                .getProjectDevelopmentLine();
        for (IDevelopmentLineHandle timeLineHandle : timeLineHandleArray) {
            IDevelopmentLine objTimeLine = (IDevelopmentLine) wiServer.getAuditableCommon()
                    .resolveAuditable(timeLineHandle, fullProfile, null);
            if(!objTimeLine.isArchived()){
                WorkItemTimeLineDTO dtoTimeLine = RestFactory.eINSTANCE.createWorkItemTimeLineDTO();
                dtoTimeLine.setItemId(objTimeLine.getItemId().getUuidValue());
                dtoTimeLine.setName(objTimeLine.getName());
                dtos.add(dtoTimeLine);
                if (projectDevelopmentLine != null && projectDevelopmentLine.getItemId().getUuidValue().equals(timeLineHandle.getItemId().getUuidValue())) {
                    dtoTimeLine.setIsDefault(true);
                } else {
                    dtoTimeLine.setIsDefault(false);
                }
            }         
        }
         
        return dtos.toArray(new WorkItemTimeLineDTO[dtos.size()]);

    }

    public OperationReportDTO[] postDeleteWorkItems(ParmsPostDeleteWorkItems parms) throws TeamRepositoryException {
        // Deletes the given work items in one call and returns one report per status; empty ids
        // are skipped and a null or empty request gives an empty array.
        OperationReportDTO result[] = new OperationReportDTO[0];
        if ((parms != null) && (parms.workItemIds != null) && (parms.workItemIds.length != 0)) {
            List<IWorkItemHandle> itemsToDelete = new ArrayList<IWorkItemHandle>();
            for (String curId : parms.workItemIds) {
                if (curId != null && curId.length() > 0) {
                    IWorkItemHandle curItem = (IWorkItemHandle)RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, curId);
                    itemsToDelete.add(curItem);
                }
            }
            if (!itemsToDelete.isEmpty()) {
                IWorkItemServer itemServer = (IWorkItemServer)getService(IWorkItemServer.class);
                List<IStatus> status = itemServer.deleteWorkItems(itemsToDelete);
                result = new OperationReportDTO[status.size()];
                for (int idx = 0; idx < status.size(); idx++) {
                    IStatus cur = status.get(idx);
                    result[idx] = createEmptyOperationReport();
                    result[idx].setSeverity(cur.getSeverity());
                    result[idx].setMessage(cur.getMessage());
                    result[idx].setOperationName(Messages.getClientString("WorkItemRestService.DELETE_OPERATION"));
                }
            }
        }
        return result;
    }

    public WikiDTO postWikiSource(final ParamsPostWikiSource params) throws TeamRepositoryException {
        // Renders wiki markup to HTML and returns both; a null source is treated as empty.
        final String wikiSource = params.wikiSource == null ? "" : params.wikiSource; //$NON-NLS-1$
        final String wikiView = transformWikiSource(wikiSource);

        final WikiDTO result = RestFactory.eINSTANCE.createWikiDTO();
        result.setHtmlText(wikiView);
        result.setWikiText(wikiSource);

        return result;
    }

    private String transformWikiSource(final String wikiSource) throws TeamRepositoryException {

        // Detects references against this repository's URL, renders attachment references and
        // resolves variables before transforming.
        final Transformer transformer = new Transformer();
        final DefaultReferenceDetector linkDetector = new DefaultReferenceDetector(URI
                .create(getRequestRepositoryURL()), null, true);
        transformer.setItemReferenceDetector(linkDetector);
        transformer.setReferenceTransformer(new WorkItemAttachmentReferenceTransformer(
                (IAuditableCommon) getService(IAuditableServer.class)));
        transformer.setVariableResolver(new AuditableCommonVariableResolver(
                (IAuditableCommon) getService(IAuditableServer.class)));
        return transformer.transform(wikiSource, Transformer.SAFE_OPTIONS);
    }

    public UIItemDTO[] getIterations(ParmsGetIterations params) throws TeamRepositoryException {
        // Lists the iterations of a project area; requireDeliverable selects findIterations
        // instead of findAllIterations, and archived ones are included only when asked.
        final IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
        final boolean includeArchived = RestUtils.isTrue(params.includeArchived);
        List<IIteration> iterations;
        if (RestUtils.isTrue(params.requireDeliverable)) {
            iterations = IterationsHelper.findIterations(getAuditableServer(), projectAreaHandle, ItemProfile.ITERATION_DEFAULT, includeArchived, null);
        } else {
            iterations = IterationsHelper.findAllIterations(getAuditableServer(), projectAreaHandle, ItemProfile.ITERATION_DEFAULT, includeArchived, null);
        }
        UIItemConverter converter = createUIItemConverter(null);
        return converter.convertIterations(projectAreaHandle, iterations.toArray(), iterations.size());
    }

    /**
     * Applies one JSON entry to an existing category node: a changed path moves it under the
     * parent that path names, the four flags change only when they differ, a name differing beyond
     * case renames it, the description is replaced when different, and team area data replaces
     * associations. The root category can be neither moved nor renamed.
     */
    private void updateCategoryProperties(CategoryTreeNode treeNode, IProjectAreaHandle projectArea, JSONObject properties) throws TeamRepositoryException {
        CategoryTreeNode findNewParentNode;
        boolean isArchived, isFiltered, isReadAccessEnabled, isDefault;
        String property = RestUtils.getString(properties, "categoryId");
        if (property != null && property.trim().length() > 0) {
            if (!treeNode.getCategoryId().getInternalRepresentation().equals(property.trim())) {
                if (!treeNode.getManager().getRoot().getCategoryId().getInternalRepresentation().equals(treeNode.getCategoryId().getInternalRepresentation())) {
                    //move to new parent
                    property = property.trim();
                    String name = RestUtils.getString(properties, "name");
                    // The parent path is everything up to and including the slash before the last
                    // /name/ segment. Example: /A/B/C/ with name C finds /C/ at index 4 and gives
                    // parent /A/B/.
                    int index = property.lastIndexOf(new StringBuilder("/").append(name).append("/").toString());
                    // When /name/ is not found, or only at the very start, the node stays where it
                    // is.
                    if (index > 0) {
                        String parentPath = property.substring(0, index + 1);
                        CategoryId parentId = CategoryId.createCategoryId(parentPath);
                        ICategoryHandle parentHandle = null;
                        parentHandle = ((WorkItemCommon)getWorkItemServer()).findCategoryById2(projectArea, parentId, null);
                        if (parentHandle != null) {
                            findNewParentNode = treeNode.getManager().findNode(parentHandle);
                            treeNode.moveTo(findNewParentNode);
                        }
                    }
                } else {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MODIFY_ROOT_CATEGORY_CATEGORYID"));
                }
            }

        }
        property = RestUtils.getString(properties, "isArchived");
        if (property != null && property.trim().length() > 0) {
            isArchived = Boolean.valueOf(property.trim());
            // XOR: the tree is archived or restored only when the stored flag differs from the
            // requested one.
            if (((treeNode.isArchived() ^ isArchived)) == true) {
                treeNode.archiveTree(isArchived);
            }
        }
        property = RestUtils.getString(properties, "isFiltered");
        if (property != null && property.trim().length() > 0) {
            isFiltered = Boolean.valueOf(property.trim());
            if (treeNode.isFiltered() ^ isFiltered) {
                treeNode.filterTree(isFiltered);
            }
        }
        property = RestUtils.getString(properties, "isReadAccessEnabled");
        if (property != null && property.trim().length() > 0) {
            isReadAccessEnabled = Boolean.valueOf(property.trim());
            if (treeNode.isReadAccessEnabled() ^ isReadAccessEnabled) {
                treeNode.readAccessTree(isReadAccessEnabled);
            }
        }

        property = RestUtils.getString(properties, "isDefault");
        if (property != null && property.trim().length() > 0) {
            isDefault = Boolean.valueOf(property.trim());
            if (treeNode.isDefault() ^ isDefault) {
                treeNode.setDefaultCategory(isDefault);
            }
        }

        property = RestUtils.getString(properties, "name");
        if (property != null && property.trim().length() > 0) {
            // Names that differ only in case or surrounding spaces are not renamed.
            if (!treeNode.getName().trim().toUpperCase().equals(property.trim().toUpperCase())) {
                if (treeNode.getManager().getRoot().getCategoryId().getInternalRepresentation()
                        .equals(treeNode.getCategoryId().getInternalRepresentation()) == false) {
                    treeNode.renameTo(property.trim());
                } else {
                    throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MODIFY_ROOT_CATEGORY_NAME"));
                }
            }
        }
        // A missing description counts as empty, so it clears the stored one.
        property = (RestUtils.getString(properties, "description") == null) ? "" : RestUtils.getString(properties, "description").trim();
        if (treeNode.getDescription().getXMLText().equals(XMLString.createFromXMLText(property).getXMLText()) == false) {
            treeNode.setDescription(XMLString.createFromXMLText(property));
        }

        Object associatedTeamAreaArray = properties.get("associatedTeamAreas");
        //the associatedTeamAreas entry may be missing or not an array
        if (associatedTeamAreaArray instanceof JSONArray &&  (!((associatedTeamAreaArray == null || ((JSONArray) associatedTeamAreaArray).size() == 0) && (treeNode.getTeamAreas() == null || treeNode.getTeamAreas().size() == 0)))) {
            property = RestUtils.getString(properties, "defaultTeamArea");
            if (property != null && property.trim().length() == 0) {
                property = null;
            }
            ICategory cateogryObj = (ICategory) treeNode.getManager().getAuditableCommon().resolveAuditable(treeNode.getCategory(), ICategory.FULL_PROFILE, null);
            String oldDefaultTeamArea = cateogryObj.getDefaultTeamArea() == null ? null : cateogryObj.getDefaultTeamArea().getItemId().getUuidValue();
            if (property != oldDefaultTeamArea) {
                if (property == null) {
                    treeNode.setDefaultTeamArea(null);
                } else {
                    ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, property.trim());
                    ITeamArea teamArea = treeNode.getManager().getTeamArea(teamAreaHandle);
                    Assert.isNotNull(teamArea);
                    treeNode.setDefaultTeamArea(teamAreaHandle);
                }
            }
            treeNode.getTeamAreas();
            //remove old team areas missed in new team area array
            disassociateTeamAreas(treeNode, (JSONArray) associatedTeamAreaArray);
            // For each listed team area, the category's team area on that team's development line
            // is set to it unless it already is.
            for (int i = 0; i < ((JSONArray) associatedTeamAreaArray).size(); i++) {
                String teamAreaString = (String) ((JSONArray) associatedTeamAreaArray).get(i);

                if (teamAreaString != null && teamAreaString.trim().length() > 0) {

                    ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, teamAreaString.trim());
                    Assert.isNotNull( treeNode.getManager().getTeamArea(teamAreaHandle));
                    IDevelopmentLine developmentLine = treeNode.getManager().getDevelopmentLine(teamAreaHandle);
                    ITeamArea teamArea = treeNode.getTeamArea(developmentLine);
                    if (teamArea == null || (teamArea != null && (teamArea.getItemId().getUuidValue().equals(teamAreaString.trim()) == false ))) {
                        treeNode.setDevelopmentLineTeamArea(teamAreaHandle);
                    }
                }
            }

        }
    }

    /**
     * Disassociates, through its development line, every current team area whose id is missing
     * from the new list; a null list disassociates all.
     */
    private void disassociateTeamAreas(CategoryTreeNode treeNode, JSONArray newTeamAreas) {
        if (treeNode != null) {
            List<ITeamAreaHandle> oldTeamAreas = treeNode.getTeamAreas();
            if (oldTeamAreas != null) {
                List<ITeamAreaHandle> teamAreasToDisassociate = new ArrayList<ITeamAreaHandle>();
                for (ITeamAreaHandle teamArea : oldTeamAreas) {
                    if (newTeamAreas == null || !newTeamAreas.contains(teamArea.getItemId().getUuidValue())) {
                        teamAreasToDisassociate.add(teamArea);
                    }
                }

                for (ITeamAreaHandle teamArea : teamAreasToDisassociate) {
                    treeNode.disassociate(treeNode.getManager().getDevelopmentLine(teamArea), true);
                }
            }
        }
    }

	/**
	 * Applies a JSON entry to a category that is not saved yet: flags and description when given,
	 * the default team area, and, when an array is given, the associated team areas; every team
	 * area must be known to the manager and have a development line.
	 */
	private void updateNewCategoryProperties(CategoriesManager manager, Category category, JSONObject properties) {
		String property = RestUtils.getString(properties, "isArchived"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setArchived(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isFiltered"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setFiltered(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isReadAccessEnabled"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setReadAccessEnabled(Boolean.valueOf(property.trim()));
		}
		property = RestUtils.getString(properties, "isDefault"); //$NON-NLS-1$
		if (property != null && property.trim().length() > 0) {
			category.setDefaultCategory(Boolean.valueOf(property.trim()));
		}
		if ((property = RestUtils.getString(properties, "description")) != null && property.trim().length() > 0) { //$NON-NLS-1$
			category.setHTMLDescription(XMLString.createFromXMLText(property.trim()));
		}
		property = RestUtils.getString(properties, "defaultTeamArea"); //$NON-NLS-1$
		if (property != null && property.trim().length() == 0) {
			property = null;
		}
		if (property == null) {
			category.setDefaultTeamArea(null);
		} else {
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, property.trim());
			ITeamArea teamArea = manager.getTeamArea(teamAreaHandle);
			Assert.isNotNull(teamArea);
			Assert.isNotNull(manager.getDevelopmentLine(teamAreaHandle));
			category.setDefaultTeamArea(teamArea);
		}
		Object associatedTeamAreaArray;
		if ((associatedTeamAreaArray = properties.get("associatedTeamAreas")) != null //$NON-NLS-1$
				&& associatedTeamAreaArray instanceof JSONArray) {
			// the given list replaces the current team area associations
			category.getTeamAreas().clear();
			for (int i = 0; i < ((JSONArray) associatedTeamAreaArray).size(); i++) {
				String teamAreaString = (String) ((JSONArray) associatedTeamAreaArray).get(i);
				if (teamAreaString != null && teamAreaString.trim().length() > 0) {
					ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) RestUtils.createItemHandle(ITeamArea.ITEM_TYPE,
							teamAreaString.trim());
					ITeamArea teamArea = manager.getTeamArea(teamAreaHandle);
					Assert.isNotNull(teamArea);
					Assert.isNotNull(manager.getDevelopmentLine(teamAreaHandle));
					category.getTeamAreas().add(teamArea);
				}
			}
		}
	}

	/**
	 * Creates categories by path depth, parents first; a parent is taken from the categories
	 * created in this call or looked up in the project area. Example: /A/B/ with name B gets
	 * parent /A/, while /A/ with name A finds /A/ at index 0 and is not created.
	 */
	private void createNewWorkItemCategory(IProjectAreaHandle projectArea, CategoriesManager manager,
			HashMap<String, JSONObject> newCategoriesMap) throws TeamRepositoryException {
		HashMap<String, ICategory> categoriesForSavingMap = new HashMap<String, ICategory>();
		if (newCategoriesMap.keySet().size() > 0) {
			// categories are created by path depth, so a parent is saved before its children
			TreeMap<Integer, List<String>> sortedList = sortWorkItemCategoriesByPath(newCategoriesMap);
			for (Integer key : sortedList.keySet()) {
				for (String categoryId : sortedList.get(key)) {
					JSONObject category = newCategoriesMap.get(categoryId);
					String name = RestUtils.getString(category, "name"); //$NON-NLS-1$
					int index = categoryId.lastIndexOf("/" + name + "/"); //$NON-NLS-1$ //$NON-NLS-2$
					if (index > 0) {
						String parentPath = categoryId.substring(0, index + 1);
						CategoryId parentId = CategoryId.createCategoryId(parentPath);
						ICategoryHandle parentHandle = null;
						if (categoriesForSavingMap.containsKey(parentPath)) {
							parentHandle = categoriesForSavingMap.get(parentPath);
						} else {
							parentHandle = ((WorkItemCommon) getWorkItemServer()).findCategoryById2(projectArea, parentId, null);
						}
						ICategory objCategory = ((WorkItemCommon) getWorkItemServer()).createSubcategory(parentHandle, name, null);
						updateNewCategoryProperties(manager, (Category) objCategory, category);
						((WorkItemCommon) getWorkItemServer()).saveCategory(objCategory, null);
						// Stored under its full path so entries at deeper levels find it as their
						// parent.
						categoriesForSavingMap.put(categoryId, objCategory);
					}
				}
			}
		}
	}

	/**
	 * Groups category paths by depth in ascending order; an id with no path segments ends the
	 * request with a missing path error.
	 */
	private TreeMap<Integer, List<String>> sortWorkItemCategoriesByPath(HashMap<String, JSONObject> newCategoriesMap)
			throws TeamRepositoryException {
		TreeMap<Integer, List<String>> categoriesSortedList = new TreeMap<Integer, List<String>>();
		Iterator<String> itr = newCategoriesMap.keySet().iterator();
		while (itr.hasNext()) {
			String categoryId = itr.next();
			String[] categoryPath = parseCategoryPath(categoryId);
			if (categoryPath == null || categoryPath.length == 0) {
				throw new TeamRepositoryException(Messages.getClientString("WorkItemRestService.MISSING_CATEGORIES_PATH")); //$NON-NLS-1$
			}
			if (categoriesSortedList.containsKey(categoryPath.length)) {
				categoriesSortedList.get(categoryPath.length).add(categoryId);
				continue;
			}
			List<String> indexes = new ArrayList<String>();
			indexes.add(categoryId);
			categoriesSortedList.put(categoryPath.length, indexes);
		}
		return categoriesSortedList;
	}

	/**
	 * Splits a path at slashes into its segments, ignoring a leading slash; text after the last
	 * slash is dropped. Examples: /A/B/ gives [A, B], A/B/ gives [A, B] and /A/B gives [A].
	 */
	private String[] parseCategoryPath(String path) {
		List<String> categoryPathNodes = new ArrayList<String>();
		String currentNode = ""; //$NON-NLS-1$
		int pathLength = path.length();
		for (int i = 0; i < pathLength; i++) {
			if (path.charAt(i) != '/') {
				currentNode = currentNode + path.charAt(i);
			} else if (i > 0) {
				categoryPathNodes.add(currentNode);
				currentNode = ""; //$NON-NLS-1$
			}
		}
		return categoryPathNodes.toArray(new String[categoryPathNodes.size()]);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.team.workitem.common.internal.rest.IWorkItemRestService#getTimeCodes(com.ibm.team.workitem.common.internal.rest.IWorkItemRestService. ParmsGetTimeCodes)
	 */
	public TimeCodeDTO[] getTimeCodes(com.ibm.team.workitem.common.internal.rest.IWorkItemRestService.ParmsGetTimeCodes params)
			throws TeamRepositoryException {

		// One DTO per time code with id and label, in the order the server returns them.
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
		List<IWorkItemCommon.ITimeCode> timeCodes = getService(IWorkItemServer.class).getTimeCodes(projectAreaHandle);
		TimeCodeDTO[] result = new TimeCodeDTO[timeCodes.size()];
		for (int i = 0; i < result.length; i++) {
			IWorkItemCommon.ITimeCode timeCode = timeCodes.get(i);
			TimeCodeDTO timeCodeDTO = RestFactory.eINSTANCE.createTimeCodeDTO();
			timeCodeDTO.setTimeCodeId(timeCode.getTimeCodeId());
			timeCodeDTO.setTimeCodeLabel(timeCode.getTimeCodeLabel());
			result[i] = timeCodeDTO;
		}
		return result;
	}

	/**
	 * Get list of all available project areas.
	 */
	public ProjectAreaDTO[] getAllProjectAreas(
			com.ibm.team.workitem.common.internal.rest.IWorkItemRestService.ParmsGetAllProjectAreas parms) throws TeamRepositoryException {

		// An empty filter means no name filter; otherwise the filter is used as given as a
		// case-insensitive LIKE pattern. hideArchivedProjects wins over onlyArchivedProjects.
		String filter = parms.nameFilter;
		if (filter != null && filter.length() == 0) {
			filter = null;
		}
		
		Boolean archived = null;
		if (parms.hideArchivedProjects) {
			archived = Boolean.FALSE;
		} else if (parms.onlyArchivedProjects) {
			archived = Boolean.TRUE;
		}
		List<IProjectArea> projectAreas = getProjectAreas(filter, archived, null);

		List<ProjectAreaDTO> projectAreaDTOs = new LinkedList<ProjectAreaDTO>();
		for (IProjectArea curProject : projectAreas) {
			// The query already filters by archived state; this loop applies the same rule again
			// to the resolved areas.
			if (parms.hideArchivedProjects && curProject.isArchived()) {
				continue; // for getAllProjectAreas it also excludes all archived ones
			} else if (parms.onlyArchivedProjects && !curProject.isArchived()) {
				continue; // only show archived ones
			}
			
			projectAreaDTOs.add(projectAreaToDTO(curProject, false));
		}
		return projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}
	
	public boolean getIsAutoLinkArchivingEnabled() throws TeamRepositoryException {	
		// Passes on the history service's setting.
		IWorkItemHistoryService workItemHistoryService = getService(IWorkItemHistoryService.class);
		return workItemHistoryService.isAutoLinkArchivingEnabled();
	}

	/**
	 * Create a Project Area DTO representation.
	 *
	 * @param projectArea
	 */
	private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail) throws TeamRepositoryException {
		ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();
		projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
		projectAreaDTO.setArchived(projectArea.isArchived());
		projectAreaDTO.setName(projectArea.getName());
		// The description's summary, or an empty string when there is no description.
		IDescription projectAreaDescription = (IDescription) projectArea.getDescription();
		if (projectAreaDescription != null) {
			projectAreaDTO.setSummary(projectAreaDescription.getSummary());
		} else {
			projectAreaDTO.setSummary("");
		}

		return projectAreaDTO;
	}

	/**
	 * Queries initialized project areas, optionally by a name pattern ignoring case and by
	 * archived state, up to limit results, and resolves them with the permission-aware call.
	 */
	private List<IProjectArea> getProjectAreas(String nameFilter, Boolean archived, Integer limit)
			throws TeamRepositoryException{
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		if (limit != null){
			query.setResultLimit(limit);
		}
		IPredicate predicate = model.isInitialized()._isTrue();
		Object[] parameters = IServerQueryService.EMPTY_PARAMETERS;
		if (nameFilter != null) {
			predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
			parameters = new Object[] { nameFilter };
		}
		if (archived != null) {
			predicate = predicate._and(model.archived()._eq(archived));
		}
		if (predicate != null) {
			query.filter(predicate);
		}

		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().<IProjectAreaHandle> getItemQueryIterator(query, parameters, null, null).toList(null);
		return getAuditableServer().resolveAuditablesPermissionAware(projectAreaHandles, ItemProfile.PROJECT_AREA_FULL, null);
	}

	public ProcessAreaDTO[] getProcessAreaHierarchies(ParmsGetProcessAreaHierarchy params)
			throws TeamRepositoryException {
		// Returns each project area with its tree of unarchived team areas; with a project area id
		// only that one, otherwise every unarchived project area.
		List<IProjectArea> projectAreas;
		if (params.projectAreaItemId != null) {
			// only checked one specific project area
			projectAreas = new ArrayList<IProjectArea>();

			IWorkItemServer wiServer = getService(IWorkItemServer.class);
			IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
			projectAreas.add((IProjectArea) wiServer.getAuditableCommon().resolveAuditable(
					projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null));	
		} else {
			// get all unarchived project areas
			projectAreas = getProjectAreas(null, false, null);
		}
		ArrayList<ProcessAreaDTO> result = new ArrayList<ProcessAreaDTO>();
		for (IProjectArea projectArea : projectAreas) {
			ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			current.setItemId(projectArea.getItemId().getUuidValue());
			current.setName(projectArea.getName());
			populateChildren(current, hierarchy.getRoots(), hierarchy);
			result.add(current);
		}
		return result.toArray(new ProcessAreaDTO[result.size()]);
	}

	/**
	 * Adds each unarchived team area among roots as a child with its development line id, then
	 * recurses into its children; an archived team area is skipped together with its whole
	 * subtree.
	 */
	private void populateChildren(ProcessAreaDTO dto, Set<ITeamAreaHandle> roots, ITeamAreaHierarchy hierarchy)
			throws TeamRepositoryException {
		if (roots.isEmpty())
			return;
		List<ITeamAreaHandle> teamAreaHandles = new ArrayList<ITeamAreaHandle>(roots);
		List<IProcessArea> teamAreas = getAuditableServer().resolveAuditables(teamAreaHandles,
					ItemProfile.PROCESS_AREA_SMALL, null);
		for (IProcessArea processArea : teamAreas) {
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			if (processArea.isArchived()) {
				// Do not include archived process areas in the results
				continue;
			}
			current.setItemId(processArea.getItemId().getUuidValue());
			current.setName(processArea.getName());
			IDevelopmentLineHandle developmentLine = hierarchy.getDevelopmentLine((ITeamAreaHandle) processArea);
			if (developmentLine != null) {
				current.setDevelopmentLineId(developmentLine.getItemId().getUuidValue());
			}
			populateChildren(current, hierarchy.getChildren((ITeamAreaHandle) processArea), hierarchy);
			dto.getChildren().add(current);
		}
	}

	//there two ways to call the function
	//first is to pass the filter name, this is used for query
	//second is to pass the context id, this is using for find the context name
	public AccessContextDTO[] getAccessContexts(ParamsGetAccessContexts params) throws TeamRepositoryException {
		// workflow:
		// - Collect the access groups and other project areas matching the filter
		// - Add Public if it matches the filter
		// - If the work item's category has read access enabled then use its process area as the default selection,
		//   otherwise the current project area
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
		// With a context id only that context is resolved and returned; otherwise nameFilter is
		// required and matched as a prefix.
		DTOConverter converter = getService(IDTOConversionService.class).createConverter(false);
		if (params.contextId != null) {
			UUID contextId = UUID.valueOf(params.contextId);
			Object accessContext = getAuditableServer().resolveAccessContext(contextId, null);
			return new AccessContextDTO[]{converter.convertAccessContext(accessContext)};
		}
		String nameFilter = params.nameFilter;
		ArrayList<AccessContextDTO> result = new ArrayList<AccessContextDTO>();
		IAuditableCommon auditableCommon = getAuditableServer();
		// Access groups match the filter as a prefix with *, up to 100; an empty filter passes an
		// empty search string.
		String searchString = nameFilter.length() > 0 ? nameFilter + '*' : ""; //$NON-NLS-1$
		for (IAccessGroup accessGroup : auditableCommon.getAccessGroups(searchString, 100, null)) {
			result.add(converter.convertAccessContext(accessGroup));
		}
		// current project areas
		String projectSearchString = nameFilter + '%'; //$NON-NLS-1$
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Other unarchived project areas whose names start with the filter, ignoring case, up to
		// 100; the current project area is left out here.
		IPredicate predicate = model.name()._ignoreCaseLike(query.newStringArg())._and(model.archived()._isFalse());
		query.filter(predicate);
		query.setResultLimit(100);
		QueryIterator<IProjectAreaHandle> queryIterator = auditableCommon.getItemQueryIterator(query, new Object[]{projectSearchString}, null, null);
		List<IProjectArea> projectAreas = auditableCommon.resolveAuditables(queryIterator.toList(null), ItemProfile.PROJECT_AREA_DEFAULT, null);
		for (IProjectArea pa : projectAreas) {
			if (!pa.getItemId().equals(projectAreaHandle.getItemId())) {
				result.add(converter.convertAccessContext(pa));
			}
		}
		// Public
		if ("public".startsWith(nameFilter.toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			// Public is offered whenever the filter is a prefix of public, which includes the
			// empty filter.
			result.add(converter.convertAccessContext(IContext.PUBLIC));
		}
		// Find a suggested default value
		IProcessAreaHandle defaultContext = projectAreaHandle;
		// The default is the current project area, or the work item's process area when its
		// category has read access enabled.
		if (params.workItemItemId != null) {
			IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, params.workItemItemId);
			// check work items category to see if its read access enabled
			ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] {IWorkItem.CATEGORY_PROPERTY,
					IWorkItem.CONTEXT_ID_PROPERTY});
			IWorkItem workItem = auditableCommon.resolveAuditable(workItemHandle, profile, null);
			ICategory category = auditableCommon.resolveAuditable(workItem.getCategory(), ICategory.DEFAULT_PROFILE, null);
			if (category.isReadAccessEnabled()) {
				IProcessAreaHandle processAreaHandle = getWorkItemServer().findProcessArea(workItemHandle, null);
				if (processAreaHandle != null) {
					defaultContext = processAreaHandle;
				}
			}
		}
		// fetch the default context name
		// add it in the list if it starts with the filter
		IProcessArea processArea = (IProcessArea) auditableCommon.resolveAuditable(defaultContext, ItemProfile.PROCESS_AREA_DEFAULT, null);
		// The default is listed, flagged as default, only when its name starts with the filter
		// ignoring case.
		if (processArea.getName().toLowerCase().startsWith(nameFilter.toLowerCase())) {
			AccessContextDTO accessContext = converter.convertAccessContext(processArea);
			accessContext.setIsDefault(true);
			result.add(accessContext);
		}
		AccessContextDTO[] contexts = result.toArray(new AccessContextDTO[result.size()]);
		// Sorted by name with String.compareTo, so upper case letters sort before lower case ones.
		Arrays.sort(contexts, new Comparator<AccessContextDTO>() {
			public int compare(AccessContextDTO o1, AccessContextDTO o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		return contexts;
	}

	public LinkDTO getConfigurationUriForWorkItemByLinkType(ParamsGetPLEConfig params) throws TeamRepositoryException {
		// Passes the project area id, item handle and link type id to the work item server and
		// wraps the returned URI in a LinkDTO.
		LinkDTO linkDTO = RestFactory.eINSTANCE.createLinkDTO();
		IWorkItemServer workItemServer = getService(IWorkItemServer.class);
		String uri = workItemServer.getConfigurationManagementUriByLinkType(params.projectAreaItemId, params.itemHandle, params.linkTypeId);
		linkDTO.setUrl(uri);
		return linkDTO;
	}

	/**
	 * Sets up the DynaCacheManager with this service on activation; getDynaCacheToken reads its
	 * instance.
	 */
	@Override
	protected void activate() {
		super.activate();
		DynaCacheManager.initializeInstance(this);
	}


	public boolean getHasOSLCLinkTypeMappings(ParamsHasOSLCLinkTypeMappings params) throws TeamRepositoryException {
	    return getWorkItemServer().hasOSLCLinkTypeMappings(RestUtils.getProjectArea(params.projectAreaItemId));
	}

	private IServerQueryService getQueryService() {
		return (IServerQueryService )getService(IServerQueryService.class);
	}

	private IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	public String getDynaCacheToken(ParamsGetDynaCacheToken params) throws TeamRepositoryException {
		// Returns the cache token of a project area for the authenticated contributor, or null
		// without a project area id.
		String projectAreaItemId = params.projectAreaItemId;
		if (projectAreaItemId != null) {
			// The project area id is turned into a project area handle and resolved with the full
			// project area profile.
			IProjectAreaHandle handle = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
		    if (handle != null) {
				IProcessArea processArea = getAuditableServer().resolveAuditable(handle, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
		        return DynaCacheManager.getInstance().getCacheToken(processArea, getAuthenticatedContributor());
		    }
		}
	    return null;
	}

	public void postDynaCacheInvalidateEntries(ParmsPostDynaCacheInvalidateEntries params) {
	}
}
