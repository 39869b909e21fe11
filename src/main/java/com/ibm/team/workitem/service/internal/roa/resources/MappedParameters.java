/*
 * Wraps request parameters with a Mapping that translates between internal attribute ids and
 * external parameter names. The typed getters take an internal id, map it to an external name
 * under the "attribute" mapping type, and read that parameter. They throw BadRequestException when
 * a required parameter is missing. getSeparatedParameters splits a comma-separated value and can
 * map each external id back to an internal one under the attribute type given at construction.
 * getProjectArea accepts either a resource path or a bare id.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;

public class MappedParameters {

	private final RequestParameters fParameters;
	private final Mapping fMapping;
	/**
	 * Used only by getInternalAttributeId as the mapping type for translating external ids back to
	 * internal ones.
	 */
	private final String fAttributeType;
	/**
	 * Lets getProjectArea resolve resource paths against this repository.
	 */
	private final String fRepositoryURL;
	
	public MappedParameters(RequestParameters parameters, Mapping mapping, String attributeType, String repositoryURL) {
		fParameters = parameters;
		fMapping = mapping;
		fAttributeType = attributeType;
		fRepositoryURL = repositoryURL;
	}

	/**
	 * The parameter name is used as given, without mapping. The result is null when the parameter
	 * is absent, but an empty list when it is present and contains only commas. Example: "a,,b"
	 * gives ["a","b"], or the internal ids of "a" and "b" when separate is true.
	 */
	public List<String> getSeparatedParameters(String parameterName, boolean separate) {
		IRequestParameter parameter = getParameters().getParameter(parameterName);
		if (parameter != null) {
			List<String> parameters = new ArrayList<String>();
			// split drops trailing empty strings, and the length check below drops leading and
			// inner ones, as in ",a" or "a,,b".
			for (String id : parameter.getValue().split(",")) { //$NON-NLS-1$
				if (id.length() != 0) {
					if (separate) {					
						String internalId = getInternalAttributeId(id);
						parameters.add(internalId);
					} else {
						parameters.add(id);
					}
				}
			}
			return parameters;
		}
		return null;
	}
	
	public IProjectAreaHandle getProjectArea(boolean required)
			throws TeamRepositoryException, BadRequestException {
		
		String id = getParameterValue("projectArea", required); //$NON-NLS-1$
		if (id == null) {
			if (required) {
				throw new BadRequestException(Messages.getClientString("MappedParameters.MISSING_PROJECT_AREA")); //$NON-NLS-1$
			}
			return null;
		}

		// A path value must resolve, with empty parameters, to a ProjectAreaResource; any other
		// resource, or none, is reported as an invalid path that names the value.
		if (ResourceUtils.isResourcePath(id)) {
			IResource projectAreaResource = ResourceHandlerRegistry.getInstance().getResource(fRepositoryURL, new Path(id), RequestParameters.EMPTY);
			if (projectAreaResource instanceof ProjectAreaResource) {
				ProjectAreaResource par = (ProjectAreaResource) projectAreaResource;
				return (IProjectAreaHandle) par.getItemHandle();
			}
			throw new BadRequestException(NLS.bind(Messages.getClientString("MappedParameters.INVALID_PATH"), id)); //$NON-NLS-1$
		}
		// Any value that is not a resource path is taken as the project area's UUID, and a handle
		// is built from it without fetching the item.
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, id); // Assume UUID
	}

	public String getString(String identifier, boolean required) throws TeamRepositoryException,
			BadRequestException {

		return getParameterValue(identifier, required);
	}
	
	public Boolean getBoolean(String identifier, boolean required) throws TeamRepositoryException,
			BadRequestException {

		String booleanValue = getParameterValue(identifier, required);
		// Absent optional parameters stay null; present values are converted by
		// ResourceUtils.getBoolean.
		return booleanValue == null ? null : ResourceUtils.getBoolean(booleanValue);
	}

	private String getParameterValue(String id, boolean required)
			throws TeamRepositoryException, BadRequestException {
		// The internal id is translated to the client's parameter name, so both the lookup and the
		// missing-parameter message use the external name.
		String paramId = getMapping().getExternalAttributeId("attribute", id); //$NON-NLS-1$
		if (!fParameters.hasParameter(paramId)) {
			if (required) {
				throw new BadRequestException(NLS.bind(Messages.getClientString("MappedParameters.MISSING_REQ_PARAM"), paramId)); //$NON-NLS-1$
			}
			return null;
		}
		// hasParameter was checked just above, so getParameter is expected to find the parameter
		// here.
		return fParameters.getParameter(paramId).getValue();
	}

	public RequestParameters getParameters() {
		return fParameters;
	}
	
	private Mapping getMapping() {
		return fMapping;
	}

	public String getInternalAttributeId(String externalAttributeId) {
		return getMapping().getInternalAttributeId(fAttributeType, externalAttributeId);
	}
	
}
