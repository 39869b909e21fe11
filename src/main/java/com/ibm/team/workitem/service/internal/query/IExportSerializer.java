package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serializes export results. The call order is startDocument, setQueryParameters, serialize once
 * per item, then endDocument. The HTML serializer reads URL parameters in startDocument and
 * setQueryParameters, so setUrlParameters must come first for the hide options to apply.
 */
public interface IExportSerializer<T> {

	/**
	 * Starts the document. Allows to set request specific information on the serializer.
	 *
	 * @param request
	 * @param response
	 * @param descriptor
	 * @param query
	 * @throws IOException
	 */
	public void startDocument(HttpServletRequest request, HttpServletResponse response, ExportSerializerDescriptor<Object> descriptor, IQueryDescriptor query) throws IOException;

	/**
	 * Called before the work items are exported.
	 *
	 * @param viewLabel the name of the view that is exported
	 * @param totalCount the total number of work items in the query
	 * @param fields the fields to export
	 * @throws IOException
	 */
	public void setQueryParameters(String viewLabel, int totalCount, List<IQueryableAttribute> fields) throws IOException;

	/**
	 * Called for each result.
	 *
	 * @param item
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
	public void serialize(T item) throws IOException, TeamRepositoryException;

	/**
	 * Called after all work items were exported.
	 *
	 * @throws IOException
	 */
	public void endDocument() throws IOException;

	/**
	 * Sets additional URL parameters.
	 *
	 * @param params
	 */
	public void setUrlParameters(Map<String, String[]> params);

}
