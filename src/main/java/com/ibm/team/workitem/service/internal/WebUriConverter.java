package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts client server locations to URIs resolvable by client
 * <p>
 * Definitions:
 * <ul>
 * <li> A server URI Location is local to the requesting repository.
 * <li> A client URL is a URL resolvable by the client (typically the client's web browser)
 * </ul>
 * <p>
 * This class works as follows:
 * <ul>
 * <li> A location is re-targeted to the requesting repository 
 * <li> If an item Location is converted, the web redirector is consulted
 * <li> If an attachment (is server local) it is retained as is
 * <li> If a contributor is converted, the contributor service URI or else a mailto address is returned.
 * <li> Locations of other item types convert to null.
 * <li> URIs that are not item or named locations are retained as is.
 * </ul>
 */
public class WebUriConverter implements IUriConverter {

	private final IWorkItemWebUIRedirector fRedirector;
	private final IAuditableCommon fAuditableCommon;
	private final IContributorService fContributorService;

	public WebUriConverter(IWorkItemWebUIRedirector redirector, IAuditableCommon auditableCommon, IContributorService contributorService) {
		this.fRedirector = redirector;
		this.fAuditableCommon = auditableCommon;
		this.fContributorService = contributorService;
	}

	public URI convert(Location loc) {
		try {
			// Re-targets the location to the requesting repository before any lookup.
			Location serverLoc = Location.location(loc, getRequestRepositoryURI(), null);
			// A web UI redirect takes precedence over the item type checks below.
			if (fRedirector.hasWebUI(serverLoc)) {
						String webUri = fRedirector.getWebUIURI(serverLoc);
						// No web URI for a location that has a web UI gives null, not the raw
						// location.
						return (webUri == null) ? null : new URI(webUri);
			}
			// Attachments are local to the server and returned as absolute URIs unchanged.
			if (IAttachment.ITEM_TYPE.equals(serverLoc.getItemType())) {
				return serverLoc.toAbsoluteUri();
			} else if (IContributor.ITEM_TYPE.equals(serverLoc.getItemType())) {
				IContributor contributor = (IContributor) fAuditableCommon.resolveAuditableByLocation(serverLoc, ItemProfile.CONTRIBUTOR_DEFAULT, null);
				String uri;
				// Without a contributor service, a mailto URI built from the email address is
				// used.
				if (fContributorService != null) {
					uri = fContributorService.getURIForContributor(contributor);
				} else {
					uri = String.format("mailto:%s", contributor.getEmailAddress()); //$NON-NLS-1$
				}
				return new URI(uri);
			} else {
				return null;
			}
		}
		catch (ItemNotFoundException x) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		} catch (PermissionDeniedException e) {
			return null;
		} catch (Exception e) {
			WorkItemServicePlugin.getDefault().log(Messages.getServerString("WebUriProvider.URI_ERROR"), e); //$NON-NLS-1$
			return null;
		}
	}

	private String getRequestRepositoryURI() {
		// On the server the request's repository URI is used, which can differ from the
		// repository's own URI.
		if (fAuditableCommon instanceof IAuditableServer)
			return ((IAuditableServer)fAuditableCommon).getRequestRepositoryURI();
		else
			return fAuditableCommon.getRepositoryURI();
	}

	/**
	 * URIs that are not item or named locations, or cannot be parsed, are returned unchanged;
	 * converting an item location may still yield null.
	 */
	public URI convert(URI uri) {
		try {
			Location loc = Location.location(uri);
			if (loc.isItem() || loc.isNamed())
				return convert(loc);
			else
				return uri;
		} catch (Exception x) {
			return uri;
		}
	}

}
