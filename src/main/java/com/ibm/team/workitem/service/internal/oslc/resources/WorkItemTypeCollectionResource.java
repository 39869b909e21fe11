package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection resource for work item types. The source of the members for the
 * collection is always a project area identified by a project area handle.
 * 
 */
public class WorkItemTypeCollectionResource extends Resource implements ICollectionResource {

	/**
	 * Uniquely identifier for the work item type collection handler.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.type.collection"; //$NON-NLS-1$

	/**
	 * Variable identifier for the identifier of the project area that is
	 * contains the derived work item types.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

	/**
	 * The work item common interface.
	 */
	private final IWorkItemCommon fWorkItemCommon;

	/**
	 * The project area containing the work item types.
	 */
	private IProjectArea fProjectArea;

	/**
	 * Creates a new work item type collection resource.
	 * 
	 * @param context
	 *            The context information for the specific resource instance.
	 * @param workItemCommon
	 *            The work item common interface.
	 */
	public WorkItemTypeCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon) {
		// The second argument is the resource kind under which the registry resolves member
		// resources; getChildResources also asks the registry for "type", so the two must stay the
		// same.
		super(context, "type"); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
	}

	/**
	 * Creates a a new work item type collection resource for the specified
	 * project area.
	 * 
	 * @param projectArea
	 *            The project area handle.
	 * @param workItemCommon
	 *            The work item common interface.
	 * 
	 * @return A new work item type collection resource.
	 */
	public static WorkItemTypeCollectionResource createWorkItemTypeCollectionResource(
					IProjectAreaHandle projectArea,	IWorkItemCommon workItemCommon) {
		Map<String, String> bindings = new HashMap<String, String>();
		// The project area is identified in the path by its item UUID, which getChildResources and
		// getProjectAreaHandle read back through the same variable name.
		bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());

		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		// Binding fills the handler's path template with the project area UUID, giving the
		// concrete path of this collection, while the template itself is kept in the context.
		IPath actualPath = variablePath.bind(bindings);
		ResourceContext resourceContext = new ResourceContext(actualPath, variablePath.getVariablePath());

		return new WorkItemTypeCollectionResource(resourceContext, workItemCommon);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) 
				throws TeamRepositoryException, BadRequestException {
		// The handle is rebuilt from the path variable rather than taken from a field, so a
		// resource created by the handler from a bare context works the same as one made by the
		// factory.
		IProjectAreaHandle projectArea = (IProjectAreaHandle)ResourceUtils.getHandle(
						IProjectArea.ITEM_TYPE,
						getContext().getPathVariable(VAR_PROJECT_AREA_ID));

		// Each call queries the current types; the list is not cached, unlike the project area
		// used for the modification stamp and ETag.
		List<IWorkItemType> types = fWorkItemCommon.findWorkItemTypes(projectArea, null);

		List<IResource> resources = new ArrayList<IResource>(types.size());
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		for (IWorkItemType workItemType : types) {
			// Each member is resolved through the registry under "type", so the type resource
			// handler decides how a single type is represented.
			resources.add(registry.getResource("type", workItemType)); //$NON-NLS-1$
		}

		return new CollectionResult(resources);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResource getChildResource(String identifier) 
				throws TeamRepositoryException, BadRequestException {
		// Members are reached only through getChildResources; lookup by identifier always yields
		// null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemTypeCollectionResource.TITLE_WORK_ITEM_TYPES"); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp getLastModified() 
				throws TeamRepositoryException, BadRequestException {
		// The collection carries no timestamp of its own, so the project area's modification time
		// stands in for it; a change to the types is assumed to alter the project area.
		return new Timestamp(getProjectArea().modified().getTime());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		// The ETag follows the project area state UUID, so it changes whenever the project area is
		// saved.
		return getProjectArea().getStateId().getUuidValue();
	}
	
	/**
	 * Decides the handle for the project area which this resource is associated
	 * with.
	 * 
	 * @return The project area handle.
	 * 
	 * @throws BadRequestException
	 *             Invalid project area identifier in the request.
	 */
	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		return (IProjectAreaHandle)ResourceUtils.getHandle(
						IProjectArea.ITEM_TYPE,
						getContext().getPathVariable(VAR_PROJECT_AREA_ID));
	}

	/**
	 * Resolves and caches the project area this resource is associated with.
	 * 
	 * @return The state of this project area.
	 * 
	 * @throws TeamRepositoryException
	 *             Problems occur to retrieve the project area state.
	 * @throws BadRequestException
	 *             Invalid project area URL or identifier.
	 */
	private IProjectArea getProjectArea() 
				throws TeamRepositoryException, BadRequestException {
		// Resolved at most once per instance; the last-modified stamp and ETag of one request then
		// come from the same project area state.
		if (fProjectArea == null) {
			fProjectArea = (IProjectArea)fWorkItemCommon.getAuditableCommon().resolveAuditable(
							getProjectAreaHandle(),
							ItemProfile.PROJECT_AREA_DEFAULT, null);
		}
		return fProjectArea;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Location getLocation() 
				throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResource createResource(List<RequestParameters> parameters, boolean store) 
				throws TeamRepositoryException, BadRequestException {
		// The collection is read only; creation and update always throw.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICollectionResource update(List<RequestParameters> parameters, boolean store) 
				throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}
}
