package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * The {@link ProjectAreaCollectionResource} is the {@link IResource}
 * counterpart for the set of {@link IProjectAreaHandle} {@link IItemHandle}s in
 * the Jazz repository.
 * 
 * @see IProjectAreaHandle
 */
public class ProjectAreaCollectionResource extends ItemCollectionResource {

	/**
	 * The title is resolved through the client message bundle when the resource is constructed.
	 * The type name "projectArea" matches the one used by ProjectAreaResource.
	 */
	public ProjectAreaCollectionResource(ResourceContext context, IAuditableServer auditableServer,
			IQueryServer queryServer, IContributorService contributorService) {
		super(context,IProjectArea.ITEM_TYPE, "projectArea", //$NON-NLS-1$
				Messages.getClientString("ProjectAreaCollectionResource.TITLE_PROJECT_AREAS"),
				auditableServer, queryServer, contributorService); //$NON-NLS-1$
	}
}
