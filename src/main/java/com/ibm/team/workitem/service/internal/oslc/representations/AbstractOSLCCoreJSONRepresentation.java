package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;

/**
 * Base for OSLC Core JSON output that records namespace prefixes while rendering so they can be
 * written into the document afterwards.
 */
public abstract class AbstractOSLCCoreJSONRepresentation extends AbstractResourceRepresentation {

	private final JSONObject fPrefixes = new JSONObject();

	private static final Property URL_PARAM_PRETTY = new Property("_pretty"); //$NON-NLS-1$

	public AbstractOSLCCoreJSONRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
	}

	/**
	 * Holds only the prefixes met so far, so it is complete only once rendering of the payload has
	 * finished.
	 */
	protected JSONObject getPrefixes() {
		return fPrefixes;
	}

	protected boolean isPrettyPrintEnabled() throws BadRequestException {
		IRequestParameter parameter = getParameters().getParameter(URL_PARAM_PRETTY);
		// Only the value true, in any case, turns on pretty printing; a missing or other value
		// turns it off.
		if (parameter != null && "true".equalsIgnoreCase(parameter.getValue())) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Scans the provided property so that the appropriate prefixes can be computed later.
	 *
	 * @param property
	 *
	 * @return the qualified id of the property
	 */
	protected String getQualifiedId(Property property) {
		//this is an ugly hack, but there is no way to determine what prefixes to map to from the RDF-JSON
		//representation until the payload is rendered, so gather them up as we go and then add them to the document.
		if (! property.isQualified()) {
			// Unqualified properties add no prefix and keep their bare name.
			return property.getName();
		}

		String prefix = getNamespaceContext().getPrefix(property.getNamespaceURI());
		fPrefixes.put(prefix, property.getNamespaceURI());
		return getNamespaceContext().qualify(property);
	}

	protected JSONObject renderError(IResource resource) {
		IErrorResource errorResource = (IErrorResource)resource;
		JSONObject error = new JSONObject();
		// Goes through getQualifiedId so that the prefixes of the error keys are recorded as well.
		error.put(getQualifiedId(OSLCCoreIdentifiers.STATUS_CODE), errorResource.getStatus());
		error.put(getQualifiedId(OSLCCoreIdentifiers.MESSAGE), errorResource.getException().getLocalizedMessage());
		return error;
	}

	/**
	 * Adds an rdf:type entry of the form {rdf:resource: property}, keeping any type already on the
	 * object.
	 */
	protected void addRDFType(JSONObject object, String property) {
		JSONArray types = null;

		String typeKey = getQualifiedId(RDFIdentifiers.TYPE);
		Object existingTypes = object.get(typeKey);

		if (existingTypes != null) {
			if (existingTypes instanceof JSONArray) {
				types = (JSONArray)existingTypes;
			} else if (existingTypes instanceof JSONObject) {
				// edge case of turning a 1 item rdf:type (which is an object) into an array
				types = new JSONArray(2);
				// The new array replaces the single object before that object is added back in, so
				// the existing type is kept as the first element.
				object.put(typeKey, types);
				types.add(existingTypes);
			}
		}

		// An absent key, or a value that is neither an array nor an object, gets a fresh array in
		// its place.
		if (types == null) {
			types = new JSONArray(1);
			object.put(typeKey, types);
		}

		JSONObject type = new JSONObject();
		type.put(getQualifiedId(RDFIdentifiers.RESOURCE), property);
		types.add(type);
	}
}
