/*
 * Exposes one work item type as a composite resource whose path carries a project area id and a
 * type id. The static factories bind those two values into the path template registered for this
 * handler. They can pass in a type that is already known, or only the identifiers. The type and
 * the project area are resolved on first use and cached in fields, so child lookups, the title,
 * the last-modified time and the ETag reuse the same objects. The last-modified time and the ETag
 * come from the project area rather than the type, so they change whenever the project area's
 * state changes.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class WorkItemTypeResource extends CompositeResource {
	/**
	 * Key under which ResourceHandlerRegistry supplies the variable path template that
	 * createContext binds.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.type"; //$NON-NLS-1$

	private final IWorkItemCommon fWorkItemCommon;

	/**
	 * Null until findWorkItemType resolves it, unless a constructor received it; once set it is
	 * never fetched again.
	 */
	private IWorkItemType fWorkItemType;
	/**
	 * Null until getProjectArea first resolves it; reused afterwards.
	 */
	private IProjectArea fProjectArea;

	/**
	 * createContext binds these names and the lookups read them back through
	 * getContext().getPathVariable, so both sides must use the same names.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
	private static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$

	public WorkItemTypeResource(ResourceContext context, IWorkItemCommon workItemCommon) {
		// Leaves the type null so findWorkItemType looks it up from the path on first use.
		this(context, null, workItemCommon);
	}

	public WorkItemTypeResource(ResourceContext context, IWorkItemType type, IWorkItemCommon workItemCommon) {
		super(context, "type"); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
		fWorkItemType = type;
	}

	/**
	 * Creates a WorkItemTypeResource for the given details, without resolving any objects.
	 * This should only be used where the type is not known, otherwise #createResource(String, IWorkItemType, IWorkItemCommon) should be used.
	 * 
	 * @param repositoryURL
	 * @param projectArea
	 * @param typeIdentifier
	 * @param workItemCommon
	 * @return the created resource
	 */
	public static WorkItemTypeResource createResource(String repositoryURL, IProjectAreaHandle projectArea, String typeIdentifier, IWorkItemCommon workItemCommon) {
		// Only builds the context; no type or project area is resolved here.
		ResourceContext context = createContext(repositoryURL, projectArea, typeIdentifier);
		return new WorkItemTypeResource(context, workItemCommon);
	}

	/**
	 * Creates a WorkItemTypeResource for the given type.
	 * 
	 * @param repositoryURL
	 * @param type
	 * @param workItemCommon
	 * @return the created resource
	 */
	public static WorkItemTypeResource createResource(String repositoryURL, IWorkItemType type, IWorkItemCommon workItemCommon) {
		// Project area and identifier are taken from the type itself, so the bound path matches
		// the object that is cached without a lookup.
		ResourceContext context = createContext(repositoryURL, type.getProjectArea(), type.getIdentifier());
		return new WorkItemTypeResource(context, type, workItemCommon);
	}

	private static ResourceContext createContext(String repositoryURL, IProjectAreaHandle projectArea, String typeIdentifier) {
		Map<String, String> bindings = new HashMap<String, String>();
		// The project area is bound by its UUID string, which getProjectAreaHandle later turns
		// back into a handle.
		bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
		bindings.put(VAR_TYPE_ID, typeIdentifier);
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);
		// The context keeps the repository URL, the bound concrete path and the unbound template.
		return new ResourceContext(repositoryURL, actualPath, variablePath.getVariablePath());
	}

	public IWorkItemType findWorkItemType() throws TeamRepositoryException, BadRequestException {
		if (fWorkItemType == null) {
			IProjectAreaHandle projectArea = getProjectAreaHandle();
			String typeId = getContext().getPathVariable(VAR_TYPE_ID);
			fWorkItemType = fWorkItemCommon.findWorkItemType(projectArea, typeId, null);
			// A missing type becomes ItemNotFoundException instead of a null result, so callers
			// can dereference the return value directly.
			if (fWorkItemType == null)
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(typeId));
		}
		return fWorkItemType;
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {
		// Each known attribute id maps to one getter of the resolved type, and any other id falls
		// through to the superclass. Only the first findWorkItemType call does a lookup.
		String identifier = attribute.getIdentifier();
		if ("identifier".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getIdentifier());
		if ("name".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getDisplayName());
		if ("iconUrl".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getIconURL());
		if ("dimmedIconUrl".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getDimmedIconURL());
		if ("category".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getCategory());
		if ("projectArea".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getProjectArea());
		if ("aliases".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getAliases());
		if ("customAttributes".equals(identifier)) //$NON-NLS-1$
			return getResource(attribute, findWorkItemType().getCustomAttributes());

		return super.getChildResource(attribute, parameters);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findWorkItemType().getDisplayName();
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return new Timestamp(getProjectArea().modified().getTime());
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The project area's state id UUID serves as the ETag, so a new project area state yields
		// a new ETag.
		return getProjectArea().getStateId().getUuidValue();
	}

	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		// Turns the projectAreaId path variable back into a handle; a BadRequestException from
		// ResourceUtils propagates to callers.
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
	}

	private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
		// Resolved once with the default project area profile, then shared by getLastModified and
		// getETag.
		if (fProjectArea == null)
			fProjectArea = (IProjectArea) fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(),
					ItemProfile.PROJECT_AREA_DEFAULT, null);
		return fProjectArea;
	}
}
