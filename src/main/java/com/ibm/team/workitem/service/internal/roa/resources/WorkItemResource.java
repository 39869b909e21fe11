/*
 * Exposes one work item as a REST resource. It resolves the item by number or handle, lists its
 * visible attributes, and maps each attribute to a child resource. updateResource edits a working
 * copy in a fixed order: link parameters first, through a link collection built on that copy, then
 * each mapped writable attribute through an attribute command. Only when store is true is the copy
 * saved, together with the link references and an optional workflow action checked against the
 * current state. Workflow info is fetched once per instance and shared by the state and resolution
 * lookups and by action validation.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.AttributeCommand;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeDescriptor;
import com.ibm.team.workitem.service.internal.roa.mappings.AttributeRegistry;
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class WorkItemResource extends ItemResource<IWorkItem> {

	/**
	 * Name of the request parameter that selects a workflow action to run on save. Its value goes
	 * through ResourceUtils.getIdFromPath and then validateAction before use.
	 */
	private static final String URL_PARAM_ACTION = "_action"; //$NON-NLS-1$
	private final IWorkItemServer fWorkItemServer;
	private final Locale fLocale;
	/**
	 * Left null until getWorkflowInfo first needs it, then kept for the life of this resource
	 * object.
	 */
	private IWorkflowInfo fWorkflowInfo;
	
	public WorkItemResource(ResourceContext context, IWorkItem workItem, IWorkItemServer workItemServer, IRepositoryItemService itemService, Locale locale) {
		// The handler passes a null workItem when it only has a handle. "workItem" is the same
		// resource kind key used for AttributeRegistry and Mapping lookups below.
		super(context, workItem, IWorkItem.ITEM_TYPE, "workItem", itemService);
		fWorkItemServer= workItemServer;
		fLocale= locale;
	}
	
	@Override
	public IAuditableHandle getItemHandle() throws BadRequestException, TeamRepositoryException {
		// Resolve the work item by its numeric id if the path parameter is one
		String workItemId= getPathParameter();
		// A path such as "42" is read as a work item number and looked up with the full profile.
		// Any other form of path falls back to the superclass lookup.
		if (RestUtils.isInteger(workItemId)) {
			return fWorkItemServer.findWorkItemById(Integer.parseInt(workItemId), IWorkItem.FULL_PROFILE, null);
		}
		return super.getItemHandle();
	}
	
	@Override
	public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {
		IWorkItem workItem= findItem();
		
		List<IAttributeHandle> attributeHandles= new ArrayList<IAttributeHandle>();
		// Built-in attributes of the item's project area come first, then the custom attributes
		// set on this item. All of them are resolved in one permission-aware call.
		attributeHandles.addAll(fWorkItemServer.findBuiltInAttributes(workItem.getProjectArea(), null));
		attributeHandles.addAll(workItem.getCustomAttributes());
		
		IAuditableCommon auditableCommon= fWorkItemServer.getAuditableCommon();
		List<IAttribute> attributes= auditableCommon.resolveAuditablesPermissionAware(attributeHandles, IAttribute.FULL_PROFILE, null);
		
		List<IAttributeResource> attributeResources= new ArrayList<IAttributeResource>();
		for (IAttribute attribute: attributes) {
			// Internal attributes and the two approval types are dropped here, so they never
			// appear in the listing. They can still be reached by identifier through
			// getAttributeResource.
			if (!attribute.isInternal() && !"approvalDescriptors".equals(attribute.getAttributeType()) && !"approvals".equals(attribute.getAttributeType())) {
				IAttributeResource attributeResource= (IAttributeResource)ResourceHandlerRegistry.getInstance().getResource(attribute);
				attributeResources.add(attributeResource);
			}
		}
		
		// add the registered work item attribute descriptors to the list
		Collection<AttributeDescriptor> descriptors= AttributeRegistry.getInstance().getAttributes("workItem"); 
		for (AttributeDescriptor attributeDescriptor: descriptors) {
			IAttributeResource attributeResource= (IAttributeResource)ResourceHandlerRegistry.getInstance().getResource(attributeDescriptor);
			attributeResources.add(attributeResource);
		}
		
		return attributeResources;
	}
	
	/*
	 * Overriden to allow resolution of custom attribute identifiers.
	 */
	@Override
	public IAttributeResource getAttributeResource(String identifier) throws TeamRepositoryException, BadRequestException {
		IWorkItem workItem= findItem();
		// Looking the identifier up in the project area lets custom attribute ids resolve. A null
		// result means no such attribute, and the superclass then tries its own lookup.
		IAttribute attribute= fWorkItemServer.findAttribute(workItem.getProjectArea(), identifier, null);
		if (attribute != null) {
			return (IAttributeResource)ResourceHandlerRegistry.getInstance().getResource(attribute);
		}
		
		return super.getAttributeResource(identifier);
	}
	
	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		IWorkItem workItem= findItem();
		
		IAttribute attribute= null;
		if (attributeResource instanceof WorkItemAttributeResource) {
			attribute= ((WorkItemAttributeResource) attributeResource).findItem();
		}
		// The attribute is null when the resource is not a WorkItemAttributeResource or resolves
		// to nothing. Only the pseudo-attributes "links", "attachments" and "teamArea" are
		// recognised then; any other identifier ends at the final return null.
		if (attribute == null) {
			String identifier= attributeResource.getIdentifier();
			if ("links".equals(identifier)) {
				return new WorkItemLinkCollectionResource(getContext().createChildContext(identifier), workItem, getKnownReferences(), fWorkItemServer);
			}
			if ("attachments".equals(identifier)) {
				return new AttachmentCollectionResource(getContext().createChildContext(identifier), workItem, fWorkItemServer);
			}
			if ("teamArea".equals(identifier)) {
				IProcessAreaHandle processArea= fWorkItemServer.findProcessArea(workItem, null);
				// When the item's process area is not a team area (for example the project area
				// itself), no teamArea child exists.
				if (processArea instanceof ITeamAreaHandle) {
					return ResourceHandlerRegistry.getInstance().getResource(processArea);
				}
				
				return null;
			}
		} else if (workItem.hasAttribute(attribute)) {
			Object value= workItem.getValue(attribute);
			if (value == null) {
				return null;
			}
			
			if ("comments".equals(attribute.getAttributeType())) {
				return new CommentCollectionResource(getContext().createChildContext(attribute.getIdentifier()), attribute, workItem, fWorkItemServer);
			}
			
			if ("subscriptions".equals(attribute.getAttributeType())) {
				@SuppressWarnings("unchecked")
				List<IContributorHandle> contributors= (List<IContributorHandle>)value;
				return new ContributorCollectionResource(getContext().createChildContext(attribute.getIdentifier()), contributors);
			}

			// An enumeration value is an Identifier. Its string id picks the matching literal out
			// of the enumeration collection.
			if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
				ICollectionResource resource= EnumerationResource.createResource(getContext().getRepositoryURL(), attribute, fWorkItemServer);
				return resource.getChildResource(((Identifier<?>)value).getStringIdentifier());
			}
			
			if ("type".equals(attribute.getAttributeType())) {
				return WorkItemTypeResource.createResource(getContext().getRepositoryURL(), workItem.getProjectArea(), value.toString(), fWorkItemServer);
			}
			
			// State and resolution are matched by attribute identifier, not by type. Both are
			// looked up in workflow collections built from the cached workflow info.
			if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
				ICollectionResource resource= WorkflowCollectionResource.createStateCollectionResource(getContext().getRepositoryURL(), workItem.getProjectArea(), getWorkflowInfo(), fWorkItemServer);
				return resource.getChildResource(value.toString());
			}
			
			if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
				ICollectionResource resource= WorkflowCollectionResource.createResolutionCollectionResource(getContext().getRepositoryURL(), workItem.getProjectArea(), getWorkflowInfo(), fWorkItemServer);
				return resource.getChildResource(value.toString());
			}
			
			// Any attribute not special-cased above is turned into a resource from its identifier,
			// type and raw value.
			return getResource(attribute.getIdentifier(), attribute.getAttributeType(), value);
		}
		
		return null;
	}
	
	@Override
	public IResource updateResource(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		// All edits go to a working copy. Nothing is persisted unless store is true, so a
		// store=false call leaves the repository item unchanged.
		IWorkItem workingCopy= (IWorkItem)findItem().getWorkingCopy();
		// Handle links first
		Mapping mapping= getMapping();
		WorkItemLinkCollectionResource linkCollection= null;
		String externalLinkId= mapping.getExternalAttributeId("workItem", "links");
		if (parameters.hasParameter(externalLinkId)) {
			List<RequestParameters> linkParameters= new ArrayList<RequestParameters>();
			// Each occurrence of the links parameter contributes its child parameters as one
			// entry, and the entries are applied together in a single call.
			for (IRequestParameter parameter : parameters.getParameters(externalLinkId)) {
				linkParameters.add(parameter.getChildParameters());
			}
			// The link collection wraps the same working copy as the scalar edits below. It is
			// kept so its references can be handed to the save.
			linkCollection= new WorkItemLinkCollectionResource(getContext().createChildContext("links"), workingCopy, getKnownReferences(), fWorkItemServer);
			linkCollection.updateResource(linkParameters);
		}
		// Handle scalar updates
		for (String parameterName : parameters.getParameterNames()) {
			String internalAttributeId= mapping.getInternalAttributeId("workItem", parameterName);
			IAttribute attribute= fWorkItemServer.findAttribute(workingCopy.getProjectArea(), internalAttributeId, null);
			if (attribute != null && !attribute.isReadOnly()) {
				String attributeType= attribute.getAttributeType();
				IRequestParameter parameter= parameters.getParameter(parameterName);
				AttributeCommand command= AttributeCommand.create(attribute, fWorkItemServer, fLocale, false, true);
				
				// Map external value to internal value
				String internalValue= mapping.getInternalValue("workItem", attribute.getIdentifier(), attributeType, parameter.getValue());
				// For enumeration, item and type attributes, and for the resolution attribute, the
				// mapped value is reduced with ResourceUtils.getIdFromPath before the command sees
				// it.
				if (AttributeTypes.isEnumerationAttributeType(attributeType) ||
						AttributeTypes.isItemAttributeType(attributeType) ||
						"type".equals(attributeType) ||
						IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
					internalValue= ResourceUtils.getIdFromPath(internalValue);
				}
				// A conversion failure becomes a BadRequestException naming the parameter and the
				// value. The exception leaves this method before any save.
				try {
					command.modify(workingCopy, internalValue);
				} catch (IllegalArgumentException e) {
					throw new BadRequestException(ResourceUtils.getBadRequestMessage(parameterName, internalValue), e);
				}
			}
		}
		
		if (store) {
			String actionId= null;
			if (parameters.hasParameter(URL_PARAM_ACTION)) {
				IRequestParameter parameter= parameters.getParameter(URL_PARAM_ACTION);
				String actionString= ResourceUtils.getIdFromPath(parameter.getValue());
				// An action not offered from the working copy's current state yields null, and
				// that null is passed to the save like an absent _action.
				actionId= validateAction(workingCopy.getState2(), actionString);
			}
			// References exist only when link parameters were sent; otherwise null is passed to
			// the save.
			IWorkItemReferences references= (linkCollection != null ? linkCollection.getWorkItemReferences() : null);
			return saveWorkItemResource(workingCopy, references, actionId);
		} else {
			// With store false, the caller gets a resource for the unsaved working copy, including
			// all edits applied above.
			return createWorkItemResource(workingCopy);
		}
		
	}

	/**
	 * Saves the copy, links and action in one server call, then wraps the working copy in a fresh
	 * resource. Subclasses may override how saving happens.
	 */
	protected IResource saveWorkItemResource(IWorkItem workingCopy, IWorkItemReferences references, String actionId) throws TeamRepositoryException {
		fWorkItemServer.saveWorkItem2(workingCopy, references, actionId);
		return createWorkItemResource(workingCopy);
	}
	
	/**
	 * Returns null here. Subclasses can return references that are then given to every link
	 * collection this resource creates.
	 */
	protected IWorkItemReferences getKnownReferences() {
		return null;
	}
	
	private IResource createWorkItemResource(IWorkItem workitem) {
		return ResourceHandlerRegistry.getInstance().getResource(workitem);
	}
	
	/**
	 * The first call resolves the item and queries the server. Later calls return the cached
	 * value, even if the item's state has since changed.
	 */
	private IWorkflowInfo getWorkflowInfo() throws TeamRepositoryException, BadRequestException {
		if (fWorkflowInfo == null) {
			IWorkItem workItem= findItem();
			fWorkflowInfo= fWorkItemServer.findWorkflowInfo(workItem, null);
		}
		return fWorkflowInfo;
	}
	
	/**
	 * Compares the requested string exactly against the string id of each action available in the
	 * given state. A null request never matches, because equals(null) is false.
	 */
	private String validateAction(Identifier<IState> state, String actionIdString) throws TeamRepositoryException, BadRequestException {
		Identifier<IWorkflowAction>[] actions= getWorkflowInfo().getActionIds(state);
		for (Identifier<IWorkflowAction> action: actions) {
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
		// Built from getItemHandle, so a location is produced for both numeric paths and handle
		// paths.
		return Location.itemLocation(getItemHandle(), getContext().getRepositoryURL());
	}

	protected IWorkItemServer getWorkItemServer() {
		return fWorkItemServer;
	}
	
	protected Locale getLocale() {
		return fLocale;
	}
}
