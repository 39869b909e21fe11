package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Collection of project area items: configures the generic ItemCollectionResource with the project
 * area item type, the "projectArea" name, a localized title, and the auditable and query services
 * it passes on.
 */
public class ProjectAreaCollectionResource extends ItemCollectionResource {

	public ProjectAreaCollectionResource(ResourceContext context, IAuditableCommon common, IQueryCommon queryCommon) {
		super(context, IProjectArea.ITEM_TYPE, "projectArea", //$NON-NLS-1$
				Messages.getClientString("ProjectAreaCollectionResource.TITLE_PROJECT_AREAS"), common, queryCommon); //$NON-NLS-1$
	}

}
