// Stand-in for the host platform's user registry, behind IContributorService: the contributors held in
// the item store (from the seed), found by user id and URI; the first one is the signed-in user.
// Note for other developers: the service reaches this class through PlatformProxy by method name and
// parameters; add a public method here (add only) when a caller needs one, and do not make this
// class implement the interface.
package com.ibm.team.repository.service.host;

import java.util.List;
import java.util.function.Supplier;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;

public class Contributors {

	private final ItemStore fItems;
	private final Supplier<String> fBaseUri;

	public Contributors(ItemStore items, Supplier<String> baseUri) {
		fItems = items;
		fBaseUri = baseUri;
	}

	public Object fetchContributorByUserId(String userId) throws ItemNotFoundException {
		List<Object> found = fItems.select(item -> isContributor(item) && userId.equals(((HostItem) PlatformProxy.unwrap(item)).get("userId"))); //$NON-NLS-1$
		if (found.isEmpty())
			throw new ItemNotFoundException("No contributor " + userId); //$NON-NLS-1$
		return found.get(0);
	}

	public String getURIForContributor(IItemHandle contributor) throws TeamRepositoryException {
		HostItem item = (HostItem) PlatformProxy.unwrap(fItems.fetchItem(contributor, null));
		return fBaseUri.get() + "/users/" + item.get("userId"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The contributor of a URI that getURIForContributor gives, or null. */
	public Object getContributorForURI(Object uri) {
		String prefix = fBaseUri.get() + "/users/"; //$NON-NLS-1$
		try {
			return uri.toString().startsWith(prefix) ? fetchContributorByUserId(uri.toString().substring(prefix.length())) : null;
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	/** The signed-in contributor: the first one of the seed. */
	public Object getSignedIn() {
		List<Object> all = fItems.select(Contributors::isContributor);
		return all.isEmpty() ? null : all.get(0);
	}

	private static boolean isContributor(Object item) {
		Object backing = PlatformProxy.unwrap(item);
		return backing instanceof HostItem && ((HostItem) backing).getItemType() != null && "Contributor".equals(((HostItem) backing).getItemType().getName()); //$NON-NLS-1$
	}

	/** Stores the details and refers the contributor to them (IContributorService.setContributorDetails). */
	public void setContributorDetails(IItemHandle contributor, Object details) throws TeamRepositoryException {
		Object saved = fItems.saveItem(details);
		HostItem current = (HostItem) PlatformProxy.unwrap(fItems.fetchItem(contributor, null));
		current.set("details", ((IItemHandle) saved).getItemType().createItemHandle(((IItemHandle) saved).getItemId(), null)); //$NON-NLS-1$
		fItems.saveItem(current.asItem());
	}

	/** The host's OSLC user list (/oslc/users.xml): each contributor's URI with its e-mail address, as RDF/XML. */
	public String getUsersRdf() {
		StringBuilder rdf = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rtc_cm=\"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/\">"); //$NON-NLS-1$
		for (Object item : fItems.select(Contributors::isContributor)) {
			HostItem contributor = (HostItem) PlatformProxy.unwrap(item);
			Object email = contributor.get("emailAddress"); //$NON-NLS-1$
			rdf.append("<rtc_cm:User rdf:resource=\"").append(escape(fBaseUri.get() + "/users/" + contributor.get("userId"))).append("\"><rtc_cm:emailAddress>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.append(escape(email == null ? "" : email.toString())).append("</rtc_cm:emailAddress></rtc_cm:User>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rdf.append("</rdf:RDF>").toString(); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
