/*
 * Lists the work item types of the project area named by the projectAreaId path variable, turning
 * each type into a resource through the registry. The last-modified time and ETag both come from
 * that project area. The area is resolved once per resource object and then cached, so HTTP
 * caching of the list follows changes to the area rather than to the individual types. Looking up
 * a single child by identifier is not supported and returns null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class WorkItemTypeCollectionResource extends Resource implements ICollectionResource {

	private static final String VAR_PROJECT_AREA_ID= "projectAreaId";
	
	private final IWorkItemCommon fWorkItemCommon;
	/**
	 * Filled lazily by getProjectArea and reused for both getLastModified and getETag.
	 */
	private IProjectArea fProjectArea;
	
	public WorkItemTypeCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon) {
		super(context, "type");
		fWorkItemCommon= workItemCommon;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The handle is rebuilt from the path variable on each call. The list is therefore fetched
		// fresh every time, unlike the cached area.
		IProjectAreaHandle projectArea= (IProjectAreaHandle)ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
		List<IWorkItemType> types= fWorkItemCommon.findWorkItemTypes(projectArea, null);
		List<IResource> resources= new ArrayList<IResource>(types.size());
		
		ResourceHandlerRegistry registry= ResourceHandlerRegistry.getInstance();
		for (IWorkItemType workItemType: types) {
			// Registry results are added in the order findWorkItemTypes returns the types.
			resources.add(registry.getResource(workItemType));
		}
		return resources;
	}

	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
		// Returns null for every identifier, so individual types cannot be reached through this
		// collection.
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemTypeCollectionResource.TITLE_WORK_ITEM_TYPES");
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		// The area's modified time is copied into a new Timestamp rather than being returned
		// directly.
		return new Timestamp(getProjectArea().modified().getTime());
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// The state id's UUID string serves as the ETag, so it differs between stored states of
		// the project area.
		return getProjectArea().getStateId().getUuidValue();
	}



	//--- private methods ----------------------------------------------------

	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		return (IProjectAreaHandle)ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
	}

	private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
		// Resolves with the default project area profile on first use only; later calls return the
		// same object.
		if (fProjectArea == null) {
			fProjectArea= (IProjectArea)fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
		}
		return fProjectArea;
	}
}
