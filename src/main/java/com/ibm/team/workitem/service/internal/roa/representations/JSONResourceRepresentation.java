/*
 * Turns a resource tree into JSON in two steps: resolve walks the resource and stores the built
 * tree in fJsonObject, then render serializes that tree as UTF-8, so resolve must run first.
 * Composite resources become an object holding a _meta container plus one member, keyed by the
 * mapped type id, that maps each attribute to its metadata. Collection resources become _meta plus
 * a "collection" array, and value resources become JSON scalars. The level argument limits how far
 * the _profile and _inline parameters reach: they apply only at level 0, and deeper levels list
 * all attributes and inline only plain values.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ContentType;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IComplexResource;
import com.ibm.team.workitem.service.internal.roa.ICompositeResource;
import com.ibm.team.workitem.service.internal.roa.IErrorResource;
import com.ibm.team.workitem.service.internal.roa.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.IValueResource;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.resources.ErrorResource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public class JSONResourceRepresentation extends AbstractResourceRepresentation {
    /**
     * Indented output is produced only when this parameter equals "true", ignoring case.
     */
    private static final String URL_PARAM_PRETTY = "_pretty"; //$NON-NLS-1$
    
    private static final String ELEMENT_META = "_meta"; //$NON-NLS-1$
    private static final String ELEMENT_VALUE = "value"; //$NON-NLS-1$
    private static final String ELEMENT_REFERENCE = "reference"; //$NON-NLS-1$
    private static final String ELEMENT_COLLECTION = "collection"; //$NON-NLS-1$
    private static final String ATTRIBUTE_LOCATION_HREF = "locationHref"; //$NON-NLS-1$
    private static final String ATTRIBUTE_BASE_URL = "baseUrl"; //$NON-NLS-1$
    private static final String ATTRIBUTE_HREF = "href"; //$NON-NLS-1$
    private static final String ATTRIBUTE_STATE_HREF = "stateHref"; //$NON-NLS-1$
    private static final String ATTRIBUTE_STATUS = "status"; //$NON-NLS-1$
    private static final String ATTRIBUTE_MESSAGE = "message"; //$NON-NLS-1$

    /**
     * Holds the JSONObject, JSONArray or scalar that resolve builds; it stays null until resolve
     * succeeds.
     */
    private Object fJsonObject;

    /**
     * Each request gets a new representation whose base URL is the repository URL of that request.
     */
    public static final class Handler extends AbstractService implements IRepresentationHandler
    {
        @Override
        public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request) {
            return new JSONResourceRepresentation(resource, request, getRequestRepositoryURL());
        }
    }
    
    public JSONResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
        super(resource, request, baseURL);
    }
    
    @Override
    public ContentType getContentType() {
        return ContentType.JSON;
    }

    @Override
    public Charset getCharset() {
        return HttpUtil.CharsetEncoding.UTF8.toCharset();
    }

    @Override
    public boolean hasContent() {
        return true;
    }
    
    /**
     * On success this instance is returned with its tree filled in. On any exception, a new
     * representation wrapping the exception in an ErrorResource is resolved and returned in its
     * place, so the caller gets the error body instead of a thrown exception.
     */
    @Override
    public IResourceRepresentation resolve() {
        try {
            IResource resource = getResource();
            if (resource instanceof IErrorResource) {
                fJsonObject = createErrorJSONObject((IErrorResource) resource);
            }
            else {
                fJsonObject = createJSONObject(resource, 0);
            }
            return this;
        } catch (Exception e) {
            JSONResourceRepresentation jsonResourceRepresentation = new JSONResourceRepresentation(new ErrorResource(e),getRequest(), getRepositoryBaseURL());
            return jsonResourceRepresentation.resolve();
        }
    }

    @Override
    public void render(OutputStream outputStream) throws IOException {
        IRequestParameter jsonIndent = getParameters().getParameter(URL_PARAM_PRETTY);
        // A missing parameter, or a value such as "yes" or "1", leaves indentation off.
        boolean indent = jsonIndent != null && "true".equalsIgnoreCase(jsonIndent.getValue());//$NON-NLS-1$
        BufferedOutputStream bos = new BufferedOutputStream(outputStream);
        OutputStreamWriter out = new OutputStreamWriter(bos, getCharset());
        Object jsonObject = fJsonObject;
        if(jsonObject instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) jsonObject;
            jsonArray.serialize(out, indent);
        } else if(jsonObject instanceof JSONObject) {
            JSONObject json = (JSONObject) jsonObject;
            json.serialize(out, indent);
        } else {
            // A null tree is written as the literal null, and any other object is written with
            // toString.
            out.append(jsonObject == null ? "null" : jsonObject.toString()); //$NON-NLS-1$
        }
        // The writer is flushed but not closed, so the underlying response stream stays open for
        // the caller.
        out.flush();
    }

    /**
     * For example, a composite at level 0 with _profile=summary yields {"_meta":{...}, "<type
     * id>":{"<summary id>":{"attribute":"<path>", ...}}}, where both keys are looked up in the
     * mapping. Attribute ids in _profile that the composite does not know are skipped.
     */
    private Object createJSONObject(IResource resource, int level) throws TeamRepositoryException, BadRequestException {
        if (resource instanceof ICompositeResource) {
            ICompositeResource compositeResource = ((ICompositeResource) resource);
            JSONObject json = new JSONObject();
            List<IAttributeResource> profile = getProfile(compositeResource, level);
            for (IAttributeResource attributeResource : profile) {
                IResource valueResource = compositeResource.getChildResource(attributeResource, getParameters());
                String internalId = getMapping().getExternalAttributeId(compositeResource.getType(), attributeResource.getIdentifier());
                json.put(internalId, createAttribute(attributeResource, valueResource, level));
            }
            JSONObject typeJSON = createContainer(resource);
            String internalId = getMapping().getExternalTypeId((compositeResource).getType());
            typeJSON.put(internalId, json);
            return typeJSON;
        } else if (resource instanceof ICollectionResource) {
            ICollectionResource collectionResource = ((ICollectionResource) resource);
            JSONArray jsonArray = new JSONArray();
            // Children keep the same level, so at the top level _profile and _inline apply to
            // every element of the collection.
            for (IResource r : collectionResource.getChildResources(getParameters())) {
                jsonArray.add(createJSONObject(r, level));
            }
            JSONObject typeJSON = createContainer(resource);
            typeJSON.put(ELEMENT_COLLECTION, jsonArray);
            return typeJSON;
        } else if (resource instanceof IValueResource) {
            IValueResource valueResource = (IValueResource) resource;
            return getValue(valueResource);
        }
        // Any resource that is neither composite, collection nor value becomes JSON null.
        return null;
    }

    /**
     * Produces {"status": <HTTP code derived from the exception>, "message": <localized message>},
     * with no _meta container.
     */
    private JSONObject createErrorJSONObject(IErrorResource resource) {
        JSONObject json = new JSONObject();
        json.put(ATTRIBUTE_STATUS, ResourceUtils.getHttpStatus(resource.getException()));
        json.put(ATTRIBUTE_MESSAGE, resource.getException().getLocalizedMessage());
        return json;
    }

    private JSONObject createContainer(IResource resource) throws TeamRepositoryException, BadRequestException {
        JSONObject container = new JSONObject();
        JSONObject meta = new JSONObject();
        if (resource != null && resource.getPath() != null) {
            meta.put(ATTRIBUTE_HREF, resource.getPath().toString());
        }
        // The identity check means only the root resource gets baseUrl; nested containers carry
        // only their own hrefs.
        if(getResource() == resource) {
            meta.put(ATTRIBUTE_BASE_URL, getBaseURL());
        }
        // stateHref and locationHref are added only for composites that supply them, so they are
        // absent from collection containers.
        if (resource instanceof ICompositeResource) {
            ICompositeResource compositeResource = (ICompositeResource) resource;
            if (compositeResource.getStatePath() != null) {
                meta.put(ATTRIBUTE_STATE_HREF, compositeResource.getStatePath().toString());
            }
            Location location = compositeResource.getLocation();
            if (location != null) {
                meta.put(ATTRIBUTE_LOCATION_HREF, location.toAbsoluteUri().toString());
            }
        }
        container.put(ELEMENT_META, meta);
        return container;
    }

    /**
     * Dates become RFC 3339 strings, a Duration becomes its long value, and numbers and booleans
     * stay native. Everything else, including enums, becomes its toString text, and a null value
     * stays JSON null.
     */
    private Object getValue(IValueResource valueResource) {
        Object value = valueResource.getValue();
        if (value == null)
            return null;
        if (value instanceof Date)
            return DateUtils.formatTimeRFC3339((Date) value);
        if (value instanceof Duration)
            return ((Duration) value).longValue();
        if (value instanceof Number || value instanceof Boolean)
            return value;
        return value.toString();
    }

    private JSONObject createAttribute(IAttributeResource attributeResource, IResource valueResource, int level) throws TeamRepositoryException, BadRequestException {
        JSONObject json = new JSONObject();
        // Without a _meta parameter the profile is just "attribute", so each attribute carries its
        // path; asking for "type" adds the attribute type, and for collection attributes also
        // "collection":"true" as a string.
        List<String> metaProfile = getMetaProfile();
        if (metaProfile.contains(META_PROFILE_ATTRIBUTE)) {
            json.put(META_PROFILE_ATTRIBUTE, attributeResource.getPath().toString());
        }
        if (metaProfile.contains(META_PROFILE_TYPE)) {
            json.put(META_PROFILE_TYPE, attributeResource.getAttributeType());
            if (attributeResource.isCollection()) {
                json.put(META_PROFILE_COLLECTION, Boolean.TRUE.toString());
            }
        }
        // Complex values with a path always get a reference, whether or not their content is
        // inlined below.
        if (valueResource instanceof IComplexResource && valueResource.getPath() != null) {
            json.put(ELEMENT_REFERENCE, valueResource.getPath().toString());
        }
        // A value is inlined if it is plain or its attribute id was named in _inline. The nested
        // call runs at level + 1, where the depth profile is empty, so _inline=owner renders the
        // owner with all its attributes but shows the owner's own complex attributes only as
        // references.
        if (getDepthProfile(level).contains(attributeResource.getIdentifier()) || valueResource instanceof IValueResource) {
            json.put(ELEMENT_VALUE, createJSONObject(valueResource, level + 1));
        }
        return json;
    }

}
