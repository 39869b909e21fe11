/*
 * Builds enumeration resources addressed by a project-area id and an enumeration id. Both
 * createContext variants put the two values into a map under fixed variable names and bind that
 * map into the path template registered for the enumeration handler. They then return a
 * ResourceContext holding both the bound path and the template. The createResource factories only
 * wrap such a context in a new EnumerationBaseResource.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.IMultiTypedResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.EnumerationResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Resource;

import java.util.HashMap;
import java.util.Map;

public class EnumerationBaseResource extends Resource implements IMultiTypedResource {
	
	/**
	 * Handler id used to fetch the path template from ResourceHandlerRegistry; the two variable
	 * names below are the keys bound into that template.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.enumeration"; //$NON-NLS-1$
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
	private static final String VAR_ENUMERATION_ID = "enumerationId"; //$NON-NLS-1$

	public EnumerationBaseResource(ResourceContext context) {
		super(context, null);
	}

	public static EnumerationBaseResource createResource(String projectAreaId, String enumerationId)
			throws TeamRepositoryException {

		ResourceContext context = createContext(projectAreaId, enumerationId);
		return new EnumerationBaseResource(context);
	}

	public static EnumerationBaseResource createResource(EnumerationResource enumeration) {

		ResourceContext context = createContext(enumeration);
		return new EnumerationBaseResource(context);
	}

	/**
	 * Takes raw ids; it binds the same keys as the EnumerationResource overload, which reads its
	 * ids from the given resource.
	 */
	public static ResourceContext createContext(String projectAreaId, String enumerationId) throws TeamRepositoryException {

		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, projectAreaId);
		bindings.put(VAR_ENUMERATION_ID, enumerationId);

		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);

		// The context holds the concrete path built from the ids alongside the unbound template it
		// came from.
		return new ResourceContext(actualPath, variablePath.getVariablePath());

	}

	public static ResourceContext createContext(EnumerationResource enumeration) {

		Map<String, String> bindings = new HashMap<String, String>();
		bindings.put(VAR_PROJECT_AREA_ID, enumeration.getProjectAreaId());
		bindings.put(VAR_ENUMERATION_ID, enumeration.getEnumerationId());

		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = variablePath.bind(bindings);

		return new ResourceContext(actualPath, variablePath.getVariablePath());

	}
}
