/*
 * Turns a JSON request body into RequestParameters. Each key becomes a Property resolved through a
 * namespace context, and each value is wrapped as a JSONParameter; an array value is split into
 * one wrapper per element. The public static createParameters chooses that context once for the
 * top-level object. getChildParameters later applies the same conversion, on demand, to any nested
 * object. The context and version are passed down unchanged, so nested keys resolve with the same
 * prefixes as the top level.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.CustomNamespaceContext;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

/**
 * Wrapper class around JSONObject that provides access to property ids and values.
 *
 */
public class JSONParameter implements IRequestParameter {

	/**
	 * Built on the first getChildParameters call and cached here; null means it has not been
	 * computed yet.
	 */
	private RequestParameters fChildParameters;
    /**
     * A JSONObject or a primitive JSON value, never a JSONArray, because the constructor rejects
     * arrays.
     */
    private final Object fObject;
    /**
     * Used by getValue to qualify rdf:resource and by getChildParameters to map the keys of nested
     * objects.
     */
    private final CustomNamespaceContext fContext;
    private final Version fVersion;

	/**
	 *
	 * @param object a JSONObject
	 * @return the RequestParameters for the given JSON object.
	 */
	public static RequestParameters createParameters(JSONObject object, Version oslcVersion) {
		// Tries contexts in order: a prefixes object in the body, then a registered type whose
		// qualified property equals oslc:qname, then the workItem descriptor, then the default
		// context.
		CustomNamespaceContext context = null;
		Object prefixes = object.get(OSLCCoreIdentifiers.PREFIXES.getName());
		if (prefixes instanceof JSONObject) {
			context = new CustomNamespaceContext((JSONObject) prefixes);
		}
		if (context == null) {
			String qName = (String) object.get("oslc:qname"); //$NON-NLS-1$
			context = getNamespaceContext(qName, oslcVersion);
		}
		if (context == null) {
			IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor("workItem"); //$NON-NLS-1$
			context = typeDescriptor.getNamespaceContext(oslcVersion);
		}
		if (context == null)
			context = Namespaces.createDefaultContext();
		return createParameters(object, context, oslcVersion);
	}

	/**
	 * Returns the context of the first descriptor whose own context qualifies its property to
	 * exactly qName, or null when qName is null or no descriptor matches.
	 */
	private static CustomNamespaceContext getNamespaceContext(String qName, Version oslcVersion) {
		if (qName != null) {
			Collection<IAttributeTypeDescriptor> types = AttributeRegistry.getInstance().getTypeDescriptors(oslcVersion);
			for (IAttributeTypeDescriptor typeDescriptor : types) {
				Property property = typeDescriptor.getProperty(oslcVersion);
				CustomNamespaceContext namespaceContext = typeDescriptor.getNamespaceContext(oslcVersion);
				if (namespaceContext != null && property != null && qName.equals(namespaceContext.qualify(property))) {
					return namespaceContext;
				}
			}
		}
		return null;
	}

	/**
	 * Arrays are flattened here because the constructor rejects JSONArray. For example,
	 * {"k":["a","b"]} gives one setParameters call under k with two wrappers, while {"k":"a"}
	 * gives a single addParameter call.
	 */
	private static RequestParameters createParameters(JSONObject object, CustomNamespaceContext context, Version version) {
		RequestParameters parameters = new RequestParameters(version);
		Set<Map.Entry<String, Object>> entrySet = object.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			Property property = ResourceUtils.createProperty(entry.getKey(), context);
			Object value = entry.getValue();
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<JSONParameter> jsonParams = new ArrayList<JSONParameter>(array.size());
				for(Object element : array) {
					jsonParams.add(new JSONParameter(element, context, version));
				}
				parameters.setParameters(property, jsonParams);
			} else {
				parameters.addParameter(property, new JSONParameter(value, context, version));
			}
		}
		return parameters;
	}

	/**
	 * Construct wrapper for the given object.
	 * @see JSONObject#isValidObject(Object)
	 * @param value a JSON object
	 */
	public JSONParameter(Object value, CustomNamespaceContext context, Version version) {
		// Assert.isTrue throws an Eclipse AssertionFailedException when the condition is false, so
		// an invalid value stops construction.
		Assert.isTrue(JSONObject.isValidObject(value));
		Assert.isTrue(!(value instanceof JSONArray));
		this.fObject = value;
		this.fContext = context;
		this.fVersion = version;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getCharacterEncoding()
	 */
	@Override
	public String getCharacterEncoding() {
		// A JSON value carries no encoding, stream, size, name or content type, so these accessors
		// return null or 0.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getSize()
	 */
	@Override
	public long getSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getValue()
	 */
	@Override
	public String getValue() {
		// A nested object is reported by its rdf:resource entry, with the key written using the
		// prefixes of fContext so it matches the body's own spelling.
		if (fObject instanceof JSONObject) {
			String rdfResource = fContext.qualify(RDFIdentifiers.RESOURCE);
			return (String) ((JSONObject) fObject).get(rdfResource);
		}
		// Primitive values use toString, so the JSON number 5 yields "5".
		return fObject == null ? null : fObject.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getValueName()
	 */
	@Override
	public String getValueName() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getContentType()
	 */
	@Override
	public String getContentType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.IRequestParameter#getChildParameters()
	 */
	@Override
	public RequestParameters getChildParameters() throws BadRequestException {
		// Computed once. A nested object expands with the same context and version, while a
		// primitive gets the shared RequestParameters.EMPTY.
		if (fChildParameters == null) {
			if (fObject instanceof JSONObject) {
				fChildParameters = createParameters((JSONObject) fObject, fContext, fVersion);
			} else {
				// Primitive type
				fChildParameters = RequestParameters.EMPTY;
			}
		}
		return fChildParameters;
	}
}
