/*
 * Renders contributor values for the collection-aware part. Null shows the attribute's default
 * value, a String shows as is, and any other value shows its server label, linked when it is an
 * item handle with a URI. For contributor handles the link's alt text gives the contributor's name
 * and user id, which requires resolving the contributor through a profile limited to those two
 * properties.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;

public class ContributorAttributeMarkupPart extends CollectionAwareAttributeMarkupPart {

	private static final ServerLabelProviderContext TEXT_HINT = new ServerLabelProviderContext(
			2);
    /**
     * Loads only the name and user id, the two properties getAlt reads.
     */
    private static final ItemProfile<IContributor> CONTRIBUTOR_PROFILE = ItemProfile.createProfile(
            IContributor.ITEM_TYPE, Arrays.asList(IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY));

	@Override
	protected boolean fillValueContent(Object value, MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		if (value == null) {
			builder.spacedLabel(getDefaultAttributeValue());
			return false;
		}
		if (value instanceof String) {
			builder.spacedLabel(value.toString(), true);
			return false;
		}

		String label = getServerLabelProvider().getText(TEXT_HINT, value);
		String alt = getAlt(value, monitor);
		// Only item handles can produce a link; any other value, or a handle without a URI, falls
		// back to a plain label.
		URI uri = value instanceof IItemHandle ? toURI((IItemHandle) value)
				: null;
		if (uri != null)
			builder.spacedLink(uri.toString(), label, alt, true);
		else {
			builder.spacedLabel(label, true);
		}
		// Every contributor continues inline, so no line separator is ever requested.
		return false;
	}

	/**
	 * Returns null for anything other than a contributor handle, so non-contributor links get no
	 * alt text.
	 */
	private String getAlt(Object value, IProgressMonitor monitor) throws TeamRepositoryException {
		if (value instanceof IContributorHandle) {
		    IAuditableCommon auditableCommon = getAuditableCommon();
		    IContributor contributor = (IContributor) auditableCommon.resolveAuditable((IContributorHandle) value, CONTRIBUTOR_PROFILE, monitor);

		    return NLS.bind(
		            Messages.getClientString("ContributorAttributeMarkupPart.CONTRIBUTOR_HOVER"), contributor.getName(), new Object[] { contributor.getUserId() }); //$NON-NLS-1$
		}
		
		return null;
	}

}
