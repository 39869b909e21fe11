// Stand-in for the host platform's BaseCrudSerializer: the default serializer of a CRUD service; writes an
// item as a small XML element with its type, item id and state id (a collection as a list of them), and an
// error as its status and message.
package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;

public abstract class BaseCrudSerializer implements ICrudSerializer {

	private final ICrudService fCrudService;
	private final String fRepositoryURL;

	protected BaseCrudSerializer(ICrudService crudService, String repositoryURL) {
		fCrudService = crudService;
		fRepositoryURL = repositoryURL;
	}

	protected ICrudService getCrudService() {
		return fCrudService;
	}

	public String getRequestRepositoryURL() {
		return fRepositoryURL;
	}

	public void serializeItem(HttpServletRequest request, HttpServletResponse response, Location location, IItem item) throws IOException {
		serializeItems(request, response, location, Collections.singletonList(item));
	}

	public void serializeItems(HttpServletRequest request, HttpServletResponse response, Location location, List<IItem> items) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/xml;charset=UTF-8"); //$NON-NLS-1$
		PrintWriter out = response.getWriter();
		out.print("<items>"); //$NON-NLS-1$
		for (IItem item : items) {
			out.print("<item type=\"" + item.getItemType().getNamespaceURI() + '.' + item.getItemType().getName() //$NON-NLS-1$
					+ "\" itemId=\"" + item.getItemId().getUuidValue() + "\" stateId=\"" //$NON-NLS-1$ //$NON-NLS-2$
					+ (item.getStateId() == null ? "" : item.getStateId().getUuidValue()) + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		out.print("</items>"); //$NON-NLS-1$
		out.flush();
	}

	public void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable exception, Integer status) throws IOException {
		if (response.isCommitted())
			return;
		response.reset();
		response.setStatus(status != null ? status.intValue() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		response.getWriter().print(exception.getClass().getName() + ": " + exception.getMessage()); //$NON-NLS-1$
		response.getWriter().flush();
	}
}
