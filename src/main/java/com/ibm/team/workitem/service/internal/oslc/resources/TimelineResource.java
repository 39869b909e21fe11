/*
 * Represents a development line item as a timeline resource, loaded through the ItemResource base
 * with the repository item service, whose title is the line's label.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class TimelineResource extends ItemResource<IDevelopmentLine>
{

	public TimelineResource(ResourceContext context, IRepositoryItemService itemService)
	{
		super(context, IDevelopmentLine.ITEM_TYPE, "timeline", itemService);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException
	{
		// The title is the label of the development line loaded by findItem.
		return findItem().getLabel();
	}
}
