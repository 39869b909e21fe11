/*
 * Builds and saves a new attachment through chained calls. The constructor creates a working copy
 * of a fresh attachment item, and each setter writes one value into it and returns the builder.
 * save assigns a newly generated item id and the default permission context, then hands the
 * working copy and team area to WorkItemCommon for saving.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.model.IAttachment;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class AttachmentBuilder {

	private final WorkItemCommon fWorkItemCommon;
	private final Attachment workingCopy;

	public AttachmentBuilder(WorkItemCommon workItemCommon) {
		Assert.isNotNull(workItemCommon);
		fWorkItemCommon = workItemCommon;
		// The new item is turned into a working copy and flagged as one before any setter writes
		// to it.
		workingCopy = (Attachment) ((Attachment) IAttachment.ITEM_TYPE.createItem()).getWorkingCopy();
		workingCopy.setWorkingCopy(true);
	}

	public AttachmentBuilder content(IContent content) {
		workingCopy.setContent(content);
		return this;
	}

	public AttachmentBuilder name(String name) {
		workingCopy.setName(name);
		return this;
	}

	public AttachmentBuilder description(String description) {
		workingCopy.setDescription(description);
		return this;
	}

	public AttachmentBuilder projectArea(IProjectAreaHandle projectArea) {
		workingCopy.setProjectArea(projectArea);
		return this;
	}

	/**
	 * Save attachment, linking it to a team area.
	 * 
	 * @param teamArea team area to associate the attachment with
	 * @param monitor a progress monitor
	 * @return the saved attachment
	 */
	public IAttachment save(ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException {
        // A fresh UUID is generated on every save call, so each call saves under a new id.
        workingCopy.setItemId(UUID.generate());
        PermissionContext.setDefault(workingCopy);
		return fWorkItemCommon.saveAttachment(workingCopy, teamArea, monitor);
	}
	
}
