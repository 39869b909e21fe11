/*
 * Writes a service catalog or a single service provider as an RDF/XML document in OSLC Core 2.0
 * form, and hands error resources to the inherited error rendering. render() creates a fresh
 * XMLHelper and opens the rdf:RDF root. Every private method then writes into that shared helper,
 * so each startElement must be closed by the matching endElement in reverse order. A catalog
 * writes its title, publisher and domain, then each provider in partial form. A provider requested
 * on its own is written in full: publisher, custom elements and services, whose descriptors are
 * dispatched by type to factory, query, dialog, filter, home, module or RPC blocks.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.CALMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IPublisherInfo;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceCatalogResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceDescriptor;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OSLCCoreServiceProviderRDFRepresentation extends AbstractXMLResourceRepresentation {

    /**
     * Created anew by each render call and used by every other method here, so those methods only
     * work while render is running; a later render call replaces the previous helper.
     */
    private XMLHelper fXMLHelper;

    public OSLCCoreServiceProviderRDFRepresentation(IResource resource, IResourceRequest request, ContentType requestedType,
            String baseURL) {
        super(resource, request, requestedType, baseURL);
    }

    @Override
    public Version getVersion() {
        // The same Core 2.0 version is passed when asking item service descriptions for their
        // descriptors in renderItemServiceDescription.
        return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
    }

    @Override
    public IResponseContent render() throws Exception {

        IResource resource = getResource();

        // Checked before the helper exists, so the error path never touches fXMLHelper.
        if (resource instanceof IErrorResource) {
            return renderError((IErrorResource)resource);
        }

        fXMLHelper = new XMLHelper(getContentType(), getCharset(), getNamespaceContext());

        fXMLHelper.startDocument();
        fXMLHelper.startElement(RDFIdentifiers.RDF);
        // A resource that is neither a catalog nor a provider yields an rdf:RDF root with no
        // content.
        if (resource instanceof ServiceCatalogResource) {
            render((ServiceCatalogResource)resource);
        } else if (resource instanceof ServiceProviderResource) {
            renderServiceProvider((ServiceProviderResource)resource, false);
        }
        fXMLHelper.endElement(RDFIdentifiers.RDF);
        fXMLHelper.endDocument();

        // The helper that holds the written document is itself the response content.
        return fXMLHelper;
    }

    /**
     * The catalog node is identified by rdf:about set to the catalog's own reference. Each
     * provider sits inside a serviceProvider property and is rendered partial, so the catalog
     * lists only identifying data, not publisher or services.
     */
    private void render(ServiceCatalogResource resource) throws BadRequestException, SAXException, TeamRepositoryException {
        String url = getResourceReference(resource);
        AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url);
        fXMLHelper.startElement(OSLCCoreIdentifiers.SERVICE_PROVIDER_CATALOG_RESOURCE, attributes);

        renderXMLLiteral(DublinCoreIdentifiers.TITLE, resource.getTitle());
        renderPublisher(resource.getPublisherInfo());
        renderRDFResource(OSLCCoreIdentifiers.DOMAIN, resource.getDomain());

        List<ServiceProviderResource> descriptors = resource.getServiceDescriptors();
        for (ServiceProviderResource serviceDescriptor : descriptors) {
            fXMLHelper.startElement(OSLCCoreIdentifiers.SERVICE_PROVIDER);
            renderServiceProvider(serviceDescriptor, true);
            fXMLHelper.endElement(OSLCCoreIdentifiers.SERVICE_PROVIDER);
        }

        fXMLHelper.endElement(OSLCCoreIdentifiers.SERVICE_PROVIDER_CATALOG_RESOURCE);
    }

    /**
     * Nesting is publisher property, then publisher resource, then title literal, identifier text
     * and icon. The icon is made absolute and written as an rdf:resource reference. Used both for
     * the catalog and for a fully rendered provider.
     */
    private void renderPublisher(IPublisherInfo publisherInfo) {
        fXMLHelper.startElement(DublinCoreIdentifiers.PUBLISHER);

        fXMLHelper.startElement(OSLCCoreIdentifiers.PUBLISHER_RESOURCE);

        renderXMLLiteral(DublinCoreIdentifiers.TITLE, publisherInfo.getPublisher());

        fXMLHelper.textElement(DublinCoreIdentifiers.IDENTIFIER, publisherInfo.getPublisherIdentifier());

        renderRDFResource(OSLCCoreIdentifiers.ICON, getAbsoluteURL(publisherInfo.getPublisherIcon()));

        fXMLHelper.endElement(OSLCCoreIdentifiers.PUBLISHER_RESOURCE);

        fXMLHelper.endElement(DublinCoreIdentifiers.PUBLISHER);
    }

    /**
     * partial is true for providers listed inside a catalog and false when the provider itself is
     * the requested resource.
     */
    private void renderServiceProvider(ServiceProviderResource serviceDescriptor, boolean partial) throws SAXException,
            TeamRepositoryException, BadRequestException {
        String serviceProviderExt = ".xml";
        String url = getResourceReference(serviceDescriptor);
        // The URL the client actually asked for, made absolute, decides below whether the
        // provider's about URL gets the ".xml" suffix.
        String requestedUrl = getAbsoluteURL(URI.create(getRequest().getOriginalPath()));

        // Keep the ".xml" form when the catalog or a ".xml" URL was requested
        IPath path = ResourceUtils.getResourcePath(requestedUrl);
        // The requested URL is resolved back through the registry with empty parameters only to
        // learn whether it names a catalog. For example, a requested URL ending in ".xml" turns a
        // reference ending in "/provider" into "/provider.xml", while a provider requested without
        // the suffix keeps its plain reference.
        IResource resource = ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
        if (resource instanceof ServiceCatalogResource || requestedUrl.endsWith(serviceProviderExt)) {
            url = url + serviceProviderExt;
        }
        AttributesImpl about = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url);

        fXMLHelper.startElement(OSLCCoreIdentifiers.SERVICE_PROVIDER_RESOURCE, about);

        renderXMLLiteral(DublinCoreIdentifiers.TITLE, serviceDescriptor.getTitle());
        renderRDFResource(OSLCCoreIdentifiers.DETAILS, getAbsoluteURL(serviceDescriptor.getDetailsURI()));

        // These three values are fixed for every provider: link-index discovery false, link-index
        // contributions true, and global configuration "compatible", each written as an XML
        // literal.
        renderXMLLiteral(OSLCIdentifiers.SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER, Boolean.FALSE.toString());
        renderXMLLiteral(OSLCIdentifiers.SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER, Boolean.TRUE.toString());
        renderXMLLiteral(OSLCIdentifiers.GLOBAL_CONFIGURATION_AWARE, "compatible");

        String consumerRegistry = getAbsoluteURL(serviceDescriptor.getConsumerRegistryURI());
        AttributesImpl consumerRegistryAttributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, consumerRegistry);
        // Written as an empty element carrying rdf:resource with the absolute registry URL, the
        // same shape renderRDFResource produces.
        fXMLHelper.element(OSLCIdentifiers.CONSUMER_REGISTRY, consumerRegistryAttributes);

        // Publisher, custom elements and services appear only in the full form.
        if (!partial) {
            renderPublisher(serviceDescriptor.getPublisherInfo());

            Map<Property, URI> customElements = serviceDescriptor.getCustomElements();
            // Each custom property is written as an rdf:resource pointing at its URI made
            // absolute; output order follows the map's iteration order.
            for (Map.Entry<Property, URI> entry : customElements.entrySet()) {
                renderRDFResource(entry.getKey(), getAbsoluteURL(entry.getValue()));
            }

            for (IItemServiceDescription description : serviceDescriptor.getItemServiceDescriptors()) {
                renderItemServiceDescription(description);
            }
        }

        fXMLHelper.endElement(OSLCCoreIdentifiers.SERVICE_PROVIDER_RESOURCE);
    }

    /**
     * Produces a service property wrapping a Service resource with its domain, followed by one
     * capability block per Core 2.0 descriptor.
     */
    private void renderItemServiceDescription(IItemServiceDescription itemServiceDescriptor) throws TeamRepositoryException,
            SAXException {
        fXMLHelper.startElement(OSLCCoreIdentifiers.SERVICE);
        fXMLHelper.startElement(OSLCCoreIdentifiers.SERVICE_RESOURCE);

        renderRDFResource(OSLCCoreIdentifiers.DOMAIN, itemServiceDescriptor.getDomain());

        for (ServiceDescriptor serviceDescription : itemServiceDescriptor
                .getServiceDescriptors(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20)) {
            renderDescriptor(serviceDescription);
        }

        fXMLHelper.endElement(OSLCCoreIdentifiers.SERVICE_RESOURCE);
        fXMLHelper.endElement(OSLCCoreIdentifiers.SERVICE);
    }

    /**
     * Selection and creation dialogs share one renderer and differ only in the enclosing property.
     * An unlisted type throws IllegalStateException, which aborts rendering with elements still
     * open.
     */
    private void renderDescriptor(ServiceDescriptor serviceDescriptor) throws SAXException {
        switch (serviceDescriptor.getType()) {
        case FACTORY:
            renderFactory(serviceDescriptor);
            break;
        case QUERY:
            renderQuery(serviceDescriptor);
            break;
        case SELECTION_DIALOG:
            renderDialog(serviceDescriptor, OSLCCoreIdentifiers.SELECTION_DIALOG);
            break;
        case CREATION_DIALOG:
            renderDialog(serviceDescriptor, OSLCCoreIdentifiers.CREATION_DIALOG);
            break;
        case FILTER:
            renderFilter(serviceDescriptor);
            break;
        case HOME:
            renderHome(serviceDescriptor);
            break;
        case MODULE:
            renderModule(serviceDescriptor);
            break;
        case RPC:
            renderRPC(serviceDescriptor);
            break;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * The creation URI is made absolute and written as oslc:creation; resource types are included.
     */
    private void renderFactory(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri = getAbsoluteURL(serviceDescriptor.getURI());
        renderGeneric(serviceDescriptor, OSLCCoreIdentifiers.CREATION_FACTORY, OSLCCoreIdentifiers.CREATION_FACTORY_RESOURCE,
                OSLCCoreIdentifiers.CREATION, uri, true);
    }

    /**
     * Same layout as a factory, but the absolute URI goes under queryBase.
     */
    private void renderQuery(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri = getAbsoluteURL(serviceDescriptor.getURI());
        renderGeneric(serviceDescriptor, OSLCCoreIdentifiers.QUERY_CAPABILITY, OSLCCoreIdentifiers.QUERY_CAPABILITY_RESOURCE,
                OSLCCoreIdentifiers.QUERY_BASE, uri, true);
    }

    /**
     * Same layout with the CALM filter element names; resource types are included.
     */
    private void renderFilter(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri = getAbsoluteURL(serviceDescriptor.getURI());
        renderGeneric(serviceDescriptor, CALMIdentifiers.FILTER, CALMIdentifiers.FILTER_RESOURCE, CALMIdentifiers.FILTER_BASE, uri, true);
    }

    /**
     * Modules, like homes below, pass false so their resource types are left out.
     */
    private void renderModule(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri = getAbsoluteURL(serviceDescriptor.getURI());
        renderGeneric(serviceDescriptor, CALMIdentifiers.MODULE, CALMIdentifiers.MODULE_RESOURCE, CALMIdentifiers.MODULE_DEFINITION, uri,
                false);
    }

    /**
     * The absolute URI is written under the home web property, without resource types or the
     * uri-property variations used by factories.
     */
    private void renderHome(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri = getAbsoluteURL(serviceDescriptor.getURI());
        renderGeneric(serviceDescriptor, CALMIdentifiers.HOME, CALMIdentifiers.HOME_RESOURCE, CALMIdentifiers.HOME_WEB, uri, false);
    }

    /**
     * Unlike renderGeneric, resource types are always written and shapes never are. The size hints
     * come from the descriptor's original width and height strings.
     */
    private void renderDialog(ServiceDescriptor serviceDescriptor, Property property) throws SAXException {
        fXMLHelper.startElement(property);
        fXMLHelper.startElement(OSLCCoreIdentifiers.DIALOG_RESOURCE);

        renderCommonElements(serviceDescriptor);

        for (String resourceType : serviceDescriptor.getResourceTypes()) {
            renderRDFResource(OSLCCoreIdentifiers.RESOURCE_TYPE, resourceType);
        }

        renderRDFResource(OSLCCoreIdentifiers.DIALOG, getAbsoluteURL(serviceDescriptor.getURI()));
        fXMLHelper.textElement(OSLCCoreIdentifiers.HINT_WIDTH, serviceDescriptor.getPreferredSize().getOriginalWidthString());
        fXMLHelper.textElement(OSLCCoreIdentifiers.HINT_HEIGHT, serviceDescriptor.getPreferredSize().getOriginalHeightString());

        fXMLHelper.endElement(OSLCCoreIdentifiers.DIALOG_RESOURCE);
        fXMLHelper.endElement(property);
    }

    /**
     * The URI is not made absolute here; only its fragment is written, as the RPC argument, next
     * to the service id.
     */
    private void renderRPC(ServiceDescriptor serviceDescriptor) {

        fXMLHelper.startElement(CALMIdentifiers.RPC);
        fXMLHelper.startElement(CALMIdentifiers.RPC_RESOURCE);

        renderCommonElements(serviceDescriptor);

        fXMLHelper.textElement(CALMIdentifiers.RPC_SERVICE, serviceDescriptor.getServiceId());
        fXMLHelper.textElement(CALMIdentifiers.RPC_ARG, serviceDescriptor.getURI().getFragment());

        fXMLHelper.endElement(CALMIdentifiers.RPC_RESOURCE);
        fXMLHelper.endElement(CALMIdentifiers.RPC);
    }

    /**
     * Order inside the typed node: common elements, resource types if requested, each shape URI
     * made absolute, then uriProperty with the given uri. The two elements close in reverse order
     * of opening.
     */
    private void renderGeneric(ServiceDescriptor serviceDescriptor, Property element, Property type, Property uriProperty, String uri,
            boolean includeResourceType) throws SAXException {

        fXMLHelper.startElement(element);
        fXMLHelper.startElement(type);

        renderCommonElements(serviceDescriptor);

        if (includeResourceType) {
            for (String resourceType : serviceDescriptor.getResourceTypes()) {
                renderRDFResource(OSLCCoreIdentifiers.RESOURCE_TYPE, resourceType);
            }
        }

        for (URI shapeURI : serviceDescriptor.getShapeURIs()) {
            renderRDFResource(OSLCCoreIdentifiers.RESOURCE_SHAPE, getAbsoluteURL(shapeURI));
        }

        renderRDFResource(uriProperty, uri);

        fXMLHelper.endElement(type);
        fXMLHelper.endElement(element);
    }

    /**
     * Title is always written as a literal; the label is only written when it is not null.
     */
    private void renderCommonElements(ServiceDescriptor serviceDescriptor) {
        renderXMLLiteral(DublinCoreIdentifiers.TITLE, serviceDescriptor.getTitle());

        if (serviceDescriptor.getShortLabel() != null) {
            fXMLHelper.textElement(OSLCCoreIdentifiers.LABEL, serviceDescriptor.getShortLabel());
        }

        // The default usage is written first when isDefault is true, and the loop skips that URI
        // in getUsages so it never appears twice. For example, isDefault true with usages
        // [default, X] gives default then X; isDefault false with usages [default] gives no usage
        // at all.
        if (serviceDescriptor.isDefault()) {
            renderRDFResource(OSLCCoreIdentifiers.USAGE, "http://open-services.net/ns/core#default");
        }
        if (serviceDescriptor.getUsages() != null) {
            for (String usage : serviceDescriptor.getUsages()) {
                if (!"http://open-services.net/ns/core#default".equals(usage)) {
                    renderRDFResource(OSLCCoreIdentifiers.USAGE, usage);
                }
            }
        }
    }

    /**
     * Writes an empty property element whose only content is an rdf:resource attribute holding the
     * given URI.
     */
    private void renderRDFResource(Property property, String uri) {
        AttributesImpl rdfResource = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, uri);
        fXMLHelper.element(property, rdfResource);
    }

    /**
     * rdf:parseType="Literal" makes RDF readers treat the text as an XML literal instead of a
     * plain string.
     */
    private void renderXMLLiteral(Property property, String text) {
        AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.PARSE_TYPE, "Literal");
        fXMLHelper.textElement(property, attributes, text);
    }

}
