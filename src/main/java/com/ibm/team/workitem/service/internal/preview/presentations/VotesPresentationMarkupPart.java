/*
 * Supplies the vote section of a work item preview: a heading, then the item's vote score as a
 * spaced label. The score is read through the voting score attribute looked up in the item's own
 * project area.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class VotesPresentationMarkupPart extends PresentationMarkupPart {
	public VotesPresentationMarkupPart() {
		super();
	}

	@Override
	public void fillPartName(MarkupBuilder builder,
			IProgressMonitor monitor) {
		// A label configured on the part takes precedence; only when none is set is the localized
		// default vote caption written.
		String voteLabel = getLabel();
		if(voteLabel == null) {
			voteLabel = Messages.getClientString("VotesPresentationMarkupPart.VOTES");
		}
		builder.plain(voteLabel);
	}

	@Override
	public void fillPartContent(MarkupBuilder builder,
			IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItem wi = getItem();
		// The attribute is resolved per project area, so the same id may map to different
		// attribute definitions in different projects.
		IAttribute votes = getWorkItemCommon().findAttribute(wi.getProjectArea(), "com.ibm.team.workitem.attribute.voting.score", new NullProgressMonitor()); //$NON-NLS-1$
		//Skip if the work item has no votes attribute:
		if(!wi.hasAttribute(votes)) {
			// Items without the attribute produce no content at all, leaving the part empty rather
			// than showing a zero.
			return;
		}
		Object voteCount = wi.getValue(votes);
		// String.valueOf is used so that a null value prints as "null" instead of throwing.
		builder.spacedLabel(String.valueOf(voteCount));
	}

}
