package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An OSLC resource that represents a work item type.
 * 
 */
public class WorkItemTypeResource extends CompositeResource {

	/**
	 * Uniquely identifier for the work item type handler.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.type"; //$NON-NLS-1$

	/**
	 * Variable identifier for the identifier of the project area that is
	 * contains the derived work item types.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

	/**
	 * Variable identifier for the identifier of the work item type.
	 */
	private static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$

	/**
	 * The work item common interface.
	 */
	private final IWorkItemCommon fWorkItemCommon;

	/**
	 * The derived type this resource is representing.
	 */
	private IWorkItemType fWorkItemType;

	/**
	 * The project area containing the work item types.
	 */
	private IProjectArea fProjectArea;

	/**
	 * Creates a new work item type resource for which the type will be derived
	 * lazily from the context.
	 * 
	 * @param context
	 *            The context information for the specific resource instance.
	 * @param workItemCommon
	 *            The work item common interface.
	 */
	public WorkItemTypeResource(ResourceContext context, IWorkItemCommon workItemCommon) {
		// No type is given, so findWorkItemType resolves it later from the path variables.
		this(context, null, workItemCommon);
	}

	/**
	 * Creates a new work item type resource to represent the specified work
	 * item type.
	 * 
	 * @param context
	 *            The context information for the specific resource instance.
	 * @param type
	 *            The work item type the new resource represents.
	 * @param workItemCommon
	 *            The work item common interface.
	 */
	public WorkItemTypeResource(ResourceContext context, IWorkItemType type, IWorkItemCommon workItemCommon) {
		super(context, "type"); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
		// A type passed in here is trusted as is; findWorkItemType then never queries the server.
		fWorkItemType = type;
	}
	
	/**
	 * Creates a a new work item type resource for the type with the specified
	 * identifier in the specified project area.
	 * 
	 * @param projectArea
	 *            The project area handle.
	 * @param workItemTypeId
	 *            The work item type identifier.
	 * @param workItemCommon
	 *            The work item common.
	 * 
	 * @return A new work item type resource.
	 */
	public static WorkItemTypeResource createResource(IProjectAreaHandle projectArea, String workItemTypeId, IWorkItemCommon workItemCommon) {
		ResourceContext context = createContext(projectArea, workItemTypeId);
		return new WorkItemTypeResource(context, workItemCommon);
	}

	/**
	 * Creates a new work item type resource for the specified work item type
	 * and project area.
	 * 
	 * @param workItemType
	 *            The work item type the new resource represents.
	 * @param workItemCommon
	 *            The work item common interface.
	 */
	public static WorkItemTypeResource createResource(IWorkItemType workItemType, IWorkItemCommon workItemCommon) {
		// The path is built from the type's own project area and identifier, so it matches a
		// resource later rebuilt from that path.
		ResourceContext context = createContext(workItemType.getProjectArea(), workItemType.getIdentifier());
		return new WorkItemTypeResource(context, workItemType, workItemCommon);
	}
	
	/**
	 * Returns a work item type resource for the default work item type for the specified project area.
	 * The default type is the one that has an OSLC binding to the "defect" resource type,
	 * otherwise the first type found in the project area.
	 * @param projectArea The project area handle.
	 * @return Returns a work item type resource for the default type or null.
	 */
	public static WorkItemTypeResource getDefaultWorkItemTypeResource(IProjectAreaHandle projectArea, IWorkItemServer workItemServer) throws TeamRepositoryException{
		// A type bound to the OSLC "defect" resource type is preferred as the default; its
		// existence is not checked here and is only confirmed when findWorkItemType runs.
		String defaultWorkItemType = workItemServer.getWorkItemConfiguration().getOSLCTypeBinding(projectArea, "defect", null); //$NON-NLS-1$
		if (defaultWorkItemType != null) {
			return createResource(projectArea, defaultWorkItemType, workItemServer);
		}
		List<IWorkItemType> types = workItemServer.findWorkItemTypes(projectArea, null);
		if ((types != null) && (types.size() > 0)) {
			// With no binding, the first type returned is taken, so the default depends on the
			// order findWorkItemTypes returns.
			return createResource(projectArea, types.get(0).getIdentifier(), workItemServer);
		}
		// Null when the project area has neither a binding nor any type.
		return null;
	}

	/**
	 * Creates a new resource context to represent the specified project area and
	 * work item type.
	 * 
	 * @param projectArea
	 *            The handle of the containing project area.
	 * @param workItemTypeId
	 *            The derived work item identifier.
	 * 
	 * @return The new resource context to represent the resource.
	 */
	private static ResourceContext createContext(IProjectAreaHandle projectArea, String workItemTypeId) {
		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
		// Both variables must be bound; getProjectAreaHandle and findWorkItemType read them back
		// by these names.
		bindings.put(VAR_TYPE_ID, workItemTypeId);

		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);
		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}

	/**
	 * Decides the work item type this resource is representing.
	 * 
	 * @return The derived work item type.
	 * 
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public IWorkItemType findWorkItemType() 
				throws TeamRepositoryException, BadRequestException {
		// Lookup happens once; later calls reuse the cached type.
		if (fWorkItemType == null) {
			IProjectAreaHandle projectArea = getProjectAreaHandle();
			String typeId = getContext().getPathVariable(VAR_TYPE_ID);
			fWorkItemType = fWorkItemCommon.findWorkItemType(projectArea, typeId, null);
			// An unknown type identifier in the path is reported as a missing item rather than
			// returned as null.
			if (fWorkItemType == null) {
				throw new ItemNotFoundException(
								ResourceUtils.getNotFoundMessage(typeId));
			}
		}
		return fWorkItemType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) 
				throws TeamRepositoryException, BadRequestException {
		// Attributes are matched by their public identifier; any name not listed yields null.
		String identifier = attribute.getDescriptor().getPublicIdentifier();
		if ("identifier".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getIdentifier());
		} else if ("title".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getDisplayName());
		} else if ("iconUrl".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getIconURL());
		} else if ("dimmedIconUrl".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getDimmedIconURL());
		} else if ("category".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getCategory());
		} else if ("projectArea".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getProjectArea());
		} else if ("aliases".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getAliases());
		} else if ("customAttributes".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getCustomAttributes());
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findWorkItemType().getDisplayName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Timestamp getLastModified() 
				throws TeamRepositoryException, BadRequestException {
		// Types have no modification time of their own, so the project area's is used, as for the
		// type collection.
		return new Timestamp(getProjectArea().modified().getTime());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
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
		// Cached so that the last-modified stamp and ETag come from one resolved state.
		if (fProjectArea == null) {
			fProjectArea = (IProjectArea)fWorkItemCommon.getAuditableCommon().resolveAuditable(
							getProjectAreaHandle(),
							ItemProfile.PROJECT_AREA_DEFAULT, null);
		}
		return fProjectArea;
	}
}
