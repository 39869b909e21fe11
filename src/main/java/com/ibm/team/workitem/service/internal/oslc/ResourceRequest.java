/*
 * Adapts a servlet request to the resource-request view used by the OSLC handlers: body type and
 * charset, the response types the client wants, the OSLC version, and the request's parameters
 * parsed from the body and URL. Each derived value is computed on first use and cached in a field,
 * so later calls reuse it. getMultiParameters first resolves the body content type and the
 * version. The version can in turn depend on getRequestedContentTypes when no version header or
 * parameter is sent. The body is then parsed as JSON, XML, RDF or form data, and query-string
 * parameters are merged in.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.oslc.util.MediaRange;
import com.ibm.team.workitem.service.internal.oslc.util.RDFHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * Implementation of resource request matching the given {@link HttpServletRequest}.
 *
 */
public class ResourceRequest implements IResourceRequest
{
    private final HttpServletRequest fRequest;

    /**
     * Kept raw, because getRequestedContentTypes hands this exact path to the content-type
     * registry; only getOriginalPath strips the leading slash.
     */
    private final String fOriginalPath;

    /**
     * Set on first getBodyContentType call; UNKNOWN rather than null when the request sends no
     * Content-Type header.
     */
    private ContentType fBodyContentType;

    /**
     * Once built, this list is reused as is; entries keep the order in which they were found.
     */
    private List<ContentType> fRequestedContentTypes;

    /**
     * Remains null if parsing throws, so a later call to getMultiParameters tries again.
     */
    private List<RequestParameters> fParameters;

    /**
     * Filled by getOSLCVersion, either from the header or parameter or from the requested content
     * types.
     */
    private Version fVersion;

    public ResourceRequest(HttpServletRequest request) {
        fRequest = request;
        fOriginalPath = request.getPathInfo();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return fRequest.getInputStream();
    }

    @Override
    public ContentType getBodyContentType() {
        if (fBodyContentType == null) {
            String contentType = fRequest.getContentType();
            fBodyContentType = contentType == null ? ContentType.UNKNOWN : new ContentType(contentType);
        }
        return fBodyContentType;
    }

    @Override
    public Charset getBodyCharset() {
        String encoding = fRequest.getCharacterEncoding();
        // Null means the request declares no encoding; an unrecognised name makes Charset.forName
        // throw instead of returning null.
        return encoding == null ? null : Charset.forName(encoding);
    }

    @Override
    public int getBodyContentLength() {
        // The servlet API reports -1 when the length is not known.
        return fRequest.getContentLength();
    }

    @Override
    public Charset getRequestedCharset() {
        // Accept-Charset is not consulted, so no requested charset is ever derived.
        return null;
    }

    @Override
    public String getOriginalPath() {
        return ResourceUtils.removeLeadingSlash(fOriginalPath);
    }

    @Override
    public String getQueryPath() {
        // Raw, still URL-encoded query string, or null when the URL has none.
        return fRequest.getQueryString();
    }

	/**
	 * Precedence is a type bound to the path, then the _mediaType query parameter with its
	 * _selector, then every range in the Accept header. For example, an untyped path with no
	 * _mediaType and no Accept header yields a single UNKNOWN entry.
	 */
	@Override
	public List<ContentType> getRequestedContentTypes() {
    	if (fRequestedContentTypes == null) {
    	    String selector;
    	    String mediaType;
			String acceptHeader;
			MediaRange[] acceptableMediaRanges;
    	    fRequestedContentTypes = new ArrayList<ContentType>();
    	    // first try to obtain it from the typed path
			ContentTypeRegistry.TypedPath  typedPath = ContentTypeRegistry.getInstance().getTypedPath(fOriginalPath);
			ContentType pathContentType = typedPath.getContentType();
			if (ContentType.UNKNOWN.equals(pathContentType)) {
	    	    // then try to obtain it from the query parameters
				selector = fRequest.getParameter("_selector");
				mediaType = fRequest.getParameter("_mediaType");
				if (mediaType == null) {
					// then try to obtain it from the Accept header
					acceptHeader = fRequest.getHeader("Accept");
					if (acceptHeader != null) {
						acceptableMediaRanges = MediaRange.parse(acceptHeader);
						for (MediaRange mediaRange : acceptableMediaRanges) {
							// One entry per parsed range, in the order MediaRange.parse returns
							// them.
							fRequestedContentTypes.add(new ContentType(mediaRange.getType()));
						}
					} else {
						// pathContentType is UNKNOWN on this branch, so the list ends up holding
						// UNKNOWN.
						fRequestedContentTypes.add(pathContentType);
					}
				} else {
					fRequestedContentTypes.add(new ContentType(mediaType, selector));
				}
			} else {
				fRequestedContentTypes.add(pathContentType);
			}
		}
		return fRequestedContentTypes;
	}

    /**
     * The body format is chosen by OSLC version and body MIME type, and XML is read differently in
     * each case. Under the default version an XML body is parsed as a DOM document; under 2.0 the
     * same XML body is parsed as RDF. Any other version, or a body type neither branch accepts,
     * ends in UnsupportedMediaTypeException. IO failures are rethrown as BadRequestException.
     */
    @Override
    public List<RequestParameters> getMultiParameters() throws BadRequestException {
        if (fParameters == null) {
            ContentType contentType = getBodyContentType();
            Version version = getOSLCVersion();

            try {
                // These methods are treated as bodiless, so only the servlet parameter map (the
                // query string) is read.
                if ("GET".equals(fRequest.getMethod()) || "DELETE".equals(fRequest.getMethod())) {
                    // There is no body
                    fParameters = Collections.singletonList(createFromURLEncoded(version));
                } else {
                    if (OSLCCoreIdentifiers.VERSION_DEFAULT.equals(version)) {
                        if (sameMimeType(contentType, ContentType.OSLC_CHANGE_REQUEST_JSON, ContentType.OSLC_CHANGE_REQUEST_JSON2, ContentType.JSON,
                            ContentType.JSON_DEPRECATED)) {
                            fParameters = createFromJSON();
                        } else if (sameMimeType(contentType, ContentType.OSLC_CHANGE_REQUEST_XML, ContentType.OSLC_CHANGE_REQUEST_XML2, ContentType.XML)) {
                            fParameters = createFromXML();
                        } else if (sameMimeType(contentType, ContentType.FORM_URLENCODED)) {
                            // For a form-encoded body the servlet parameter map already holds both
                            // body and query parameters.
                            fParameters = Collections.singletonList(createFromURLEncoded(version));
                        }
                    } else if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(version)) {
                        if (sameMimeType(contentType, ContentType.RDF, ContentType.TURTLE, ContentType.TURTLE_PROV, ContentType.N3, ContentType.XML, ContentType.XML_APP)) {
                            fParameters = createFromRDF(contentType);
                        } else if (sameMimeType(contentType, ContentType.JSON, ContentType.JSON_DEPRECATED)) {
                            fParameters = createFromJSON();
                        } else if (sameMimeType(contentType, ContentType.SPARQL_QUERY)) {
                            // TODO: Handle SPARQL queries
                        }
                        // A SPARQL body leaves fParameters null, so it reaches the
                        // unsupported-media-type check below.
                        if (fParameters != null) {
                            // add/append parameters from query string
                            RequestParameters urlParameters = createFromURLEncoded(version);
                            // The same URL parameters are merged into every parsed resource. add
                            // is only reached for an empty list, and only the RDF and JSON-array
                            // paths return an empty list. Both return an ArrayList, so add is
                            // allowed there; the singleton lists are never empty.
                            if (!fParameters.isEmpty()) {
                                for (RequestParameters requestParameters : fParameters) {
                                    requestParameters.addParameters(urlParameters);
                                }
                            } else {
                                fParameters.add(urlParameters);
                            }
                        }
                    }
                    // Reached for an unknown version or a body type that no branch accepted.
                    if (fParameters == null) {
                        throw new UnsupportedMediaTypeException(contentType.getMimeType());
                    }
                }
            } catch (IOException e) {
                throw new BadRequestException(e.getLocalizedMessage(), e);
            }
        }
        return fParameters;
    }

    @Override
    public RequestParameters getParameters() throws BadRequestException {
        List<RequestParameters> parameters = getMultiParameters();
        // Any entries after the first are ignored by this method.
        return parameters.isEmpty() ? RequestParameters.EMPTY : parameters.get(0);
    }

    /**
     * A JSON object yields one parameter set with the query string merged in. An array yields one
     * set per element, and every element must be an object. Any other top-level value, such as a
     * number or string, is rejected as a bad request.
     */
    private List<RequestParameters> createFromJSON() throws IOException, BadRequestException {
        // Read through getReader so the request's declared charset is used for decoding.
        Object json = JSONObject.parseAny(fRequest.getReader());
        if (json instanceof JSONObject) {
            RequestParameters parameterMap = JSONParameter.createParameters((JSONObject) json, getOSLCVersion());
            String queryString = fRequest.getQueryString();
            URLParameter.createFromQueryString(parameterMap, queryString, fRequest.getCharacterEncoding());
            return Collections.singletonList(parameterMap);
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<RequestParameters> parameters = new ArrayList<RequestParameters>(array.size());
            for (Object object : array) {
                if (!(object instanceof JSONObject)) {
                    throw new BadRequestException(ResourceUtils.getIllegalValueMessage(String.valueOf(object)));
                }
                parameters.add(JSONParameter.createParameters((JSONObject) object, getOSLCVersion()));
            }
            return parameters;
        }
        throw new BadRequestException(ResourceUtils.getIllegalValueMessage(String.valueOf(json)));
    }

    private List<RequestParameters> createFromXML() throws IOException, BadRequestException {
        try {
            DocumentBuilderFactory factory = SecureDocumentBuilderFactory.newInstance();
            // Required because COLLECTION_PROPERTY is matched by namespace URI and local name,
            // which a parser that is not namespace-aware would not supply.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document xml = builder.parse(fRequest.getInputStream());
            Element root = xml.getDocumentElement();
            // A collection root turns each child element into its own parameter set, without
            // query-string merging. Any other root is treated as a single resource.
            if (OSLCIdentifiers.COLLECTION_PROPERTY.matches(root.getNamespaceURI(), root.getLocalName())) {
                NodeList entries = root.getChildNodes();
                List<RequestParameters> parameters = new ArrayList<RequestParameters>(entries.getLength());
                for (int i = 0; i < entries.getLength(); i++) {
                    Node entry = entries.item(i);
                    // Whitespace text, comments and other non-element children between entries are
                    // skipped.
                    if (entry.getNodeType() == Node.ELEMENT_NODE) {
                        RequestParameters params = XMLParameter.createParameters((Element) entry);
                        parameters.add(params);
                    }
                }
                return parameters;
            } else {
                RequestParameters parameterMap = XMLParameter.createParameters(root);
                String queryString = fRequest.getQueryString();
                URLParameter.createFromQueryString(parameterMap, queryString, fRequest.getCharacterEncoding());
                return Collections.singletonList(parameterMap);
            }
        } catch (ParserConfigurationException e) {
            throw new BadRequestException(e.getLocalizedMessage(), e);
        } catch (SAXException e) {
            // Parse errors are reported as a bad request whose message wraps the parser's own
            // text.
            throw new BadRequestException(
                NLS.bind(Messages.getClientString("ResourceRequest.MALFORMED_XML"), e.getLocalizedMessage(), new Object[0]), e); //$NON-NLS-1$
        }
    }

    private List<RequestParameters> createFromRDF(ContentType contentType) throws IOException, BadRequestException {
        Model model;
        try {
            // The request URL serves as the base URI so relative references in the body resolve
            // against it. The syntax is picked from the body content type.
            model = ModelFactory.createDefaultModel().read(fRequest.getInputStream(), fRequest.getRequestURL().toString(), RDFHelper.toReadLanguage(contentType));
        } catch (JenaException ex) {
            throw new BadRequestException(ex.getLocalizedMessage(), ex);
        }
        Property typeProperty = RDFHelper.toJena(RDFIdentifiers.TYPE, model);
        // Every distinct subject in the model, blank nodes included, becomes its own parameter
        // set, in iterator order.
        ResIterator iterator = model.listSubjects();
        List<RequestParameters> parameters = new ArrayList<RequestParameters>();
        while (iterator.hasNext()) {
            Resource subject = iterator.next();
            // Only one rdf:type statement is examined, so a subject with several types is judged
            // by whichever one is returned.
            Statement type = subject.getProperty(typeProperty);
            if (type != null && type.getObject().isResource() && "http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement".equals(type.getObject().asResource().getURI())) {
                // Top-level has <identifier> <rdf:type> <rdf:Statement>
                // <actual triples>,
                // which indicates RDF reification, which isn't interpreted.
                // Skip this subject.
                continue;
            }
            parameters.add(RDFParameter.createParameters(subject));
        }
        return parameters;
    }

    /**
     * Each value of each name is added separately. For example, a=1&a=2 makes two addParameter
     * calls under the property built from "a".
     */
    private RequestParameters createFromURLEncoded(Version version) throws IOException {
        RequestParameters parameters = new RequestParameters(version);
        Map<String, String[]> params = fRequest.getParameterMap();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                com.ibm.team.calm.foundation.common.Property property = ResourceUtils.createProperty(entry.getKey());
                parameters.addParameter(property, new URLParameter(value));
            }
        }
        return parameters;
    }

    /**
     * Returns true when the body type shares its MIME type with any candidate; with no candidates
     * it returns false.
     */
    private boolean sameMimeType(ContentType bodyContentType, ContentType... contentTypes) {
        for (ContentType contentType : contentTypes) {
            if (bodyContentType.sameMimeType(contentType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Timestamp getDateHeader(String name) {
        long value = fRequest.getDateHeader(name);
        // The servlet API returns -1 when the header is absent and throws IllegalArgumentException
        // if it cannot be parsed as a date.
        return value == -1L ? null : new Timestamp(value);
    }

    @Override
    public String getStringHeader(String name) {
        Enumeration<?> headers = fRequest.getHeaders(name);
        // Only the first value of a repeated header is returned; null when the header is absent.
        return (String) (headers.hasMoreElements() ? headers.nextElement() : null);
    }
    
    public String getMethodOverride() {
        // Not part of the interface; reads the _method parameter from the query string or form
        // body.
        return fRequest.getParameter("_method");
    }

    @Override
    public Version getOSLCVersion() {
        if (fVersion == null) {
            // The header wins over the parameter, and either wins over inference from content
            // types. The result is cached, so it is resolved once per request.
            String version = fRequest.getHeader("OSLC-Core-Version");
            if (version == null) {
                // fall back to the query parameter of the same name
                version = fRequest.getParameter("OSLC-Core-Version");
            }
            fVersion = version == null ? getVersionFromContentTypes() : new Version(version);
        }
        return fVersion;
    }
    
    /**
     * Determine version based on the first requested content type that is supported: OSLC-Core 2.0 if it is
     * an RDF format, the default version otherwise.
     */
    private Version getVersionFromContentTypes()
    {
        // The OSLC-Core 2.0 formats
        List<ContentType> rdfFormats = Arrays.asList(ContentType.RDF, ContentType.TURTLE, ContentType.TURTLE_PROV, ContentType.N3);
        List<ContentType> requestedContentTypes = getRequestedContentTypes();
        Collection<ContentType> supportedContentTypes = ResourceRepresentationRegistry.getInstance().getSupportedContentTypes();
        for (ContentType requestedContentType : requestedContentTypes)
        {
            // The first requested type that the registry supports decides the version. For
            // example, if TURTLE comes before JSON, the version is 2.0; if JSON comes first, it is
            // the default. XML is not in rdfFormats, so it gives the default version here even
            // though a 2.0 request accepts an XML body.
            if (supportedContentTypes.contains(requestedContentType))
            {
                return rdfFormats.contains(requestedContentType) ? OSLCCoreIdentifiers.VERSION_OSLC_CORE_20 : OSLCCoreIdentifiers.VERSION_DEFAULT;
            }
        }
        // Also covers the case where the only requested type is UNKNOWN.
        return OSLCCoreIdentifiers.VERSION_DEFAULT;
    }

    @Override
    public HttpServletRequest getRequest() {
        // Reading the body directly from this request bypasses the cached parameters.
        return fRequest;
    }
}
