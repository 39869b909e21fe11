// Stand-in for the host platform's HTTP routing of item resources: /resource/itemOid/<namespace>.<Type>/<uuid>
// and /resource/itemName/<namespace>.<Type>/<id> go to the CRUD service declared for that item type
// (GET reads the item, PUT updates it, DELETE deletes it, POST to /resource/itemOid/<namespace>.<Type>
// creates one, GET there reads the collection), through the service's serializer and deserializer.
// A browser's GET (Accept text/html, no _mediaType) of an item that is not found is sent on to the
// web UI address that a web UI redirector that has one gives for the location (a new draft's location).
package com.ibm.team.repository.service.host;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ICrudSerializer;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.IWebUIRedirectService;

class CrudDispatcher {

	/** The CRUD services by item type, "<namespace>.<Type>". */
	private final Map<String, ICrudService> fServices = new ConcurrentHashMap<String, ICrudService>();

	/** The services that give an item location's web UI address. */
	private final List<IWebUIRedirectService> fRedirectors = new java.util.concurrent.CopyOnWriteArrayList<IWebUIRedirectService>();

	void register(String namespaceURI, String typeName, ICrudService service) {
		fServices.put(namespaceURI + '.' + typeName, service);
	}

	void addRedirector(IWebUIRedirectService redirector) {
		fRedirectors.add(redirector);
	}

	void dispatch(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", ""); //$NON-NLS-1$ //$NON-NLS-2$
		HttpServletRequest req = ServiceDispatcher.applicationRequest(request); // its path from the application's root, as the services read it
		String[] segments = path.split("/"); //$NON-NLS-1$
		ICrudService service = segments.length < 2 ? null : fServices.get(segments[1]);
		if (service == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No item service for " + path); //$NON-NLS-1$
			return;
		}
		String repositoryURL = req.getScheme() + "://" + req.getServerName() + ':' + req.getServerPort() + req.getContextPath() + '/'; //$NON-NLS-1$
		AbstractService.setRequestRepositoryURL(repositoryURL);
		com.ibm.team.repository.service.internal.TeamServiceContext.setCurrent(new com.ibm.team.repository.service.internal.TeamServiceContext(req));
		AbstractService.setClientLocales(java.util.Collections.list(req.getLocales()));
		ICrudSerializer serializer = service.getSerializer();
		@SuppressWarnings("unchecked")
		Map<String, String[]> parms = req.getParameterMap();
		Location browsed = null; // a browser's GET of an item: its location
		try {
			if (segments.length == 2) {
				int dot = segments[1].lastIndexOf('.');
				IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(segments[1].substring(dot + 1), segments[1].substring(0, dot));
				Location location = new Location(repositoryURL, itemType, null, null, null, req.getQueryString()) {
					@Override
					public URI toRelativeUri() {
						return URI.create(path); // relative to the resource alias
					}
				};
				if ("POST".equals(req.getMethod())) { //$NON-NLS-1$
					IItem item = service.getDeserializer().deserializeNewItem(itemType, req, resp);
					if (item != null) {
						IItemHandle created = service.createItem(item, parms);
						resp.setStatus(HttpServletResponse.SC_CREATED);
						resp.setHeader("Location", Location.itemLocation(created, repositoryURL).toString()); //$NON-NLS-1$
					} else if (!resp.isCommitted()) { // the deserializer made no item from the request: nothing is created
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No " + itemType.getName() + " can be created from this request"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else if ("GET".equals(req.getMethod())) { //$NON-NLS-1$
					List<IItem> items = service.readItemCol(itemType, parms);
					serializer.serializeItems(req, resp, location, items);
				} else {
					resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				}
				return;
			}
			String query = req.getQueryString();
			Location location = Location.location(URI.create(repositoryURL + "resource/" + path + (query != null ? '?' + query : ""))); //$NON-NLS-1$ //$NON-NLS-2$
			String accept = req.getHeader("Accept"); //$NON-NLS-1$
			if ("GET".equals(req.getMethod()) && accept != null && accept.contains("text/html") && req.getParameter("_mediaType") == null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				browsed = location;
			IItemHandle handle = location == null ? null : service.getItemHandle(location);
			if (handle == null)
				throw new ItemNotFoundException("No item at " + path); //$NON-NLS-1$
			switch (req.getMethod()) {
			case "GET": //$NON-NLS-1$
				serializer.serializeItem(req, resp, location, service.readItem(handle, parms));
				break;
			case "PUT": //$NON-NLS-1$
				IItem workingCopy = service.getDeserializer().deserializeWorkingCopy(service.readItem(handle, parms), req, resp);
				if (workingCopy != null)
					serializer.serializeItem(req, resp, location, service.readItem(service.updateItem(workingCopy, parms), parms));
				break;
			case "DELETE": //$NON-NLS-1$
				service.deleteItem(handle, parms);
				resp.setStatus(HttpServletResponse.SC_OK);
				break;
			default:
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (Exception e) {
			if (e instanceof ItemNotFoundException && browsed != null)
				for (IWebUIRedirectService redirector : fRedirectors) {
					String webUI;
					try {
						webUI = redirector.hasWebUI(browsed) ? redirector.getWebUIURI(browsed) : null;
					} catch (com.ibm.team.repository.common.TeamRepositoryException notRedirected) {
						throw new IOException(notRedirected);
					}
					if (webUI != null) {
						resp.sendRedirect(webUI);
						return;
					}
				}
			int status = e instanceof ItemNotFoundException ? HttpServletResponse.SC_NOT_FOUND
					: e instanceof PermissionDeniedException ? HttpServletResponse.SC_FORBIDDEN
					: e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST
					: e instanceof UnsupportedOperationException ? HttpServletResponse.SC_METHOD_NOT_ALLOWED
					: HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			serializer.serializeError(req, resp, e, Integer.valueOf(status));
		}
	}
}
