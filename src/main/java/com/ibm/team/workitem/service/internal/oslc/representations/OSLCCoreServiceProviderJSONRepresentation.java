/*
 * Builds OSLC Core 2.0 JSON documents for a service provider catalog, a single service provider,
 * or an error resource, and wraps the result as response content. render picks a branch by the
 * runtime type of the resource. A catalog lists each of its providers through
 * renderServiceProvider in partial form. A full provider adds its publisher and one service object
 * per item service description. Each service descriptor is routed twice by its type:
 * getDescriptorProperty picks the key it is grouped under, and renderDescriptor picks which render
 * method builds its body, most of them through renderGeneric and renderCommonElements.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.CALMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IPublisherInfo;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceCatalogResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceDescriptor;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * JSON representation of OSLC-Core services
 *
 */
public class OSLCCoreServiceProviderJSONRepresentation extends
        AbstractOSLCCoreJSONRepresentation {

    /**
     * The content type is always JSON; the resource, request and base URL are handed to the
     * superclass, whose getAbsoluteURL and getResourceReference turn relative URIs into full ones.
     */
    public OSLCCoreServiceProviderJSONRepresentation(IResource resource, IResourceRequest request, String baseURL) {
        super(resource, request, ContentType.JSON, baseURL);
    }

    /**
     * Every document built here reports OSLC Core 2.0, matching the version used to select
     * descriptors in renderItemServiceDescription.
     */
    @Override
    public Version getVersion() {
        return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
    }

    @Override
    public IResponseContent render() throws Exception {
        // Error resources are checked first, so an error is rendered through renderError even if
        // it also matched a catalog or provider type.
        IResource resource = getResource();
        JSONObject jsonObject = null;
        if (resource instanceof IErrorResource) {
            jsonObject = renderError(resource);
        } else if (resource instanceof ServiceCatalogResource) {
            jsonObject = render((ServiceCatalogResource)resource);
        } else if (resource instanceof ServiceProviderResource) {
            // A provider requested on its own is rendered in full (partial is false), including
            // its publisher and services.
            jsonObject = renderServiceProvider((ServiceProviderResource)resource, false);
        }
        // Prefixes are added only to a built object; a resource of any other type leaves
        // jsonObject null, and that null is passed on to JSONContent.
        if (jsonObject != null) {
            jsonObject.put(OSLCCoreIdentifiers.PREFIXES.getName(), getPrefixes());
        }
        return new JSONContent(getContentType(), getCharset(), jsonObject, isPrettyPrintEnabled());
    }

    private JSONObject render(ServiceCatalogResource resource) throws BadRequestException, SAXException, TeamRepositoryException {
        JSONObject catalog=new JSONObject();
        addRDFType(catalog, OSLCCoreIdentifiers.SERVICE_PROVIDER_CATALOG_RESOURCE.toString());
        String url = getResourceReference(resource);
        catalog.put(getQualifiedId(RDFIdentifiers.ABOUT),url);
        catalog.put(getQualifiedId(DublinCoreIdentifiers.TITLE),resource.getTitle());
        JSONObject publisher = renderPublisher(resource.getPublisherInfo());
        catalog.put(getQualifiedId(DublinCoreIdentifiers.PUBLISHER), publisher);

        // The catalog's domain is written as a one-element array of RDF resources, whereas a
        // service's domain in renderItemServiceDescription is a single resource object.
        JSONArray domains = new JSONArray(1);
        domains.add(renderRDFResource(resource.getDomain())); 
        catalog.put(getQualifiedId(OSLCCoreIdentifiers.DOMAIN), domains);

        JSONArray serviceProviders = new JSONArray();
        catalog.put(getQualifiedId(OSLCCoreIdentifiers.SERVICE_PROVIDER), serviceProviders);

        List descriptors=resource.getServiceDescriptors();
        for(Iterator iter=descriptors.iterator();iter.hasNext();){
            // Each catalog descriptor entry is cast to ServiceProviderResource; an entry of
            // another type throws ClassCastException and aborts the whole render.
            ServiceProviderResource serviceDescriptor = (ServiceProviderResource) iter.next();
            
            // Catalog entries are partial: they carry about, type, title, link flags and details,
            // but no publisher and no services, so clients must fetch each provider URL for those.
            JSONObject serviceProvider = renderServiceProvider(serviceDescriptor, true);            
            serviceProviders.add(serviceProvider);
        }  
        return catalog;
    }

    private JSONObject renderPublisher(IPublisherInfo publisherInfo) {
        JSONObject publisher = new JSONObject();
        addRDFType(publisher, OSLCCoreIdentifiers.PUBLISHER_RESOURCE.toString());
        publisher.put(getQualifiedId(DublinCoreIdentifiers.TITLE),publisherInfo.getPublisher()); 
        publisher.put(getQualifiedId(DublinCoreIdentifiers.IDENTIFIER),publisherInfo.getPublisherIdentifier());
        // The publisher icon URI is made absolute before being wrapped as an RDF resource.
        publisher.put(getQualifiedId(OSLCCoreIdentifiers.ICON), renderRDFResource(getAbsoluteURL(publisherInfo.getPublisherIcon()))); 
        return publisher;
    }

    /**
     * When partial is true, the publisher and service sections are skipped; everything up to the
     * details array is written in both modes.
     */
    private JSONObject renderServiceProvider(
            ServiceProviderResource serviceDescriptor, boolean partial)
            throws SAXException, TeamRepositoryException, BadRequestException {

        JSONObject serviceProvider = new JSONObject();
        String url=getResourceReference(serviceDescriptor);
        serviceProvider.put(getQualifiedId(RDFIdentifiers.ABOUT),url);
        addRDFType(serviceProvider,OSLCCoreIdentifiers.SERVICE_PROVIDER_RESOURCE.toString());
        serviceProvider.put(getQualifiedId(DublinCoreIdentifiers.TITLE),serviceDescriptor.getTitle());

        // These flags are written as the strings "false" and "true", not as JSON booleans.
        serviceProvider.put(getQualifiedId(OSLCIdentifiers.SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER), Boolean.FALSE.toString());
        serviceProvider.put(getQualifiedId(OSLCIdentifiers.SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER), Boolean.TRUE.toString());
        serviceProvider.put(getQualifiedId(OSLCIdentifiers.GLOBAL_CONFIGURATION_AWARE), "compatible");

        JSONArray details = new JSONArray(1);
        // Details hold exactly one entry, the provider's details URI made absolute.
        details.add(renderRDFResource(getAbsoluteURL(serviceDescriptor.getDetailsURI()))); 
        serviceProvider.put(getQualifiedId(OSLCCoreIdentifiers.DETAILS),details);

        if(!partial){
            JSONObject publisher= renderPublisher(serviceDescriptor.getPublisherInfo());           
            serviceProvider.put(getQualifiedId(DublinCoreIdentifiers.PUBLISHER), publisher);

            JSONArray services = new JSONArray();
            serviceProvider.put(getQualifiedId(OSLCCoreIdentifiers.SERVICE),services);
            // One service object is added per item service description, in the order the provider
            // returns them.
            for (IItemServiceDescription description : serviceDescriptor.getItemServiceDescriptors()){
                JSONObject serviceDescriptions = renderItemServiceDescription(description);
                services.add(serviceDescriptions);
            }
        }
        return serviceProvider;
    }

    private JSONObject renderItemServiceDescription(
            IItemServiceDescription itemServiceDescriptor) throws TeamRepositoryException, SAXException {
        JSONObject service=new JSONObject();
        addRDFType(service, OSLCCoreIdentifiers.SERVICE_RESOURCE.toString());
        service.put(getQualifiedId(OSLCCoreIdentifiers.DOMAIN), renderRDFResource(itemServiceDescriptor.getDomain()));

        // Only descriptors registered for OSLC Core 2.0 are listed for this service.
        Iterator serviceDescriptorsIter=itemServiceDescriptor.getServiceDescriptors(
                OSLCCoreIdentifiers.VERSION_OSLC_CORE_20).iterator();
        for(Iterator iter=serviceDescriptorsIter;iter.hasNext();){
            ServiceDescriptor serviceDescription = (ServiceDescriptor)iter.next();
            // The property key groups descriptors of the same kind: two QUERY descriptors both
            // land in one array under the query capability key, created on the first and appended
            // to on the second.
            Property property = getDescriptorProperty(serviceDescription);
            if (null!=property)
            {
	            String string = getQualifiedId(property);
	            // Values under these keys are only ever put here as JSONArray, so the cast holds
	            // for keys this loop created.
	            JSONArray array = (JSONArray) service.get(string);
	            if (array == null) {
	                array = new JSONArray();
	                service.put(string, array);
	            }
	            JSONObject descriptor = renderDescriptor(serviceDescription);
                array.add(descriptor);
            }
        }

        return service;
    }

    /**
     * Factories, queries, filters and dialogs pass true so their resource types are listed;
     * modules and homes pass false and carry none.
     */
    private JSONObject renderFactory(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri=getAbsoluteURL(serviceDescriptor.getURI()); 
        return renderGeneric(serviceDescriptor,
                OSLCCoreIdentifiers.CREATION_FACTORY_RESOURCE,
                OSLCCoreIdentifiers.CREATION,
                uri,
                true); 
    }

    private JSONObject renderQuery(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri=getAbsoluteURL(serviceDescriptor.getURI());
        return renderGeneric(serviceDescriptor, 
                OSLCCoreIdentifiers.QUERY_CAPABILITY_RESOURCE, 
                OSLCCoreIdentifiers.QUERY_BASE, 
                uri, 
                true); 
    }

    private JSONObject renderFilter(ServiceDescriptor serviceDescriptor) {
        String uri=getAbsoluteURL(serviceDescriptor.getURI());
        return renderGeneric(serviceDescriptor, 
                CALMIdentifiers.FILTER_RESOURCE, 
                CALMIdentifiers.FILTER_BASE, 
                uri, 
                true); 
    }

    private JSONObject renderModule(ServiceDescriptor serviceDescriptor) {
        String uri=getAbsoluteURL(serviceDescriptor.getURI()); 
        return renderGeneric(serviceDescriptor, 
                CALMIdentifiers.MODULE_RESOURCE,
                CALMIdentifiers.MODULE_DEFINITION,
                uri,
                false);
    }

    private JSONObject renderHome(ServiceDescriptor serviceDescriptor) {
        String uri=getAbsoluteURL(serviceDescriptor.getURI()); 
        return renderGeneric(serviceDescriptor, 
                CALMIdentifiers.HOME_RESOURCE,
                CALMIdentifiers.HOME_WEB,
                uri,
                false);
    }

    private JSONObject renderDialog(ServiceDescriptor serviceDescriptor) throws SAXException {
        String uri=getAbsoluteURL(serviceDescriptor.getURI());
        JSONObject dialog=renderGeneric(serviceDescriptor, 
                OSLCCoreIdentifiers.DIALOG_RESOURCE, 
                OSLCCoreIdentifiers.DIALOG, 
                uri, 
                true); 
        // Dialog size hints come from the descriptor's preferred size as its original width and
        // height strings.
        dialog.put(getQualifiedId(OSLCCoreIdentifiers.HINT_WIDTH),serviceDescriptor.getPreferredSize().getOriginalWidthString());
        dialog.put(getQualifiedId(OSLCCoreIdentifiers.HINT_HEIGHT),serviceDescriptor.getPreferredSize().getOriginalHeightString());
        return dialog;
    }

    private JSONObject renderRpc(ServiceDescriptor serviceDescriptor) throws SAXException {
        // The RPC descriptor passes a null URI, so renderGeneric writes an RDF resource with a
        // null value under RPC_ARG; the next lines then put RPC_ARG again with the URI fragment as
        // a plain string.
        JSONObject rpc = renderGeneric(serviceDescriptor, 
                CALMIdentifiers.RPC_RESOURCE, 
                CALMIdentifiers.RPC_ARG, 
                null,
                false);
        rpc.put(getQualifiedId(CALMIdentifiers.RPC_SERVICE),serviceDescriptor.getServiceId());
        // Only the fragment of the descriptor URI is written as the argument; for a URI ending in
        // "#run" the value is "run".
        rpc.put(getQualifiedId(CALMIdentifiers.RPC_ARG),serviceDescriptor.getURI().getFragment());
        return rpc;
    }

    /**
     * Builds the body shared by every descriptor kind: the RDF type, the URI under uriProperty,
     * optional resource types, any resource shapes, then title, label and usages through
     * renderCommonElements.
     */
    private JSONObject renderGeneric(ServiceDescriptor serviceDescriptor,
            Property type,
            Property uriProperty,
            String uri,
            boolean includeResourceType) {
        JSONObject object=new JSONObject();
        addRDFType(object, type.toString());
        object.put(getQualifiedId(uriProperty),renderRDFResource(uri));
        if (includeResourceType)
        {
	        JSONArray resourceTypes = new JSONArray();
	        // Each resource type string is wrapped as its own RDF resource, so a descriptor with
	        // two types yields a two-element array.
	        String [] array = serviceDescriptor.getResourceTypes();
	        for(String resourceType:array){
	            resourceTypes.add(renderRDFResource(resourceType));
	        }
	        object.put(getQualifiedId(OSLCCoreIdentifiers.RESOURCE_TYPE), resourceTypes);
        }
        for (URI shapeURI : serviceDescriptor.getShapeURIs())
        {
            // A single shape is written as one resource; with several shape URIs they are all
            // kept together in an array under the same key.
            String shapeKey = getQualifiedId(OSLCCoreIdentifiers.RESOURCE_SHAPE);
            JSONObject shape = renderRDFResource(getAbsoluteURL(shapeURI));
            Object existing = object.get(shapeKey);
            if (existing == null) {
                object.put(shapeKey, shape);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).add(shape);
            } else {
                JSONArray shapes = new JSONArray();
                // The shape stored earlier goes in before the new one, keeping shapes in
                // descriptor order: with shapes A then B the key ends up holding [A, B], and a
                // third shape C is appended to give [A, B, C].
                shapes.add(existing);
                shapes.add(shape);
                object.put(shapeKey, shapes);
            }
        }
        renderCommonElements(object, serviceDescriptor);
        return object;
    }

    private void renderCommonElements(JSONObject object,
            ServiceDescriptor serviceDescriptor) {
        // Title is always written; the label key is added only when the descriptor has a short
        // label.
        object.put(getQualifiedId(DublinCoreIdentifiers.TITLE), serviceDescriptor.getTitle());
        if (serviceDescriptor.getShortLabel() != null) {
            object.put(getQualifiedId(OSLCCoreIdentifiers.LABEL), serviceDescriptor.getShortLabel());
        }
        
        // The default usage URI is added first when the descriptor is marked default, and the loop
        // below skips that same URI in the usages list. With isDefault true and usages [default,
        // X], the result is [default, X] with no duplicate. With isDefault false and usages
        // [default], the array stays empty.
        JSONArray usages=new JSONArray();
        if(serviceDescriptor.isDefault()){
            usages.add(renderRDFResource("http://open-services.net/ns/core#default"));
        }
        if(serviceDescriptor.getUsages()!=null){
            String[] array = serviceDescriptor.getUsages();
			for(String usage:array){
                if(!"http://open-services.net/ns/core#default".equals(usage))
                    usages.add(renderRDFResource(usage));
            }
        }
        if(serviceDescriptor.getUsages() != null)
        {
            "http://open-services.net/ns/core#default".equals(serviceDescriptor.getUsages());
        }
        // An empty usage array is left out entirely rather than written as [].
        if(!usages.isEmpty()){
            object.put(getQualifiedId(OSLCCoreIdentifiers.USAGE), usages);
        }
    }

    /**
     * The cases here must stay in step with getDescriptorProperty: a type handled in only one of
     * them either throws IllegalStateException or is rendered under the wrong key. Both dialog
     * kinds share renderDialog and differ only in the key chosen by getDescriptorProperty.
     */
    private JSONObject renderDescriptor(ServiceDescriptor serviceDescriptor) throws SAXException {
        switch(serviceDescriptor.getType()){
        case FACTORY:
            return renderFactory(serviceDescriptor);
        case QUERY:
            return renderQuery(serviceDescriptor);
        case SELECTION_DIALOG:
            return renderDialog(serviceDescriptor);
        case CREATION_DIALOG:
            return renderDialog(serviceDescriptor);
        case FILTER:
            return renderFilter(serviceDescriptor);
        case HOME:
            return renderHome(serviceDescriptor);
        case MODULE:
            return renderModule(serviceDescriptor);
        case RPC:
            return renderRpc(serviceDescriptor);
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the key a descriptor is grouped under in its service object. Each listed type maps
     * to one fixed property, and any other type throws IllegalStateException.
     */
    private Property getDescriptorProperty(ServiceDescriptor serviceDescriptor) {
        switch(serviceDescriptor.getType()){
        case FACTORY:
            return OSLCCoreIdentifiers.CREATION_FACTORY;
        case QUERY:
            return OSLCCoreIdentifiers.QUERY_CAPABILITY;
        case SELECTION_DIALOG:
            return OSLCCoreIdentifiers.SELECTION_DIALOG;
        case CREATION_DIALOG:
            return OSLCCoreIdentifiers.CREATION_DIALOG;
        case FILTER:
            return CALMIdentifiers.FILTER;
        case HOME:
            return CALMIdentifiers.HOME;
        case MODULE:
            return CALMIdentifiers.MODULE;
        case RPC:
            return CALMIdentifiers.RPC;
        default:
            throw new IllegalStateException();
        }
    }
    
    /**
     * Wraps a URI as an object whose single key is the qualified RDF resource id. Every link-like
     * value in these documents is written this way: domains, details, icons, resource types,
     * shapes and usages.
     */
    private JSONObject renderRDFResource(String uri)
    {
        JSONObject rdfResource = new JSONObject();
        rdfResource.put(getQualifiedId(RDFIdentifiers.RESOURCE), uri);
        return rdfResource;
    }
}
