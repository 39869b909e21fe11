// Stand-in for the host platform's Location: the URI of a repository item, by item id (".../resource/itemOid/<namespace>.<Type>/<uuid>") or by name (".../resource/itemName/<namespace>.<Type>/<id>"), absolute when it has a repository URI; relative to the "resource" alias. A URI that names no item is a location of no item type, its path kept as given.
package com.ibm.team.repository.common;

import com.ibm.team.workitem.common.model.IWorkItem;
import java.net.URI;

public class Location {
	private static final String RESOURCE = "resource/"; //$NON-NLS-1$
	private static final String ITEM_OID = "itemOid"; //$NON-NLS-1$
	private static final String ITEM_NAME = "itemName"; //$NON-NLS-1$

	private final String fRepoUri;
	private final IItemType fItemType;
	private final UUID fItemId;
	private final UUID fStateId;
	private final String fNamedId;
	private final String fQuery;
	private final String fPath; // the path of a location that names no item, after its repository URI

	protected Location(String repoUri, IItemType itemType, UUID itemId, UUID stateId, String namedId, String query) {
		fRepoUri = repoUri == null || repoUri.endsWith("/") ? repoUri : repoUri + '/'; //$NON-NLS-1$
		fItemType = itemType;
		fItemId = itemId;
		fStateId = stateId;
		fNamedId = namedId;
		fQuery = query;
		fPath = null;
	}

	/** A location that names no item: the path after the repository URI (taken as it is). */
	private Location(String repoUri, String path, String query) {
		fRepoUri = repoUri;
		fItemType = null;
		fItemId = null;
		fStateId = null;
		fNamedId = null;
		fQuery = query;
		fPath = path;
	}

	public URI toAbsoluteUri() {
		return isAbsolute() ? URI.create(fRepoUri + (fItemType != null ? RESOURCE : "") + toRelativeUri().toString()) : toRelativeUri(); //$NON-NLS-1$
	}

	public IItemType getItemType() {
		return fItemType;
	}

	/** The location of a work item by its id number. */
	public static Location namedLocation(IWorkItem workItem, String repositoryURI) {
		return new Location(repositoryURI, workItem.getItemType(), workItem.getItemId(), null, String.valueOf(workItem.getId()), null);
	}

	/** The location of an item by its name: a work item by its id number, a contributor by its user id. */
	public static Location namedLocation(com.ibm.team.repository.common.IItem item, String repositoryURI) {
		return new Location(repositoryURI, item.getItemType(), item.getItemId(), null, item instanceof IWorkItem ? String.valueOf(((IWorkItem) item).getId()) : item instanceof IContributor ? ((IContributor) item).getUserId() : null, null);
	}

	public static Location itemLocation(IWorkItem workItem, String repositoryURI) {
		return itemLocation((IItemHandle) workItem, repositoryURI);
	}

	/** The item's URI relative to the repository's "resource" alias: itemName/... or itemOid/...; for a location that names no item, its path. */
	public URI toRelativeUri() {
		if (fPath != null)
			return URI.create(fQuery != null ? fPath + '?' + fQuery : fPath);
		String type = fItemType.getNamespaceURI() + '.' + fItemType.getName();
		String path = (isNamed() ? ITEM_NAME + '/' + type + '/' + fNamedId : ITEM_OID + '/' + type + '/' + fItemId.getUuidValue() + (fStateId != null ? '/' + fStateId.getUuidValue() : "")); //$NON-NLS-1$
		return URI.create(fQuery != null ? path + '?' + fQuery : path);
	}

	/**
	 * Parses a location URI. Where it names no item, answers a location of no item type (neither
	 * by item id nor named) whose repository URI is the part before "resource/", else the scheme
	 * and authority of an absolute URI; a relative one has none.
	 */
	public static Location location(URI uri) throws TeamRepositoryException {
		String s = uri.toString();
		int q = s.indexOf('?');
		String query = q < 0 ? null : s.substring(q + 1);
		s = q < 0 ? s : s.substring(0, q);
		if (s.startsWith(ITEM_NAME + '/') || s.startsWith(ITEM_OID + '/')) // relative to the resource alias
			s = RESOURCE + s;
		int r = s.indexOf(RESOURCE);
		if (r < 0 || (r > 0 && s.charAt(r - 1) != '/'))
			return noItem(uri, s, query);
		String repo = r == 0 ? null : s.substring(0, r);
		String[] segments = s.substring(r + RESOURCE.length()).split("/"); //$NON-NLS-1$
		if (segments.length < 3 || segments[1].lastIndexOf('.') < 0 || !(ITEM_NAME.equals(segments[0]) || ITEM_OID.equals(segments[0])))
			return new Location(repo, s.substring(r), query);
		int dot = segments[1].lastIndexOf('.');
		IItemType type = IItemType.IRegistry.INSTANCE.getItemType(segments[1].substring(dot + 1), segments[1].substring(0, dot));
		if (ITEM_NAME.equals(segments[0]))
			return new Location(repo, type, null, null, segments[2], query);
		return new Location(repo, type, UUID.valueOf(segments[2]), segments.length > 3 ? UUID.valueOf(segments[3]) : null, null, query);
	}

	/** The location of a URI without "resource/": an absolute one after its scheme and authority (all of an opaque one), a relative one as it is. */
	private static Location noItem(URI uri, String text, String query) {
		if (!uri.isAbsolute())
			return new Location(null, text, query);
		int slash = uri.isOpaque() || uri.getRawAuthority() == null ? -1 : text.indexOf('/', uri.getScheme().length() + 3);
		return slash < 0 ? new Location(text, "", query) : new Location(text.substring(0, slash + 1), text.substring(slash + 1), query); //$NON-NLS-1$
	}

	public boolean isAbsolute() {
		return fRepoUri != null;
	}

	public String getRepoUri() {
		return fRepoUri;
	}

	/** A handle to the item, for a location by item id; null for a named one. */
	public IItemHandle getItemHandle() {
		return fItemId == null ? null : fItemType.createItemHandle(fItemId, fStateId);
	}

	public boolean isNamed() {
		return fNamedId != null;
	}

	public String getNamedId() {
		return fNamedId;
	}

	public boolean isItemOid() {
		return fItemId != null;
	}

	public static Location itemLocation(com.ibm.team.repository.common.IItemHandle item, String repositoryURI) {
		return itemLocation(item, repositoryURI, null, null);
	}

	public static Location itemLocation(IItemHandle item, String repositoryURI, String query, String fragment) {
		// This stub ignores the fragment argument; the platform's Location puts it in the URI.
		return new Location(repositoryURI, item.getItemType(), item.getItemId(), null, null, query);
	}

	@Override
	public String toString() {
		return toAbsoluteUri().toString();
	}

	/** Whether this is the location of an item by its item id. */
	public boolean isItem() {
		return isItemOid();
	}

	/** This location made absolute against <code>repositoryURI</code>, with <code>query</code> where given (else its own). */
	public static Location location(Location location, String repositoryURI, String query) {
		if (location.fPath != null)
			return new Location(repositoryURI == null || repositoryURI.endsWith("/") ? repositoryURI : repositoryURI + '/', location.fPath, query != null ? query : location.fQuery); //$NON-NLS-1$
		return new Location(repositoryURI, location.fItemType, location.fItemId, location.fStateId, location.fNamedId, query != null ? query : location.fQuery);
	}

	/** The location of a service: service/&lt;interface name&gt;[/path][?query]. */
	public static Location serviceLocation(String repositoryURI, Class<?> service, String path, String query) {
		final String relative = "service/" + service.getName() + (path != null ? "/" + path : "") + (query != null ? "?" + query : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new Location(repositoryURI, null, null, null, null, query) {
			@Override
			public URI toRelativeUri() {
				return URI.create(relative);
			}
		};
	}

	/** The location of stored content: resource/content/&lt;content uuid&gt;, relative to the "resource" alias as an item's. */
	public static Location contentLocation(IContent content, String repositoryURI) {
		final String contentId = content.getContentId().getUuidValue();
		return new Location(repositoryURI, null, null, null, null, null) {
			@Override
			public URI toRelativeUri() {
				return URI.create("content/" + contentId); //$NON-NLS-1$
			}

			@Override
			public URI toAbsoluteUri() {
				return isAbsolute() ? URI.create(getRepoUri() + RESOURCE + toRelativeUri()) : toRelativeUri();
			}
		};
	}

	/** The query parameters of the location, each name with its values (decoded). */
	public java.util.Map<String, String[]> getQueryParms() {
		java.util.Map<String, String[]> result = new java.util.LinkedHashMap<String, String[]>();
		if (fQuery == null)
			return result;
		for (String pair : fQuery.split("&")) { //$NON-NLS-1$
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			try {
				String name = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"); //$NON-NLS-1$
				String value = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
				String[] old = result.get(name);
				String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
				values[values.length - 1] = value;
				result.put(name, values);
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}
}
