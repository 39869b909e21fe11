/*
 * Serialises a service descriptor resource as an XML document, or delegates to the error renderer
 * when the resource is an error. The public render() builds a fresh XMLHelper, then streams
 * elements through it: a document root with a header, then a versioned changeRequests container
 * with one child per descriptor, chosen by descriptor type. All private methods write into the
 * shared fXMLHelper field, so they only work after render() has created it. Each start element is
 * closed in reverse order before the document is ended.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.Namespaces;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceDescriptor;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceDescriptorResource;

import java.net.URI;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLServiceDescriptorRepresentation extends AbstractXMLResourceRepresentation {

    /**
     * Created anew on each call to render() and used by every private render method; it is null
     * until the first non-error render.
     */
    private XMLHelper fXMLHelper;

    public XMLServiceDescriptorRepresentation(IResource aResource , IResourceRequest aResourceRequest, String aBaseURL) {
        // The same content type constant is returned by getContentType(), so the superclass and
        // callers agree on the media type.
        super(aResource, aResourceRequest, ContentType.OSLC_SERVICE_XML, aBaseURL);
    }
    
    @Override
    public ContentType getContentType() {
        return ContentType.OSLC_SERVICE_XML;
    }

    public IResponseContent render() throws Exception {

        IResource resource = getResource();

        // Error resources are handled before the helper is built, so fXMLHelper is left untouched
        // on this path.
        if(resource instanceof IErrorResource) {
            return renderError( (IErrorResource) resource);
        }                
        
        // These four namespace URIs are handed to Namespaces.getNamespaces, and every element and
        // attribute written below uses one of them.
        String[] defaultNamespaces = new String[]{"http://open-services.net/xmlns/cm/1.0/",
                "http://purl.org/dc/terms/",
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
                "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"};       
        fXMLHelper = new XMLHelper(getContentType(), getCharset(), Namespaces.getNamespaces(defaultNamespaces));  
        
        fXMLHelper.startDocument();
        // The cast throws ClassCastException for any non-error resource that is not a
        // ServiceDescriptorResource.
        render((ServiceDescriptorResource) resource);
        fXMLHelper.endDocument();
        
        // The helper holds the finished document and is returned directly as the response content.
        return fXMLHelper;
    }

    private void render(ServiceDescriptorResource resource) throws BadRequestException, SAXException,
            TeamRepositoryException
    {
        
        String url = getResourceReference(resource);
        // The about attribute is the resource reference with ".xml" appended, so a reference
        // ending in "/services" becomes "/services.xml".
        AttributesImpl descriptorAttributes = fXMLHelper.createAttribute( "http://www.w3.org/1999/02/22-rdf-syntax-ns#" , "about"  ,url +".xml");        
        
        fXMLHelper.startElement( "http://open-services.net/xmlns/cm/1.0/" , "ServiceDescriptor" , descriptorAttributes );

        // The header is written inside ServiceDescriptor but before changeRequests, so title,
        // description and contributor precede the descriptor list.
        renderHeader(resource);   
        AttributesImpl attributes = fXMLHelper.createAttribute( "http://open-services.net/xmlns/cm/1.0/" , "version" , resource.getVersion()  );
        fXMLHelper.startElement("http://open-services.net/xmlns/cm/1.0/", "changeRequests" , attributes );
        
        List<ServiceDescriptor> descriptors = resource.getServiceDescriptors();
        // Descriptors are written in list order, and an empty list yields an empty changeRequests
        // element.
        for (ServiceDescriptor serviceDescriptor : descriptors) {
            renderDescriptor(serviceDescriptor);
        }
        fXMLHelper.endElement("http://open-services.net/xmlns/cm/1.0/", "changeRequests");

        fXMLHelper.endElement( "http://open-services.net/xmlns/cm/1.0/" , "ServiceDescriptor" );
    }

    /**
     * Writes the title and description, then a contributor element that nests a title, an
     * identifier and an icon URL.
     */
    private void renderHeader(ServiceDescriptorResource resource) throws SAXException, TeamRepositoryException,
            BadRequestException
    {
        fXMLHelper.startElement("http://purl.org/dc/terms/" , "title");
        fXMLHelper.characters(resource.getTitle());
        fXMLHelper.endElement("http://purl.org/dc/terms/" , "title");

        fXMLHelper.startElement("http://purl.org/dc/terms/" , "description");
        fXMLHelper.characters(resource.getDescription());
        fXMLHelper.endElement("http://purl.org/dc/terms/" , "description");

        fXMLHelper.startElement("http://purl.org/dc/terms/" , "contributor");

        fXMLHelper.startElement("http://purl.org/dc/terms/" , "title");
        fXMLHelper.characters(resource.getContributorTitle());
        fXMLHelper.endElement("http://purl.org/dc/terms/" , "title");

        fXMLHelper.startElement("http://purl.org/dc/terms/" , "identifier");
        fXMLHelper.characters(resource.getContributorIdentifier());
        fXMLHelper.endElement("http://purl.org/dc/terms/" , "identifier");

        fXMLHelper.startElement("http://open-services.net/xmlns/cm/1.0/" , "icon");
        // Unlike the other header values, the icon is passed through getAbsoluteURL before being
        // written.
        fXMLHelper.characters(getAbsoluteURL(resource.getContributorIcon()));
        fXMLHelper.endElement("http://open-services.net/xmlns/cm/1.0/" , "icon");
        
        fXMLHelper.endElement("http://purl.org/dc/terms/" , "contributor");
    }

    /**
     * Each descriptor type maps to one renderer; both dialog types share renderDialog and differ
     * only in the element name passed in.
     */
    private void renderDescriptor(ServiceDescriptor serviceDescriptor) throws SAXException {
        ServiceDescriptor.Type type = serviceDescriptor.getType();
        switch (type) {
        case FACTORY:
            renderFactory(serviceDescriptor);
            break;
        case QUERY:
            renderQuery(serviceDescriptor);
            break;
        case SELECTION_DIALOG:
            renderDialog(serviceDescriptor, "selectionDialog");
            break;
        case CREATION_DIALOG:
            renderDialog(serviceDescriptor , "creationDialog");
            break;
        case FILTER:
            renderFilter(serviceDescriptor);
            break;
        case HOME:
            renderHome(serviceDescriptor);
            break;
        // Descriptor types without a renderer are rejected
        default:
            // An unmapped type aborts the render with IllegalStateException, leaving the document
            // unfinished.
            throw new IllegalStateException();
        }
    }
    
    private void renderHome(ServiceDescriptor serviceDescriptor) throws SAXException {
        fXMLHelper.startElement( "http://open-services.net/xmlns/cm/1.0/" , "home");
        {
            renderTitle(serviceDescriptor);
            // Home and dialog URIs go through getAbsoluteURL, while filter, query and factory URIs
            // go through getOSLCURIReference.
            renderURI(getAbsoluteURL(serviceDescriptor.getURI()));
        }
        fXMLHelper.endElement( "http://open-services.net/xmlns/cm/1.0/" , "home");
    }
    
    private void renderFilter(ServiceDescriptor serviceDescriptor) throws SAXException {
        // The id attribute is set from getIdentifier() without the null check that renderDialog
        // and renderFactory apply.
        Attributes attributes = fXMLHelper.createAttribute("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id",serviceDescriptor.getIdentifier());        
        fXMLHelper.startElement( "http://galbenia.net/xmlns/prod/jazz/calm/1.0/" , "filter" , attributes);
        {
            renderTitle(serviceDescriptor);
            // A filter writes its url element in the fourth default namespace rather than the cm
            // namespace used by the other descriptor types.
            renderURI(getOSLCURIReference(serviceDescriptor.getURI()) , "http://galbenia.net/xmlns/prod/jazz/calm/1.0/");
        }
        fXMLHelper.endElement( "http://galbenia.net/xmlns/prod/jazz/calm/1.0/" , "filter");
    }
    
    private void renderQuery(ServiceDescriptor serviceDescriptor) throws SAXException {        
        fXMLHelper.startElement( "http://open-services.net/xmlns/cm/1.0/" , "simpleQuery");
        {
            renderTitle(serviceDescriptor);
            renderURI(getOSLCURIReference(serviceDescriptor.getURI()));
        }
        fXMLHelper.endElement( "http://open-services.net/xmlns/cm/1.0/" , "simpleQuery");
    }

    /**
     * The identifier argument is the local element name, either "selectionDialog" or
     * "creationDialog".
     */
    private void renderDialog(ServiceDescriptor serviceDescriptor, String identifier) throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
        // The default attribute is added only when isDefault() is true, so its value is always
        // "true" and is absent otherwise.
        if (serviceDescriptor.isDefault()) {
            fXMLHelper.addAttribute(attributes , "http://open-services.net/xmlns/cm/1.0/" , "default" , Boolean.toString(serviceDescriptor.isDefault()));
        }
        if(serviceDescriptor.getIdentifier() != null) {
            fXMLHelper.addAttribute(attributes, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id",serviceDescriptor.getIdentifier());
        }
        // The width and height hints are optional attributes, written only when the descriptor
        // supplies them.
        if( serviceDescriptor.getPreferredWidth() != null ) { 
            fXMLHelper.addAttribute(attributes, "http://open-services.net/xmlns/cm/1.0/", "hintWidth", serviceDescriptor.getPreferredWidth());
        }
        if( serviceDescriptor.getPreferredHeight() != null ) {
            fXMLHelper.addAttribute(attributes, "http://open-services.net/xmlns/cm/1.0/", "hintHeight", serviceDescriptor.getPreferredHeight());
        }
        
        fXMLHelper.startElement( "http://open-services.net/xmlns/cm/1.0/" , identifier , attributes);
        {
            renderTitle(serviceDescriptor);
            URI uri = serviceDescriptor.getURI();
                renderURI(getAbsoluteURL(uri));
        }
        fXMLHelper.endElement( "http://open-services.net/xmlns/cm/1.0/" , identifier);
    }

    /**
     * Builds the same default and id attributes as renderDialog but has no size hints.
     */
    private void renderFactory(ServiceDescriptor serviceDescriptor) throws SAXException {
        AttributesImpl attributes = new AttributesImpl();
        if (serviceDescriptor.isDefault()) {
            fXMLHelper.addAttribute( attributes , "http://open-services.net/xmlns/cm/1.0/" , "default" , Boolean.toString(serviceDescriptor.isDefault()));
        }
        if(serviceDescriptor.getIdentifier() != null) {
            fXMLHelper.addAttribute(attributes , "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id",serviceDescriptor.getIdentifier());
        }
        
        fXMLHelper.startElement( "http://open-services.net/xmlns/cm/1.0/" , "factory" , attributes);
        {
            renderTitle(serviceDescriptor);
            renderURI(getOSLCURIReference(serviceDescriptor.getURI()));
        }
        fXMLHelper.endElement( "http://open-services.net/xmlns/cm/1.0/" , "factory");
    }

    /**
     * Every descriptor type writes its title first, so it comes before the url element in each
     * block.
     */
    private void renderTitle(ServiceDescriptor serviceDescriptor) throws SAXException {
        fXMLHelper.startElement("http://purl.org/dc/terms/", "title");
        fXMLHelper.characters(serviceDescriptor.getTitle());
        fXMLHelper.endElement("http://purl.org/dc/terms/", "title"); 
    }
    
    /**
     * Defaults the url element to the cm namespace; only renderFilter uses the two-argument form
     * with another namespace.
     */
    private void renderURI(String uri) throws SAXException {
        renderURI(uri, "http://open-services.net/xmlns/cm/1.0/");
    }

    private void renderURI(String uri, String nsUri) throws SAXException {
        fXMLHelper.startElement(nsUri, "url"); 
        // Calling toString() on a String returns the same value, but a null uri throws
        // NullPointerException here.
        fXMLHelper.characters(uri.toString());
        fXMLHelper.endElement(nsUri, "url"); 
    }
}
