/*
 * Serializes a resource tree into an XML document for one request. resolve() must run first: it
 * walks the root resource and fills an XMLHelper buffer, and render(OutputStream) then copies that
 * buffer out. Composite resources become elements named by their external type id, and each
 * visible attribute becomes a child element. Collections become "collection" elements, and value
 * resources become text. fOwner tracks the composite whose attributes are being written, so
 * attribute element names are looked up against that composite's type. An error resource is
 * rendered as an error/status/message document instead.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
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
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.IValueResource;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.resources.ErrorResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A representation that maps Resources to XML representations.
 *
 */
public class XMLResourceRepresentation extends AbstractResourceRepresentation {

    /**
     * Element and attribute names written into the document; "xml:base" is added only on the root
     * element, so relative href values resolve against the base URL.
     */
    private static final String ELEMENT_COLLECTION = "collection"; //$NON-NLS-1$
    private static final String ELEMENT_ERROR = "error"; //$NON-NLS-1$
    private static final String ELEMENT_STATUS = "status"; //$NON-NLS-1$
    private static final String ELEMENT_MESSAGE = "message"; //$NON-NLS-1$
    private static final String ATTRIBUTE_LOCATION_HREF = "locationHref"; //$NON-NLS-1$
    private static final String ATTRIBUTE_XML_BASE = "xml:base"; //$NON-NLS-1$
    private static final String ATTRIBUTE_HREF = "href"; //$NON-NLS-1$
    private static final String ATTRIBUTE_STATE_HREF = "stateHref"; //$NON-NLS-1$
    /**
     * Buffer that collects the SAX events; it is created fresh by each resolve() call and read by
     * render(OutputStream).
     */
    private XMLHelper fXMLHelper;
    /**
     * Composite whose attributes are currently being written; it is saved and restored around each
     * nested composite, so renderAttribute always sees the innermost owner.
     */
    private ICompositeResource fOwner;

    /**
     * Registered factory that builds one representation per resource and request, using the
     * repository URL of the current request as the base URL.
     */
    public static final class Handler extends AbstractService implements IRepresentationHandler {

        public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request) {
            return new XMLResourceRepresentation(resource, request, getRequestRepositoryURL());
        }
    }

    public XMLResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
        super(resource, request, baseURL);
    }

    public ContentType getContentType() {
        return ContentType.XML;
    }

    public Charset getCharset() {
        return HttpUtil.CharsetEncoding.UTF8.toCharset();
    }

    public boolean hasContent() {
        return true;
    }

    /**
     * Builds the whole document up front, so a failure can still change what is returned. An error
     * resource yields the error document, and a SAX or transformer setup failure yields a plain
     * 500 status. Any other exception is wrapped in an ErrorResource and resolved as a new XML
     * representation. Callers should render the returned object, which is this instance only on
     * success.
     */
    public IResourceRepresentation resolve() {
        try {
            fXMLHelper = new XMLHelper(getCharset());
            fXMLHelper.startDocument();
            IResourceRepresentation resolved;
            IResource resource = getResource();
            if (resource instanceof IErrorResource) {
                resolved = renderError((IErrorResource) resource);
            } else {
                // Namespace prefixes of the root type are declared before its element starts, so
                // every nested element can use them.
                startNamespaces(getResource().getType());
                // Level 0 marks the root; renderAttribute passes level + 1 when it descends into
                // an attribute's value.
                render(getResource(), 0);
                endNamespaces();
                resolved = this;
            }
            fXMLHelper.endDocument();
            return resolved;
        } catch (TransformerConfigurationException e) {
            return StatusResourceRepresentation.INTERNAL_SERVER_ERROR;
        } catch (SAXException e) {
            return StatusResourceRepresentation.INTERNAL_SERVER_ERROR;
        } catch (Exception e) {
            /* handle this error by rendering it as an error resource. */
            XMLResourceRepresentation errorRepresentation = new XMLResourceRepresentation(new ErrorResource(e), getRequest(), getRepositoryBaseURL());
            // The error representation creates its own helper, so whatever this instance had
            // written before the failure is discarded.
            return errorRepresentation.resolve();
        }
    }

    /**
     * Writes the buffered document; if resolve() never ran on this instance, fXMLHelper is null
     * and nothing is written.
     */
    public void render(OutputStream outputStream) throws IOException {
        if (fXMLHelper != null) {
            fXMLHelper.render(outputStream);
        }
    }

    /**
     * Recursively emits one resource. A null resource emits nothing, and so does a resource that
     * is none of composite, collection or value.
     */
    private void render(IResource resource, int level) throws SAXException, TeamRepositoryException, BadRequestException {
        if (resource == null) {
            return;
        }

        /* generate the typical attributes */
        AttributesImpl refAttributes = new AttributesImpl();
        if (resource.getPath() != null) {
            XMLHelper.addAttribute(refAttributes, ATTRIBUTE_HREF, resource.getPath().toString());
        }
        // Identity comparison: only the root resource carries xml:base, and nested elements
        // inherit it.
        if (getResource() == resource) {
            XMLHelper.addAttribute(refAttributes, ATTRIBUTE_XML_BASE, getBaseURL());
        }

        if (resource instanceof ICompositeResource) {

            /* add the state reference, if any */
            ICompositeResource compositeResource = (ICompositeResource) resource;
            if (compositeResource.getStatePath() != null) {
                XMLHelper.addAttribute(refAttributes, ATTRIBUTE_STATE_HREF, compositeResource.getStatePath().toString());
            }

            /* add the location reference, if any */
            Location location = compositeResource.getLocation();
            if (location != null) {
                XMLHelper.addAttribute(refAttributes, ATTRIBUTE_LOCATION_HREF,
                        location.toAbsoluteUri().toString());
            }

            /* start element */
            String externalTypeId = getMapping().getExternalTypeId(compositeResource.getType());
            // A nested composite of another type declares the prefixes that its attribute names use.
            if (!compositeResource.getType().equals(getResource().getType())) {
                startNamespaces(compositeResource.getType());
            }
            fXMLHelper.startElement(externalTypeId, refAttributes);

            // The profile for this composite and level decides which attributes are visible; only
            // those get child elements.
            List<IAttributeResource> attributes = getProfile(compositeResource, level);

            /* for each visible attribute render its child representation */
            ICompositeResource previousOwner = fOwner;
            fOwner = compositeResource;
            for (IAttributeResource attribute : attributes) {
                IResource childResource = compositeResource.getChildResource(attribute, getParameters());
                renderAttribute(attribute, childResource, level);
            }
            fOwner = previousOwner;

            /* end element */
            fXMLHelper.endElement(externalTypeId);
            return;
        }

        // Collections add no level: each child is rendered at the same level as the collection, so
        // child composites use the same depth profile as the collection itself.
        if (resource instanceof ICollectionResource) {
            ICollectionResource collectionResource = (ICollectionResource) resource;

            fXMLHelper.startElement(ELEMENT_COLLECTION, refAttributes);

            List<IResource> collectionResources = collectionResource.getChildResources(getParameters());
            for (IResource childResource : collectionResources) {
                render(childResource, level);
            }

            /* end element */
            fXMLHelper.endElement(ELEMENT_COLLECTION);
            return;
        }

        // A value resource contributes only text to the enclosing attribute element and has no
        // element of its own.
        if (resource instanceof IValueResource) {
            IValueResource valueResource = (IValueResource) resource;
            String content = getContent(valueResource);
            fXMLHelper.characters(content);
            return;
        }
    }

    /**
     * Writes an error element holding the HTTP status derived from the exception and the
     * exception's localized message. If writing fails, it falls back to a bare status
     * representation with the same status code.
     */
    private IResourceRepresentation renderError(IErrorResource resource) {
        try {

            fXMLHelper.startElement(ELEMENT_ERROR);
            fXMLHelper.startElement(ELEMENT_STATUS);
            fXMLHelper.characters(String.valueOf(ResourceUtils.getHttpStatus(resource.getException())));
            fXMLHelper.endElement(ELEMENT_STATUS);

            fXMLHelper.startElement(ELEMENT_MESSAGE);
            fXMLHelper.characters(resource.getException().getLocalizedMessage());
            fXMLHelper.endElement(ELEMENT_MESSAGE);
            fXMLHelper.endElement(ELEMENT_ERROR);
            return this;
        } catch (Exception e) {
            return new StatusResourceRepresentation(ResourceUtils.getHttpStatus(resource.getException()));
        }
    }

    /**
     * Turns a value into element text. Null becomes an empty string, and a Date is formatted as
     * RFC 3339 time. A Duration is written as its long value, and anything else uses toString().
     */
    private String getContent(IValueResource valueResource) {
        Object value = valueResource.getValue();
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            return DateUtils.formatTimeRFC3339((Date) value);
        } else if (value instanceof Duration) {
            return String.valueOf(((Duration) valueResource.getValue()).longValue());
        } else {
            return valueResource.getValue().toString();
        }
    }

    /**
     * Writes one attribute element. The meta attributes "attribute" and "type" are added only when
     * the meta profile asks for them, with "collection" added for multi-valued attributes. Complex
     * values also get an href to their own path. The value itself is nested only when the depth
     * profile for this level lists the attribute or when the value is a plain value. Otherwise the
     * element stays empty and the href serves as a link.
     */
    private void renderAttribute(IAttributeResource attribute, IResource childResource, int level)
            throws SAXException, TeamRepositoryException, BadRequestException {
        AttributesImpl xmlAttributes = new AttributesImpl();
        if(getMetaProfile().contains("attribute")){ //$NON-NLS-1$
            XMLHelper.addAttribute(xmlAttributes, "attribute", attribute.getPath() //$NON-NLS-1$
                    .toString());
        }
        if(getMetaProfile().contains("type")){ //$NON-NLS-1$
            XMLHelper.addAttribute(xmlAttributes, "type", attribute.getAttributeType()); //$NON-NLS-1$
            if (attribute.isCollection()) {
                XMLHelper.addAttribute(xmlAttributes, "collection", Boolean.TRUE.toString()); //$NON-NLS-1$
            }
        }
        
        
        /* add a reference to complex attribute values */
        if(childResource instanceof IComplexResource && childResource.getPath() != null){
            XMLHelper.addAttribute(xmlAttributes, ATTRIBUTE_HREF, childResource.getPath().toString());
        }
        
        // The element name is looked up against the type of the composite that owns the
        // attribute.
        String externalId = getMapping().getExternalAttributeId(fOwner.getType(),
                attribute.getIdentifier());
        fXMLHelper.startElement(externalId, xmlAttributes);
        // For example, a complex child whose identifier is not in getDepthProfile(level) produces
        // an empty element carrying only its href, while a value child is always written as text.
        if (getDepthProfile(level).contains(attribute.getIdentifier())
                || childResource instanceof IValueResource) {

            render(childResource, level + 1);
        }

        fXMLHelper.endElement(externalId);
    }

    /**
     * Declares the prefix mappings for the given type before its element starts, so nested
     * elements can use them.
     */
    private void startNamespaces(String type) throws SAXException, TeamRepositoryException {
        // Each key is a prefix and each value its namespace URI, in the argument order that
        // startPrefixMapping expects.
        Map<String, String> namespaceDeclarations = getMapping().getNamespaceDeclarations(type);
        for (Map.Entry<String, String> entry : namespaceDeclarations.entrySet()) {
            fXMLHelper.getHandler().startPrefixMapping(entry.getKey(), entry.getValue());
        }

    }

    private void endNamespaces() throws SAXException {
        // nothing to do
    }

}
