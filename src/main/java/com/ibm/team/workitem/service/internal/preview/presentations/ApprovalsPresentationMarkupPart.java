/*
 * Renders a work item's approvals as table rows. For each approval descriptor, one row shows its
 * type icon and name beside its cumulative state. Below it, one row per approver shows the
 * approver's name, linked when a URI exists, and that approver's own state. The item, label,
 * auditable service and head-definition map come from the PresentationMarkupPart base class. A
 * fixed stylesheet is put into the shared head definitions under a class-specific key.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApprovalsPresentationMarkupPart extends PresentationMarkupPart {

	static final String ID = "com.ibm.team.workitem.kind.internal.approvals"; //$NON-NLS-1$

	/**
	 * Every render stores its stylesheet under this same key, so the head definitions hold one
	 * copy no matter how many times the part is filled.
	 */
	private static final String CSS_KEY = "com.ibm.team.workitem.service.internal.preview.presentations.ApprovalsPresentationHoverPart"; //$NON-NLS-1$		

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) {
		// A label configured on the presentation takes precedence; the localized message is used
		// only when none is configured.
		String label = getLabel();
		if (label == null) {
			label = Messages.getClientString("ApprovalsPresentationMarkupPart_APPROVALS"); //$NON-NLS-1$
		}
		builder.plain(label);
	}

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		// Display names are localized with the first locale from ClientMessages.getLocales.
		// nextElement throws NoSuchElementException if that enumeration is empty.
		LocalizationContext lc = LocalizationContext.createCustomContext((Locale) ClientMessages.getLocales().nextElement());
		IApprovals approvals = getItem().getApprovals();
		List<IApprovalDescriptor> descriptors = approvals.getDescriptors();
		// With no descriptors no rows are written, but the stylesheet at the end is still
		// registered.
		if (descriptors.size() > 0) {
			for (IApprovalDescriptor desc : descriptors) {
				builder.xml("<tr>"); //$NON-NLS-1$
				builder.xml("<td>"); //$NON-NLS-1$
				builder.xml("<table><tr>"); //$NON-NLS-1$
				URL iconURL = WorkItemApprovals.getType(desc.getTypeIdentifier()).getIconURL(); 
				// Each icon cell carries the image URL as src and the type's display name as alt
				// text, both passed through plain while the tags go through xml.
				builder.xml("<td class='approvalImage'><img src='"); //$NON-NLS-1$
				builder.plain(getImageURL(iconURL));
				builder.xml("' border='0' alt='"); //$NON-NLS-1$
				builder.plain(WorkItemApprovals.getType(desc.getTypeIdentifier()).getDisplayName(lc));
				builder.xml("' /></td>"); //$NON-NLS-1$				
				// A descriptor without a name shows the unassigned literal instead.
				builder.xml("<td class='approvalContent'>").plain(desc.getName() != null ? desc.getName() : Literals.getUnassignedLiteral(null)).xml("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.xml("</tr></table>"); //$NON-NLS-1$
				builder.xml("</td>"); //$NON-NLS-1$
				builder.xml("<td>"); //$NON-NLS-1$
				builder.xml("<table><tr>"); //$NON-NLS-1$
				// The descriptor row shows the cumulative state identifier, while each approver
				// row below uses that approver's own getStateIdentifier.
				IApprovalState approvalState = WorkItemApprovals.getState(desc.getCumulativeStateIdentifier());
				URL stateImg = approvalState.getIconURL(); 
				builder.xml("<td class='approvalImage'><img src='"); //$NON-NLS-1$
				builder.plain(getImageURL(stateImg));
				builder.xml("' border='0' alt='"); //$NON-NLS-1$
				builder.plain(approvalState.getDisplayName(lc));
				builder.xml("' /></td>"); //$NON-NLS-1$			
				builder.xml("<td class='approvalContent'>").plain(approvalState.getDisplayName(lc)).xml("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.xml("</tr></table>"); //$NON-NLS-1$
				builder.xml("</td>"); //$NON-NLS-1$
				builder.xml("</tr>"); //$NON-NLS-1$
				// Approver rows follow their descriptor row directly, so the table alternates one
				// descriptor row with its approver rows.
				List<IApproval> approvers = approvals.getContents(desc);
				for (IApproval approver : approvers) {
					builder.xml("<tr>"); //$NON-NLS-1$
					IContributorHandle contributorHandle = approver.getApprover();
					// Each approver is resolved with a separate call using the default contributor
					// profile, so the number of calls grows with the number of approvers.
					IContributor contributor = (IContributor) getAuditableCommon().resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, monitor);
					URI contributorUri = toURI(contributor);
					builder.xml("<td>"); //$NON-NLS-1$
					builder.xml("<table><tr>"); //$NON-NLS-1$
					builder.xml("<td class='approverName'>"); //$NON-NLS-1$
					// When toURI yields no URI, the name is written as plain text instead of a
					// link.
					if (contributorUri != null) {
						builder.link(contributorUri.toString(), contributor.getName());
					} else {
						builder.plain(contributor.getName());
					}
					builder.xml("</td>"); //$NON-NLS-1$		
					builder.xml("</tr></table>"); //$NON-NLS-1$
					builder.xml("</td>"); //$NON-NLS-1$
					builder.xml("<td>"); //$NON-NLS-1$
					builder.xml("<table><tr>"); //$NON-NLS-1$
					// approvalState and stateImg are reused from the descriptor row and
					// overwritten for each approver.
					approvalState = WorkItemApprovals.getState(approver.getStateIdentifier());
					stateImg = approvalState.getIconURL(); 
					builder.xml("<td class='approvalImage'><img src='"); //$NON-NLS-1$
					builder.plain(getImageURL(stateImg));
					builder.xml("' border='0' alt='"); //$NON-NLS-1$
					builder.plain(approvalState.getDisplayName(lc));
					builder.xml("' /></td>"); //$NON-NLS-1$			
					builder.xml("<td class='approvalContent'>").plain(approvalState.getDisplayName(lc)).xml("</td>"); //$NON-NLS-1$ //$NON-NLS-2$
					builder.xml("</tr></table>"); //$NON-NLS-1$
					builder.xml("</td>"); //$NON-NLS-1$
					builder.xml("</tr>"); //$NON-NLS-1$
				}
			}
		}

		// The style block defines the cell classes written above, such as approvalImage,
		// approvalContent and approverName, and is rebuilt on every call.
		StringBuilder css = new StringBuilder();
		css.append("<style type=\"text/css\">"); //$NON-NLS-1$
		css.append("td.approvalTitle {padding-top:5px;font-weight:bold;padding-right:10px;vertical-align:top; }"); //$NON-NLS-1$
		css.append("td.approvalColumn {padding-top:5px;vertical-align:top; }"); //$NON-NLS-1$
		css.append("td.approvalImage {padding-left:0px;vertical-align:top;}"); //$NON-NLS-1$
		css.append("td.approvalContent {vertical-align:top;}"); //$NON-NLS-1$
		css.append("td.approverName {vertical-align:top; padding-left: 20px;}"); //$NON-NLS-1$
		css.append("</style>"); //$NON-NLS-1$
		getHeadDefinitions().put(CSS_KEY, css.toString());		
	}
}
