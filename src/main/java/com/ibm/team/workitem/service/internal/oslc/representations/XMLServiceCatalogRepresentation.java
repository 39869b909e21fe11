/*
 * Turns a service catalog resource into an XML document. render hands error resources to
 * renderError. Otherwise it builds a fresh XMLHelper, opens the document, writes the catalog
 * element, closes the document and returns the helper itself as the response content. The helper
 * is kept in a field so the private render and renderDescriptor methods append to the same output,
 * which means it must be created before either runs. Each service provider in the catalog becomes
 * one entry element wrapping a provider element.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceCatalogResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLServiceCatalogRepresentation extends AbstractXMLResourceRepresentation {
	
	/**
	 * Appended to resource references so the about and services links point at the XML form; a
	 * reference ending in /catalog becomes /catalog.xml.
	 */
	private static final String EXTENSION = ".xml";
	
	/**
	 * Replaced on every non-error render call and null until the first one.
	 */
	private XMLHelper fXMLHelper;
	
	public XMLServiceCatalogRepresentation(IResource resource, IResourceRequest request, String baseURL) {
		super(resource, request, ContentType.OSLC_SERVICE_CATALOG_XML, baseURL);
	}

	public IResponseContent render() throws Exception {
		IResource resource = getResource();
		// Error resources never touch the helper; any other resource is cast to
		// ServiceCatalogResource and throws ClassCastException if it is not one.
		if (resource instanceof IErrorResource)
			return renderError((IErrorResource)resource);
		fXMLHelper = new XMLHelper(getContentType(), getCharset());
		fXMLHelper.startDocument();
		render((ServiceCatalogResource)resource);
		fXMLHelper.endDocument();
		return fXMLHelper;
	}

	private void render(ServiceCatalogResource resource) throws BadRequestException, SAXException, TeamRepositoryException {
		String url = getResourceReference(resource);
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url + EXTENSION);
		// The catalog's about attribute is its own reference plus the suffix, so the element is
		// opened with that attribute already attached.
		fXMLHelper.startElement(OSLCIdentifiers.SERVICE_PROVIDER_CATALOG, attributes);
		
		fXMLHelper.startElement(DublinCoreIdentifiers.TITLE);
		fXMLHelper.characters(resource.getTitle());
		fXMLHelper.endElement(DublinCoreIdentifiers.TITLE);
		
		// An empty list yields a catalog holding only its title.
		List<ServiceProviderResource> descriptors = resource.getServiceDescriptors();
		for (ServiceProviderResource serviceDescriptor : descriptors) {
			fXMLHelper.startElement(OSLCIdentifiers.ENTRY);
			renderDescriptor(serviceDescriptor);
			fXMLHelper.endElement(OSLCIdentifiers.ENTRY);
		}
				
		fXMLHelper.endElement(OSLCIdentifiers.SERVICE_PROVIDER_CATALOG);
	}

	private void renderDescriptor(ServiceProviderResource serviceDescriptor)
			throws SAXException, TeamRepositoryException, BadRequestException {
		fXMLHelper.startElement(OSLCIdentifiers.SERVICE_PROVIDER);
		fXMLHelper.startElement(DublinCoreIdentifiers.TITLE);
		fXMLHelper.characters(serviceDescriptor.getTitle());
		fXMLHelper.endElement(DublinCoreIdentifiers.TITLE);
		
		// The details and consumer registry URIs are made absolute but get no suffix, unlike the
		// services link below, which reuses the provider's own reference plus .xml.
		String details = getAbsoluteURL(serviceDescriptor.getDetailsURI());
		AttributesImpl detailsAttributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, details);
		fXMLHelper.element(OSLCIdentifiers.DETAILS, detailsAttributes);
		
		String url = getResourceReference(serviceDescriptor);
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, url + EXTENSION);
		fXMLHelper.element(OSLCIdentifiers.SERVICES, attributes);
		
		String consumerRegistry = getAbsoluteURL(serviceDescriptor.getConsumerRegistryURI());
		AttributesImpl consumerRegistryAttributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, consumerRegistry);
		fXMLHelper.element(OSLCIdentifiers.CONSUMER_REGISTRY, consumerRegistryAttributes);
		
		fXMLHelper.endElement(OSLCIdentifiers.SERVICE_PROVIDER);
	}

}
