/*
 * Exposes one work item as a resource: its properties are served as child resources, and its state
 * can be updated from request parameters. Attribute resources for the item's project area are
 * built once per request cache entry, then filtered to the built-in attributes plus the custom
 * attributes this item carries. Reads go through getChildResource, which dispatches on the
 * descriptor's class, then on its internal identifier, then on its property for the requested OSLC
 * version. Writes go through update, which applies request values to one lazily created working
 * copy and then either saves it, optionally with a validated workflow action, or returns a
 * resource for the unsaved copy. Several lookups are cached in fields for the life of the
 * instance.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.ProcessIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.ETagUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.internal.util.ValidationUtils;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ConflictException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceAttributeType;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.util.OSLCPredicateSupport;
import com.ibm.team.workitem.service.internal.rest.AttributeCommand;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Specializes ItemResource for IWorkItem. The nullable fields below are caches filled on first use
 * and never cleared, so values read once stay fixed for this instance even if the stored item
 * changes afterwards.
 */
public class WorkItemResource extends ItemResource<IWorkItem> {

	/**
	 * Request parameter naming a workflow action to run when update stores the item; its value
	 * goes through ResourceUtils.getIdFromPath before being checked against the actions available
	 * from the current state.
	 */
	private static final Property URL_PARAM_ACTION = new Property("_action");

	/**
	 * The constants from here to INSTANCE_SHAPE are internal identifiers of descriptors that have
	 * no backing work item attribute; getChildResource compares each descriptor's internal
	 * identifier against them to decide how to compute the value.
	 */
	private static final String SHORT_NAME = "shortName";

	private static final String TYPE_NAME = "typeName";

	private static final String SERVICE_PROVIDER = "serviceProvider";

	private static final String STATUS_NAME = "statusName";

	private static final String IS_CLOSED = "isClosed";

	private static final String IS_IN_PROGRESS = "isInProgress";

	private static final String IS_FIXED = "isFixed";

	private static final String IS_APPROVED = "isApproved";

	private static final String IS_REVIEWED = "isReviewed";

	private static final String IS_VERIFIED = "isVerified";

	private static final String TIME_SHEET = "timeSheet";

	private static final String PROGRESS_TRACKING = "progressTracking";

	private static final String SCHEDULE = "schedule";

	private static final String REPOSITORY = "repository";

	private static final String TEAM_AREA = "teamArea";

	private static final String INSTANCE_SHAPE = "instanceShape";

	private final WorkItemServer fWorkItemServer;

	private final Locale fLocale;

	private final AbstractService fService;

	/**
	 * Loaded by getWorkflowInfo and shared by the state and resolution lookups and by
	 * validateAction.
	 */
	private IWorkflowInfo fWorkflowInfo;

	/**
	 * Created on the first getWorkingCopy call; update and save edit this same copy, so changes
	 * from update calls with store false remain on it until a save.
	 */
	private IWorkItem fWorkingCopy;

	/**
	 * Stays null until getWorkItemReferences is called; saveWorkItemResource passes the field as
	 * it stands, so a save without a prior call passes null references.
	 */
	private IWorkItemReferences fReferences;

	/**
	 * Filtered attribute list, computed by getAttributes on first use.
	 */
	private List<IAttributeResource> fFilteredAttributes;

	/**
	 * Required and read-only attribute ids, each fetched from the server on first request for the
	 * item as found at that time.
	 */
	private Collection<String> fRequiredAttributes;

	private Collection<String> fReadOnlyAttributes;

	/**
	 * Built on first use by getPredicateEvaluator and reused for all the isClosed, isFixed and
	 * similar predicates.
	 */
	private OSLCPredicateSupport.OslcPredicateEvaluator fPredicateEvaluator;

	/**
	 * Hands the work item, its item type, the type name "workItem" and the repository item service
	 * obtained from serviceHelper to the superclass; serviceHelper is kept for the later service
	 * lookups.
	 */
	public WorkItemResource(ResourceContext context, IWorkItem workItem, Locale locale,
			WorkItemServer workItemServer, AbstractService serviceHelper) {

		super(context, workItem, IWorkItem.ITEM_TYPE, "workItem", serviceHelper
				.<IRepositoryItemService> getService(IRepositoryItemService.class));

		fService = serviceHelper;
		fWorkItemServer = workItemServer;
		fLocale = locale;
	}

	@Override
	public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
		// A path parameter accepted by RestUtils.isInteger is taken as the numeric work item id,
		// so "123" finds work item 123 with the full profile; any other form falls back to the
		// superclass lookup.
		String workItemId = getPathParameter();
		if (RestUtils.isInteger(workItemId)) {
			return fWorkItemServer.findWorkItemById(Integer.parseInt(workItemId), IWorkItem.FULL_PROFILE, null);
		}
		return super.getItemHandle();
	}

	@Override
	public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {

		// Filtering needs the stored item, so the list is computed once and reused for later
		// calls.
		if (fFilteredAttributes == null) {
			ResourceAttributeType type = getResourceAttributeType();
			fFilteredAttributes = filter(type.getAttributes());
		}
		return fFilteredAttributes;
	}

	/**
	 * Copies the shared attribute list and drops non built-in work item attributes whose item id
	 * is not among the item's custom attributes. The type from getResourceAttributeType is shared
	 * per project area, so this per-item step hides custom attributes the item does not carry:
	 * with custom attributes A and B defined and only A on the item, B is removed. Built-in
	 * attributes and descriptors of other classes are kept.
	 */
	private List<IAttributeResource> filter(List<IAttributeResource> attributes) throws TeamRepositoryException,
			BadRequestException {

		List<IAttributeResource> filtered = new ArrayList<IAttributeResource>(attributes);
		List<IAttributeHandle> customAttributes = findItem().getCustomAttributes();

		// Collected into a set so each membership test in the loop below is a hash lookup.
		Set<UUID> itemIds = new HashSet<UUID>();
		for (IAttributeHandle customAttribute : customAttributes) {
			itemIds.add(customAttribute.getItemId());
		}

		// An explicit iterator is used so entries can be removed while iterating over the copy.
		for (Iterator<IAttributeResource> iterator = filtered.iterator(); iterator.hasNext();) {
			IAttributeResource resource = (IAttributeResource) iterator.next();
			IAttributeDescriptor descriptor = resource.getDescriptor();
			if (descriptor instanceof WorkItemAttributeDescriptor) {
				IAttribute attribute = ((WorkItemAttributeDescriptor) descriptor).getAttribute();

				if (!attribute.isBuiltIn() && !itemIds.contains(attribute.getItemId())) {
					iterator.remove();
				}
			}
		}

		return filtered;
	}

	/**
	 * Looks up the attribute type for this resource type and project area in the request cache; on
	 * a miss it builds one from the project area's work item attributes plus registered
	 * descriptors and stores it, so later calls for the same project area through the same cache
	 * reuse it.
	 */
	private ResourceAttributeType getResourceAttributeType() throws TeamRepositoryException, BadRequestException {
		RequestCache cache = RequestCache.getCache();
		IProjectAreaHandle projectArea = findItem().getProjectArea();
		ResourceAttributeType type = cache.getType(getType(), projectArea);
		if (type == null) {
			List<IAttributeResource> attributeResources = new ArrayList<IAttributeResource>();
			ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();

			List<IAttribute> attributes = fWorkItemServer.findAttributes(projectArea, null);

			// Holds every attribute identifier, including those skipped below, so a registered
			// descriptor whose internal identifier equals any attribute id is never added as a
			// second resource.
			Set<String> filter = new HashSet<String>();
			for (IAttribute attribute : attributes) {
				filter.add(attribute.getIdentifier());
				// Internal attributes, approval descriptor and approval types, and identifiers
				// rejected by ValidationUtils get no resource.
				if (!attribute.isInternal() && !"approvalDescriptors".equals(attribute.getAttributeType())
						&& !"approvals".equals(attribute.getAttributeType())
						&& ValidationUtils.isValidIdentifier(attribute.getIdentifier())) {
					attributeResources.add(new WorkItemAttributeResource(WorkItemAttributeResourceHandler
							.createContext(attribute, findItem()), attribute, this, fWorkItemServer, fItemService));
				}
			}

			// Registered workItem descriptors not covered by a work item attribute are turned into
			// attribute resources by the registry and appended after the attribute-backed ones.
			Collection<IAttributeDescriptor> descriptors = AttributeRegistry.getInstance().getAttributeDescriptor(
					"workItem");
			for (IAttributeDescriptor attributeDescriptor : descriptors) {
				if (!filter.contains(attributeDescriptor.getInternalIdentifier())) {
					IAttributeResource attributeResource = (IAttributeResource) registry.getResource("attribute",
							attributeDescriptor);
					attributeResources.add(attributeResource);
				}
			}

			type = new ResourceAttributeType(attributeResources, getType());
			cache.setType(getType(), projectArea, type);
		}
		return type;
	}

	@Override
	public IResource getChildResource(Property property, RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {
		// Resolves the property through the cached type for the request's OSLC version, then
		// delegates to the descriptor-based overload.
		ResourceAttributeType type = getResourceAttributeType();
		IAttributeResource attribute = type.getAttribute(property, parameters.getOSLCVersion());
		return getChildResource(attribute, parameters);
	}

	/**
	 * Answers true when any User-Agent parameter value equals "LQE/1.0" exactly. The do-while
	 * tests hasNext before each next, so an empty list returns false, as does a missing parameter
	 * list.
	 */
	protected boolean isLQERequest(RequestParameters parameters) {
		List<IRequestParameter> userAgents = parameters.getParameters(JazzIdentifiers.USER_AGENT);
		if (userAgents != null) {
			Iterator iterator = userAgents.iterator();
			IRequestParameter userAgent;
			do {
				if (!iterator.hasNext()) {
					return false;
				}
				userAgent = (IRequestParameter) iterator.next();
			} while (!"LQE/1.0".equals(userAgent.getValue()));
			return true;
		}
		return false;
	}

	/**
	 * Dispatches first on the descriptor class, then on the internal identifiers defined above,
	 * then on the descriptor's property for the requested version. A missing value or an
	 * ItemNotFoundException yields null rather than an error; a URISyntaxException is wrapped in a
	 * TeamRepositoryException.
	 */
	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {

		try {
			IAttributeDescriptor attribute = attributeResource.getDescriptor();

			if (attribute instanceof WorkItemAttributeDescriptor) {
				return getChildResource((WorkItemAttributeDescriptor) attribute, parameters.getOSLCVersion());
			} else if (attribute instanceof LinkAttributeDescriptor) {
				return getChildResource((LinkAttributeDescriptor) attribute);
			} else if (TEAM_AREA.equals(attribute.getInternalIdentifier())) {
				IProcessAreaHandle processArea = fWorkItemServer.findProcessArea(findItem(), null);
				// Only a team area yields a resource; when the item's process area is the project
				// area itself the value is null.
				if (processArea instanceof ITeamAreaHandle) {
					return ResourceHandlerRegistry.getInstance().getResource(TEAM_AREA, processArea);
				} else {
					return null;
				}
			} else if (SHORT_NAME.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				IWorkItemType type = fWorkItemServer.findWorkItemType(workItem.getProjectArea(),
						workItem.getWorkItemType(), null);
				// Falls back to the raw type id when the type cannot be found in the project area.
				String typeName = type != null ? type.getDisplayName() : workItem.getWorkItemType();

				// Binds the localized pattern with the type name and the id as text, so a type
				// named "Defect" and id 42 are bound as "Defect" and "42".
				String shortName = NLS.bind(Messages.getClientString("WorkItemResource.TYPE_ID_PATTERN"), typeName,
						new Object[] { String.valueOf(workItem.getId()) });
				return getResource(attributeResource, shortName);
			} else if (SERVICE_PROVIDER.equals(attribute.getInternalIdentifier())) {
				IPath path = ServiceProviderResource.createPath(findItem().getProjectArea());
				return ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
			} else if (STATUS_NAME.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
				// The state name comes from the workflow info looked up here, not from the cached
				// fWorkflowInfo.
				String statusName = workflowInfo.getStateName(workItem.getState2());
				return getResource(attributeResource, statusName);
			} else if (TYPE_NAME.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				IWorkItemType type = fWorkItemServer.findWorkItemType(workItem.getProjectArea(),
						workItem.getWorkItemType(), null);
				String typeName = type != null ? type.getDisplayName() : workItem.getWorkItemType();
				return getResource(attributeResource, typeName);
			} else if (IS_CLOSED.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				// Each predicate attribute is null when the item has no state; otherwise its
				// Boolean comes from the shared evaluator. The next five branches follow the same
				// pattern.
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateIsClosedPredicate()));
			} else if (IS_FIXED.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateIsFixedPredicate()));
			} else if (IS_IN_PROGRESS.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateInProgressPredicate()));
			} else if (IS_APPROVED.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateIsApprovedPredicate()));
			} else if (IS_REVIEWED.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateIsReviewedPredicate()));
			} else if (IS_VERIFIED.equals(attribute.getInternalIdentifier())) {
				IWorkItem workItem = findItem();
				return workItem.getState2() == null ? null : getResource(attributeResource, Boolean
						.valueOf(getPredicateEvaluator().evaluateIsVerifiedPredicate()));
			} else if (TIME_SHEET.equals(attribute.getInternalIdentifier())) {
				// The time sheet resource gets a child context named after the descriptor's
				// reference name.
				return new TimeSheetResource(getContext().createChildContext(attribute.getReferenceName()),
						findItem(), fWorkItemServer, getItemService());
			} else if (PROGRESS_TRACKING.equals(attribute.getInternalIdentifier())) {
				// Progress and schedule resources are obtained from the registry by name, keyed on
				// the item handle.
				return ResourceHandlerRegistry.getInstance().getResource("progress", getItemHandle());
			} else if (SCHEDULE.equals(attribute.getInternalIdentifier())) {
				return ResourceHandlerRegistry.getInstance().getResource("schedule", getItemHandle());
			} else if (REPOSITORY.equals(attribute.getInternalIdentifier())) {
				// The repository handler's path has no variables, so it is bound with an empty
				// map; the request parameters are passed on unchanged.
				IPath path = ResourceHandlerRegistry.getInstance().getPath(
						"com.ibm.team.workitem.resourceHandler.repository").bind(
						Collections.<String, String> emptyMap());
				return ResourceHandlerRegistry.getInstance().getResource(path, parameters);
			}

			// From here on the descriptor is matched by its property for the requested version; a
			// descriptor with no property in that version has no value.
			Property property = attribute.getProperty(parameters.getOSLCVersion());
			if (property == null) {
				return null;
			}

			if (INSTANCE_SHAPE.equals(attribute.getInternalIdentifier())) {
				// Clients identified as LQE get a TRS shape built from the item's work item type;
				// other clients get the registry's resourceShape for the item.
				if (isLQERequest(parameters)) {
					IWorkItem workItem = findItem();
					IWorkItemType type = fWorkItemServer.findWorkItemType(workItem.getProjectArea(),
							workItem.getWorkItemType(), null);
					return WorkItemTRSShapeResource.createWorkItemTRSShapeResource(type, fWorkItemServer
							.<IProcessServerService> getService(IProcessServerService.class), fWorkItemServer);
				} else {
					return ResourceHandlerRegistry.getInstance().getResource("resourceShape", findItem());
				}
			}

			else if (JazzIdentifiers.PROPERTY_ACCESS_CONTROL.equals(property)) {
				return ResourceHandlerRegistry.getInstance().getResource("accessControl", findItem().getContextId());
			}

			else if (RDFIdentifiers.TYPE.equals(property)) {
				// The RDF type is the fixed work item resource URI.
				return new URIResource(URI.create(RTCIdentifiers.WORK_ITEM_RESOURCE.toString()));
			}

			else if (ProcessIdentifiers.PROPERTY_PROJECT_AREA.equals(property)) {
				// The project area URI comes from the process service; a malformed result raises
				// URISyntaxException, which is wrapped below.
				return new URIResource(new URI(fService.getService(IProcessServerService.class)
						.getURIForProcessArea(findItem().getProjectArea())));
			}

			else if (ProcessIdentifiers.PROPERTY_TEAM_AREA.equals(property)) {
				IProcessAreaHandle processArea = fWorkItemServer.findProcessArea(findItem(), null);
				if (processArea instanceof ITeamAreaHandle) {
					// Team area and iteration URIs append a fixed segment and the item's UUID to
					// the request repository URL. When the process area is not a team area, or the
					// item has no target iteration, the branch falls through to the final null.
					return new URIResource(URI.create(new StringBuilder(String.valueOf(fService.getRequestRepositoryURL()))
							.append("process/team-areas/").append(processArea.getItemId().getUuidValue()).toString()));
				}
			}

			else if (ProcessIdentifiers.PROPERTY_ITERATION.equals(property)) {
				IIterationHandle iteration = findItem().getTarget();
				if (iteration != null)
					return new URIResource(URI.create(new StringBuilder(String.valueOf(fService.getRequestRepositoryURL()))
							.append("process/iterations/").append(iteration.getItemId().getUuidValue()).toString()));
			}

			else if (OSLCCoreIdentifiers.PROPERTY_SHORT_ID.equals(property)) {
				IWorkItem workItem = findItem();
				// The short id is the numeric work item id boxed as an Integer.
				return getResource(attributeResource, Integer.valueOf(workItem.getId()));
			} else if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
				// The access context URI is asked from the process service using the project
				// area's UUID.
				URI accUri = URI.create((fService.getService(IProcessServerService.class))
						.getAccUriForProject(findItem().getProjectArea().getItemId().getUuidValue()));
				return new URIResource(accUri);
			}

			return null;
		} catch (ItemNotFoundException e) {
			return null;
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private IResource getChildResource(LinkAttributeDescriptor attribute) {
		return new WorkItemLinkCollectionResource(getContext().createChildContext(attribute.getReferenceName()), this,
				attribute, fService.getService(IConfigurationManagementProcessService.class));
	}

	/**
	 * Returns null when the item lacks the attribute or its value is null. Otherwise the resource
	 * kind is chosen by testing, in this order: comments, item list, enumeration list,
	 * enumeration, work item type, state, resolution; anything else becomes a plain value
	 * resource.
	 */
	private IResource getChildResource(WorkItemAttributeDescriptor descriptor, Version version)
			throws TeamRepositoryException, BadRequestException {

		IWorkItem workItem = findItem();

		IAttribute attribute = descriptor.getAttribute();
		if (workItem.hasAttribute(attribute)) {
			Object value = workItem.getValue(attribute);
			if (value == null) {
				return null;
			}

			if ("comments".equals(attribute.getAttributeType())) {
				// OSLC 2.0 requests get a discussion resource; other versions get a comment
				// collection.
				if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
					return new DiscussionResource(getContext().createChildContext(descriptor.getReferenceName()),
							this, attribute, workItem, fWorkItemServer);
				} else {
					return new CommentCollectionResource(getContext().createChildContext(descriptor.getReferenceName()),
							attribute, workItem, null, fWorkItemServer);
				}
			} else if (AttributeTypes.isItemListAttributeType(attribute.getAttributeType())) {
				String containedType = AttributeTypes.getContainedType(attribute.getAttributeType());
				IItemType itemType = AttributeTypes.getItemType(containedType);
				// The value of an item-list attribute is cast to a collection of item handles for
				// the collection resource.
				return new ItemCollectionResource(getContext().createChildContext(descriptor.getReferenceName()),
						itemType, containedType, attribute.getDisplayName(), (Collection<IItemHandle>) value,
						getAuditableServer(), getQueryServer(), getContributorService());

			} else if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
				EnumerationResource resource = EnumerationResource.createResource(attribute, fWorkItemServer);
				Collection<Identifier<?>> identifiers = (Collection<Identifier<?>>) value;
				// An empty list yields null. Literals are deduplicated by URI in first-seen order,
				// so two identifiers resolving to the same literal URI appear once.
				if ((identifiers != null) && (identifiers.size() > 0)) {
					List<IResource> literalResources = new ArrayList<IResource>();
					Set<String> uris = new HashSet<String>();
					for (Identifier<?> identifier : identifiers) {
						IResource literalResource = resource.getChildResource(identifier.getStringIdentifier());
						if (uris.add(literalResource.getURI().toString())) {
							literalResources.add(literalResource);
						}
					}
					return new SimpleCollectionResource(resource.getContext(), resource.getType(), literalResources);
				}
				return null;
			} else if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
				ICollectionResource resource = EnumerationResource.createResource(attribute, fWorkItemServer);
				return resource.getChildResource(((Identifier) value).getStringIdentifier());
			} else if ("type".equals(attribute.getAttributeType())) {
				return WorkItemTypeResource.createResource(workItem.getProjectArea(), value.toString(), fWorkItemServer);
			} else if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
				// State and resolution values are resolved as children of a workflow collection
				// built from the cached workflow info.
				ICollectionResource resource = WorkflowCollectionResource.createStateCollectionResource(workItem
						.getProjectArea(), getWorkflowInfo(), fWorkItemServer, fWorkItemServer
						.getService(IProcessServerService.class));
				return resource.getChildResource(value.toString());
			} else if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
				ICollectionResource resource = WorkflowCollectionResource.createResolutionCollectionResource(workItem
						.getProjectArea(), getWorkflowInfo(), fWorkItemServer,
						fWorkItemServer.getService(IProcessServerService.class));
				return resource.getChildResource(value.toString());
			} else {
				return getResource(attribute.getIdentifier(), attribute.getAttributeType(), value);
			}
		}

		return null;
	}

	/**
	 * Applies each attribute selected by getAttributesToUpdate to the shared working copy. With
	 * store true the copy is saved, with an action if one is requested and valid; otherwise a
	 * resource for the unsaved copy is returned and the changes stay on fWorkingCopy.
	 */
	@Override
	public ICompositeResource update(RequestParameters parameters, boolean store) throws TeamRepositoryException,
			BadRequestException {

		IConfigurationManagementProcessService configProcessService = fService
				.getService(IConfigurationManagementProcessService.class);

		IWorkItem workingCopy = getWorkingCopy();

		// Because && binds tighter than ||, missing attributes are cleared when the request is
		// OSLC 2.0 and has the OSLC core properties parameter, or when it has the other properties
		// parameter in any version.
		boolean removeMissingAttributes = OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(parameters.getOSLCVersion())
				&& parameters.hasParameter(OSLCCoreIdentifiers.PARAM_PROPERTIES)
				|| parameters.hasParameter(OSLCIdentifiers.PARAM_PROPERTIES);
		List<IAttributeResource> attributesToUpdate = getAttributesToUpdate(parameters);
		Version version = parameters.getOSLCVersion();
		for (Iterator iterator = attributesToUpdate.iterator(); iterator.hasNext();) {
			IAttributeResource attributeResource = (IAttributeResource) iterator.next();
			IAttributeDescriptor attributeDescriptor = attributeResource.getDescriptor();
			Property property = attributeDescriptor.getProperty(version);
			if (attributeDescriptor instanceof WorkItemAttributeDescriptor) {
				WorkItemAttributeDescriptor workItemAttributeDescriptor = (WorkItemAttributeDescriptor) attributeDescriptor;
				IAttribute attribute = workItemAttributeDescriptor.getAttribute();
				// Read-only attributes are skipped without error, even when the request supplies a
				// value.
				if (!attribute.isReadOnly()) {
					IRequestParameter parameter = parameters.getParameter(property);

					if (parameter == null) {
						// When clearing is on, an absent item-list collection is set empty and an
						// absent custom attribute is removed; absent built-in scalar attributes
						// keep their values.
						if (removeMissingAttributes) {
							if (attributeDescriptor.isCollection()
									&& AttributeTypes.isItemListAttributeType(attribute.getAttributeType())) {
								workingCopy.setValue(attribute, Collections.emptyList());
							} else {
								if (!attribute.isBuiltIn()) {
									workingCopy.removeCustomAttribute(attribute);
								}
							}
						}
					} else {
						String attributeType = attribute.getAttributeType();

						// A custom attribute must be added to the working copy before a value can
						// be set on it.
						if (!attribute.isBuiltIn() && !workingCopy.hasAttribute(attribute)) {
							workingCopy.addCustomAttribute(attribute);
						}

						if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
							Collection<String> newValues = new ArrayList<String>();
							for (IRequestParameter itemParam : parameters.getParameters(property)) {
								newValues.add(itemParam.getValue());
							}
							EnumerationResource enumerationResource = EnumerationResource.createResource(attribute,
									fWorkItemServer);
							// Current values are read from the stored item rather than the working
							// copy, so matching prefers what is saved.
							Collection<Identifier<?>> currentValues = (Collection<Identifier<?>>) findItem().getValue(
									attribute);
							Collection<Identifier<?>> updatedValues = getValueForEnumerationListTypeForUpdate(
									enumerationResource, currentValues, newValues);
							workingCopy.setValue(attribute, updatedValues);
						} else if (AttributeTypes.isItemListAttributeType(attributeType)) {
							List<IItemHandle> handles = new ArrayList<IItemHandle>();
							String containedType = AttributeTypes.getContainedType(attributeType);
							IItemType itemType = AttributeTypes.getItemType(containedType);

							// Every value given for the property becomes a handle; one
							// unresolvable value fails the whole update with a ConflictException.
							for (IRequestParameter itemParam : parameters.getParameters(property)) {
								IItemHandle handle = getItemHandle(itemParam.getValue(), itemType);
								handles.add(handle);
							}

							workingCopy.setValue(attribute, handles);
						} else if (!"comments".equals(attributeType)) {
							// Comments are not updated here. A missing or empty duration becomes
							// Duration.UNSPECIFIED; otherwise it is parsed as a long, so "3600000"
							// stores 3600000, while text such as "1h" raises a ConflictException.
							if ("duration".equals(attributeType)) {
								try {
									String value = parameter.getValue();
									if (value == null || value.length() == 0) {
										workingCopy.setValue(attribute, Duration.UNSPECIFIED.longValue());
									} else {
										Long duration = Long.parseLong(parameter.getValue());
										workingCopy.setValue(attribute, duration);
									}
								} catch (NumberFormatException e) {
									throw new ConflictException(ResourceUtils
											.getIllegalValueMessage(parameter.getValue()));
								}
							} else {
								// Other types are converted to their internal form and applied
								// through an AttributeCommand; an IllegalArgumentException from it
								// becomes a BadRequestException naming the property and the
								// converted value.
								String internalValue = getInternalValue(attribute, parameter.getValue());
								AttributeCommand command = AttributeCommand.create(attribute, fWorkItemServer, fLocale,
										true, true);
								try {
									command.modify(workingCopy, internalValue);
								} catch (IllegalArgumentException e) {
									throw new BadRequestException(ResourceUtils.getBadRequestMessage(property.toString(),
											internalValue), e);
								}
							}
						}
					}
				}
			} else if (attributeDescriptor instanceof LinkAttributeDescriptor) {
				// Links are updated when the property is present or under PUT semantics; each
				// value's child parameters are forwarded to the link collection, which is told not
				// to store.
				if (parameters.hasParameter(property) || parameters.usePutSemantics()) {
					LinkAttributeDescriptor linkAttributeDescriptor = (LinkAttributeDescriptor) attributeDescriptor;

					WorkItemLinkCollectionResource links = new WorkItemLinkCollectionResource(getContext()
							.createChildContext(linkAttributeDescriptor.getReferenceName()), this,
							linkAttributeDescriptor, configProcessService);

					List<IRequestParameter> linkParameters = parameters.getParameters(property);
					List<RequestParameters> parametersList = new ArrayList<RequestParameters>(linkParameters.size());
					for (IRequestParameter param : linkParameters) {
						parametersList.add(param.getChildParameters());
					}
					links.update(parametersList, false);
				}
			}
		}

		if (store) {
			String actionId = null;

			if (parameters.hasParameter(URL_PARAM_ACTION)) {

				IRequestParameter parameter = parameters.getParameter(URL_PARAM_ACTION);
				// An action not available from the working copy's current state gives a null id,
				// and the item is then saved without an action.
				String actionString = ResourceUtils.getIdFromPath(parameter.getValue());
				actionId = validateAction(workingCopy.getState2(), actionString);
			}

			return saveWorkItemResource(workingCopy, actionId);
		} else {
			return createWorkItemResource(workingCopy);
		}
	}

	/**
	 * Resolves a path to an item handle of the given type; an unresolvable value becomes a
	 * ConflictException instead of a null handle.
	 */
	private IItemHandle getItemHandle(String value, IItemType itemType) throws BadRequestException,
			TeamRepositoryException {
		IItemHandle handle = ResourceUtils.getItemHandleFromPath(value, itemType, fWorkItemServer.getAuditableCommon(),
				getContributorService());

		if (handle != null) {
			return handle;
		}

		throw new ConflictException(ResourceUtils.getIllegalValueMessage(value));
	}

	/**
	 * Null passes through. Enumeration values become the matched literal's string id, type and
	 * resolution values become the id taken from the path, item values become the resolved item's
	 * UUID string, and anything else is returned unchanged.
	 */
	private String getInternalValue(IAttribute attribute, String value) throws BadRequestException,
			TeamRepositoryException {

		if (value == null) {
			return null;
		}

		String attributeType = attribute.getAttributeType();
		if (AttributeTypes.isEnumerationAttributeType(attributeType)) {
			Identifier<?> currentValue = (Identifier<?>) findItem().getValue(attribute);
			EnumerationResource enumerationResource = EnumerationResource.createResource(attribute, fWorkItemServer);
			return getValueForEnumerationTypeForUpdate(enumerationResource, currentValue, value)
					.getStringIdentifier();
		} else if ("type".equals(attributeType) || IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
			return ResourceUtils.getIdFromPath(value);
		} else if (AttributeTypes.isItemAttributeType(attributeType)) {
			IItemType itemType = AttributeTypes.getItemType(attributeType);
			return getItemHandle(value, itemType).getItemId().getUuidValue();
		}

		return value;

	}

	/**
	 * When several literals match, the current value is kept if it is among them, so re-sending a
	 * value does not switch between literals that share a representation: current x with matches
	 * [y, x] returns x. Otherwise the first match is used; no match raises a ConflictException.
	 */
	private Identifier<?> getValueForEnumerationTypeForUpdate(EnumerationResource enumerationResource,
			Identifier<?> currentValue, String newValue) throws BadRequestException, TeamRepositoryException {

		List<Identifier<?>> matchingIdentifiers = getMatchingIdentifiers(enumerationResource, newValue);
		if (matchingIdentifiers.size() == 0) {
			throw new ConflictException(ResourceUtils.getIllegalValueMessage(newValue));
		}

		if (matchingIdentifiers.contains(currentValue)) {
			return currentValue;
		}

		return matchingIdentifiers.iterator().next();
	}

	/**
	 * A value unchanged by getIdFromPath is matched only by external representation. Otherwise the
	 * extracted id is matched against each literal's identifier or external representation.
	 * Matches keep the order of findLiteralResources.
	 */
	private List<Identifier<?>> getMatchingIdentifiers(EnumerationResource enumerationResource, String value)
			throws BadRequestException, TeamRepositoryException {
		ArrayList<Identifier<?>> matchingIdentifers = new ArrayList<Identifier<?>>();

		List<LiteralResource> literalResources = enumerationResource.findLiteralResources();

		String id = ResourceUtils.getIdFromPath(value);
		if (value.equals(id)) {
			for (LiteralResource literalResource : literalResources) {
				if (literalResource.matchesExternalRepresentation(value)) {
					matchingIdentifers.add(literalResource.getLiteral().getIdentifier2());
				}
			}
			return matchingIdentifers;
		}

		for (LiteralResource literalResource : literalResources) {
			if (literalResource.matchesIdentifier(id) || literalResource.matchesExternalRepresentation(id)) {
				matchingIdentifers.add(literalResource.getLiteral().getIdentifier2());
			}
		}

		return matchingIdentifers;
	}

	/**
	 * For each new value, every matching identifier already current is kept; if none is current
	 * the first match is added. Current {a} with a new value matching [b, a] keeps a and does not
	 * add b. Results go into a HashSet, so duplicates collapse and order is not preserved.
	 */
	private Collection<Identifier<?>> getValueForEnumerationListTypeForUpdate(
			EnumerationResource enumerationResource, Collection<Identifier<?>> currentValues,
			Collection<String> newValues) throws BadRequestException, TeamRepositoryException {

		Collection<Identifier<?>> updatedIdentifiers = new HashSet<Identifier<?>>();

		for (String newValue : newValues) {
			List<Identifier<?>> matchingIdentifiers = getMatchingIdentifiers(enumerationResource, newValue);
			if (matchingIdentifiers.size() == 0) {
				throw new ConflictException(ResourceUtils.getIllegalValueMessage(newValue));
			}

			boolean isCurrentValue = false;
			for (Identifier<?> matchingIdentifier : matchingIdentifiers) {
				if (currentValues.contains(matchingIdentifier)) {
					isCurrentValue = true;
					updatedIdentifiers.add(matchingIdentifier);
				}
			}

			if (!isCurrentValue) {
				updatedIdentifiers.add(matchingIdentifiers.get(0));
			}
		}

		return updatedIdentifiers;
	}

	/**
	 * Without a profile, every property in the request is considered, plus the link properties
	 * under PUT semantics, and unknown ones are ignored. With a profile, only its properties are
	 * considered, and an unknown one raises a ConflictException unless it is internal.
	 */
	private List<IAttributeResource> getAttributesToUpdate(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {

		List<IAttributeResource> attributes = new ArrayList<IAttributeResource>();

		Collection<Property> properties = null;

		boolean checkUnknownProperties = true;
		try {

			CustomNamespaceContext namespaceContext = AttributeRegistry.getInstance().getNamespaceContext(getType(),
					parameters.getOSLCVersion());
			Profile profile = ResourceUtils.getProfile(parameters, namespaceContext);
			if (profile.isEmpty()) {
				properties = new HashSet<Property>();
				properties.addAll(parameters.getProperties());
				if (parameters.usePutSemantics()) {
					properties.addAll(getLinkProperties(parameters.getOSLCVersion()));
				}
				checkUnknownProperties = false;
			} else {
				properties = profile.getProperties();
			}
		} catch (Profile.ProfileParseException e) {
			// A malformed profile is reported as a bad request carrying the parser's localized
			// message.
			throw new BadRequestException(e.getLocalizedMessage(), e);
		}

		ResourceAttributeType type = getResourceAttributeType();

		for (Iterator<Property> iterator = properties.iterator(); iterator.hasNext();) {
			Property property = iterator.next();
			IAttributeResource attributeResource = type.getAttribute(property, parameters.getOSLCVersion());
			if (attributeResource == null) {
				if (checkUnknownProperties && !isInternalParameter(property)) {
					throw new ConflictException(NLS.bind(Messages.getClientString("WorkItemResource.UNKNOWN_ATTRIBUTE"),
							property.toString(), new Object[0]));
				}
			} else {
				attributes.add(attributeResource);
			}
		}

		return attributes;
	}

	private boolean isInternalParameter(Property property) {
		// rdf:resource and unqualified properties count as internal, so a profile may name them
		// without a matching attribute.
		return RDFIdentifiers.RESOURCE.equals(property) || !property.isQualified();
	}

	private IWorkItem getWorkingCopy() throws TeamRepositoryException, BadRequestException {
		// The working copy is made once from the stored item; later updates and saves reuse it.
		if (fWorkingCopy == null) {
			fWorkingCopy = (IWorkItem) findItem().getWorkingCopy();
		}
		return fWorkingCopy;
	}

	/**
	 * Saves the accumulated working copy with no workflow action.
	 */
	public void save() throws TeamRepositoryException, BadRequestException {
		saveWorkItemResource(getWorkingCopy(), null);
	}

	protected ICompositeResource saveWorkItemResource(IWorkItem workingCopy, String actionId)
			throws TeamRepositoryException {
		// Saves with the references held in fReferences and a single extra option string, then
		// builds a fresh resource from the saved working copy.
		fWorkItemServer.saveWorkItem3(workingCopy, fReferences, actionId, Collections
				.singleton("com.ibm.team.workitem.common.internal.updateExtendedRichText"));
		return createWorkItemResource(workingCopy);
	}

	public IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException, BadRequestException {
		if (fReferences == null) {
			fReferences = fWorkItemServer.resolveWorkItemReferences(findItem(), null);
		}
		return fReferences;
	}

	private ICompositeResource createWorkItemResource(IWorkItem workitem) {
		// The registry's "workItem" handler builds the composite resource; its result is cast
		// without a check.
		return (ICompositeResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workitem);
	}

	private IWorkflowInfo getWorkflowInfo() throws TeamRepositoryException, BadRequestException {
		if (fWorkflowInfo == null) {
			IWorkItem workItem = findItem();
			fWorkflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
		}
		return fWorkflowInfo;
	}

	/**
	 * Returns the action id only when it is among the actions available from the given state; an
	 * unknown id gives null rather than an error.
	 */
	private String validateAction(Identifier<IState> state, String actionIdString) throws TeamRepositoryException,
			BadRequestException {

		for (Identifier<IWorkflowAction> action : getWorkflowInfo().getActionIds(state)) {
			if (action.getStringIdentifier().equals(actionIdString)) {
				return action.getStringIdentifier();
			}
		}
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return WorkItemTextUtilities.getWorkItemText(findItem());
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		try {
			return Location.namedLocation(findItem(), null);
		} catch (PermissionDeniedException e) {
			return Location.itemLocation(getItemHandle(), null);
		} catch (ItemNotFoundException e) {
			return Location.itemLocation(getItemHandle(), null);
		}
	}

	@Override
	public void delete() throws TeamRepositoryException, BadRequestException {
		// A failed status rethrows its TeamRepositoryException when it carries one; otherwise its
		// message and exception are wrapped in a new one.
		IStatus status = fWorkItemServer.deleteWorkItem(findItem());
		if (!status.isOK()) {
			if (status.getException() instanceof TeamRepositoryException) {
				throw (TeamRepositoryException) status.getException();
			}
			throw new TeamRepositoryException(status.getMessage(), status.getException());
		}
	}

	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		// The ETag is derived from the stored item and the JPI mapping service, so it reflects the
		// saved state, not the working copy.
		return ETagUtil.eTagFor(findItem(), fWorkItemServer.getJPIMappingService());
	}

	public Collection<String> getRequiredAttributes() throws TeamRepositoryException, BadRequestException {
		if (fRequiredAttributes == null) {
			fRequiredAttributes = fWorkItemServer.findRequiredAttributes(findItem(), null, null);
		}
		return fRequiredAttributes;
	}

	public Collection<String> getReadOnlyAttributes() throws TeamRepositoryException, BadRequestException {
		if (fReadOnlyAttributes == null) {
			fReadOnlyAttributes = fWorkItemServer.findReadOnlyAttributes(findItem(), null, null);
		}
		return fReadOnlyAttributes;
	}

	private OSLCPredicateSupport.OslcPredicateEvaluator getPredicateEvaluator() throws TeamRepositoryException,
			BadRequestException {
		if (fPredicateEvaluator == null) {
			// The evaluator is created for the item's project area and then bound to the item.
			OSLCPredicateSupport predicateSupport = new OSLCPredicateSupport(fWorkItemServer, findItem()
					.getProjectArea());
			fPredicateEvaluator = predicateSupport.getPredicateEvaluator(findItem());
		}
		return fPredicateEvaluator;
	}

	protected WorkItemServer getWorkItemServer() {
		return fWorkItemServer;
	}

	protected Locale getLocale() {
		return fLocale;
	}

	/**
	 * These helpers look the service up again on each call instead of caching it.
	 */
	private IAuditableServer getAuditableServer() {
		return fService.getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return fService.getService(IQueryServer.class);
	}

	private IContributorService getContributorService() {
		return fService.getService(IContributorService.class);
	}

}
