// Stand-in for the host platform's WorkItemBuilder: a test-data builder of one work item; its values
// are set by key, save() creates the work item (createWorkItem) and tells the post-save hooks.
package com.ibm.team.workitem.common.internal.setup.builders;

import java.util.Collections;
import java.util.List;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.builders.AbstractArtifactBuilder;
import com.ibm.team.rtc.common.internal.setup.builders.BuildContext;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

public abstract class WorkItemBuilder extends AbstractArtifactBuilder<IWorkItem> {

	public static final String PROJECT_AREA = "projectArea"; //$NON-NLS-1$
	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String IN_PROGRESS = "inProgress"; //$NON-NLS-1$
	public static final String RESOLVED = "resolved"; //$NON-NLS-1$
	public static final String WORKFLOW_ACTION = "workflowAction"; //$NON-NLS-1$
	public static final String SAVE_PARAMS = "saveParams"; //$NON-NLS-1$
	/** The work item that the builder updates instead of creating one. */
	public static final String ARTIFACT = "artifact"; //$NON-NLS-1$

	public WorkItemBuilder(IArtifactBuilderContext context) {
		super(context);
	}

	/** Creates (or updates) and saves the work item, then tells the post-save hooks. */
	public IWorkItem save(BuildContext context) throws TeamRepositoryException {
		IWorkItem workItem = createWorkItem(context);
		saved(workItem);
		return workItem;
	}

	protected abstract IWorkItem createWorkItem(BuildContext saveContext) throws TeamRepositoryException;

	protected boolean artifactExists() {
		return isBuilderValueSet(ARTIFACT);
	}

	protected Object artifact(IItemType itemType) {
		return getBuilderValue(ARTIFACT);
	}

	protected IWorkItem setWorkItemFields(IWorkItem workItem, BuildContext context) {
		return workItem;
	}

	protected List<Object> buildLinks(BuildContext context) {
		return Collections.emptyList();
	}

	protected List<Object> buildAttachments(BuildContext context) {
		return Collections.emptyList();
	}

	protected void addLinks(IWorkItemReferences references, List<Object> links) {
	}

	protected void addAttachments(IWorkItemReferences references, List<Object> attachments) {
	}

	protected IWorkItem fetchWorkItem(IWorkItem workItem) throws TeamRepositoryException {
		return workItem;
	}
}
