/*
 * Turns a service provider resource into an XML service description document. render sends error
 * resources to renderError. Otherwise it creates a new XMLHelper in a field that every private
 * method writes into, so render must run first and each start call must meet its matching end
 * call. The document holds a header with title, description and contributor, then one namespaced
 * element per item service description, each wrapping its default-version service descriptors.
 * renderDescriptor picks a writer by descriptor type; each writer emits an element with its
 * attributes, a title and usually a URL.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.Size;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.CALMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceDescriptor;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;

import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLServiceProviderRepresentation extends AbstractXMLResourceRepresentation {

	/**
	 * Created anew by each non-error render call and null before the first.
	 */
	private XMLHelper fXMLHelper;

	public XMLServiceProviderRepresentation(IResource resource, IResourceRequest request, String baseURL) {
		super(resource, request, ContentType.OSLC_SERVICE_XML, baseURL);
	}

	public IResponseContent render() throws Exception {
		IResource resource = getResource();
		if (resource instanceof IErrorResource)
			return renderError((IErrorResource)resource);
		fXMLHelper = new XMLHelper(getContentType(), getCharset());
		fXMLHelper.startDocument();
		render((ServiceProviderResource)resource);
		fXMLHelper.endDocument();
		return fXMLHelper;
	}

	private void render(ServiceProviderResource resource) throws BadRequestException, SAXException, TeamRepositoryException {
		String url = getResourceReference(resource);
		// The about URI is the resource reference with .xml appended, the same form the catalog
		// representation writes as this provider's services link.
		AttributesImpl descriptorAttributes = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url + ".xml");
		fXMLHelper.startElement(OSLCIdentifiers.SERVICE_DESCRIPTOR, descriptorAttributes);
		renderHeader(resource);
		
		List<IItemServiceDescription> itemServiceDescriptors = resource.getItemServiceDescriptors();
		for (IItemServiceDescription itemServiceDescriptor : itemServiceDescriptors) {
			// Each item service element is named by the description's identifier in a fixed
			// namespace and carries its version as an attribute; the end call reuses the same
			// identifier so the element closes properly.
			AttributesImpl attributes = fXMLHelper.createAttribute(OSLCIdentifiers.VERSION, itemServiceDescriptor.getVersion());
			fXMLHelper.startElement("http://open-services.net/xmlns/cm/1.0/", itemServiceDescriptor.getIdentifier(), attributes);
			
			// Only descriptors for VERSION_DEFAULT are written; descriptors for other versions do
			// not appear in this document.
			for (ServiceDescriptor serviceDescription : itemServiceDescriptor.getServiceDescriptors(OSLCCoreIdentifiers.VERSION_DEFAULT)) {
				renderDescriptor(serviceDescription);
			}
			
			fXMLHelper.endElement("http://open-services.net/xmlns/cm/1.0/", itemServiceDescriptor.getIdentifier());
		}
		
		fXMLHelper.endElement(OSLCIdentifiers.SERVICE_DESCRIPTOR);
	}
	
	/**
	 * Writes title and description, then a contributor block with its own title, identifier and
	 * icon, all as text children.
	 */
	private void renderHeader(ServiceProviderResource resource) throws SAXException, TeamRepositoryException, BadRequestException {
		fXMLHelper.startElement(DublinCoreIdentifiers.TITLE);
		fXMLHelper.characters(resource.getTitle());
		fXMLHelper.endElement(DublinCoreIdentifiers.TITLE);
		
		fXMLHelper.startElement(DublinCoreIdentifiers.DESCRIPTION);
		fXMLHelper.characters(resource.getDescription());
		fXMLHelper.endElement(DublinCoreIdentifiers.DESCRIPTION);
		
		fXMLHelper.startElement(DublinCoreIdentifiers.CONTRIBUTOR);
		
		fXMLHelper.startElement(DublinCoreIdentifiers.TITLE);
		fXMLHelper.characters(resource.getContributorTitle());
		fXMLHelper.endElement(DublinCoreIdentifiers.TITLE);
		
		fXMLHelper.startElement(DublinCoreIdentifiers.IDENTIFIER);
		fXMLHelper.characters(resource.getContributorIdentifier());
		fXMLHelper.endElement(DublinCoreIdentifiers.IDENTIFIER);
		
		// The icon URI is made absolute and written as element text, not as a resource attribute.
		fXMLHelper.startElement(OSLCIdentifiers.ICON);
		fXMLHelper.characters(getAbsoluteURL(resource.getContributorIcon()));
		fXMLHelper.endElement(OSLCIdentifiers.ICON);
		
		fXMLHelper.endElement(DublinCoreIdentifiers.CONTRIBUTOR);
	}

	private void renderDescriptor(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		// Selection, creation and module descriptors share renderDialog with different element
		// names; any type without a case here throws IllegalStateException, so each new type needs
		// its own case.
		switch (serviceDescriptor.getType()) {
		case FACTORY:
			renderFactory(serviceDescriptor);
			break;
		
		case QUERY:
			renderQuery(serviceDescriptor);
			break;

		case SELECTION_DIALOG:
			renderDialog(serviceDescriptor, OSLCIdentifiers.SELECTION_DIALOG);
			break;
			
		case CREATION_DIALOG:
			renderDialog(serviceDescriptor, OSLCIdentifiers.CREATION_DIALOG);
			break;
	
		case FILTER:
			renderFilter(serviceDescriptor);
			break;
	
		case HOME:
			renderHome(serviceDescriptor);
			break;
	
		case MODULE:
			renderDialog(serviceDescriptor, CALMIdentifiers.MODULE);
			break;
	
		case RPC:
			renderRpc(serviceDescriptor);
			break;
	
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Each usage becomes one id attribute, so two usages give two id attributes on the rpc
	 * element; a null usage list gives none.
	 */
	private void renderRpc(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		if (serviceDescriptor.getUsages() != null) {
			for (String usage : serviceDescriptor.getUsages()) {
				fXMLHelper.addAttribute(attributes, CALMIdentifiers.ID, usage);
			}
		}
		fXMLHelper.startElement(CALMIdentifiers.RPC, attributes);
		
		renderTitle(serviceDescriptor);
		
		// The rpc body holds the service id, then only the fragment of the descriptor URI as its
		// argument, not the full URL.
		fXMLHelper.startElement(CALMIdentifiers.RPC_SERVICE);
		fXMLHelper.characters(serviceDescriptor.getServiceId());
		fXMLHelper.endElement(CALMIdentifiers.RPC_SERVICE);
		
		fXMLHelper.startElement(CALMIdentifiers.RPC_ARG);
		fXMLHelper.characters(serviceDescriptor.getURI().getFragment());
		fXMLHelper.endElement(CALMIdentifiers.RPC_ARG);
		
		fXMLHelper.endElement(CALMIdentifiers.RPC);
	}

	/**
	 * Home, query and filter share the layout of a title followed by an absolute URL; filter also
	 * takes id attributes and uses its own element and URL names.
	 */
	private void renderHome(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		fXMLHelper.startElement(OSLCIdentifiers.HOME);
		
		renderTitle(serviceDescriptor);
		
		fXMLHelper.textElement(OSLCIdentifiers.URL, getAbsoluteURL(serviceDescriptor.getURI()));
		
		fXMLHelper.endElement(OSLCIdentifiers.HOME);
	}

	private void renderFilter(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		if (serviceDescriptor.getUsages() != null) {
			for (String usage : serviceDescriptor.getUsages()) {
				fXMLHelper.addAttribute(attributes, CALMIdentifiers.ID, usage);
			}
		}
		fXMLHelper.startElement(CALMIdentifiers.FILTER, attributes);
		
		renderTitle(serviceDescriptor);
		
		fXMLHelper.textElement(CALMIdentifiers.URL, getAbsoluteURL(serviceDescriptor.getURI()));
		
		fXMLHelper.endElement(CALMIdentifiers.FILTER);
	}

	private void renderQuery(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		fXMLHelper.startElement(OSLCIdentifiers.SIMPLE_QUERY);
		
		renderTitle(serviceDescriptor);
		
		fXMLHelper.textElement(OSLCIdentifiers.URL, getAbsoluteURL(serviceDescriptor.getURI()));
		
		fXMLHelper.endElement(OSLCIdentifiers.SIMPLE_QUERY);
	}

	private void renderDialog(ServiceDescriptor serviceDescriptor, Property property)
			throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		// The default attribute is written only when true, so its value is always the string true
		// and false is shown by leaving it out.
		if (serviceDescriptor.isDefault())
			fXMLHelper.addAttribute(attributes, OSLCIdentifiers.DEFAULT, Boolean.toString(serviceDescriptor.isDefault()));
		if ((serviceDescriptor.getUsages() != null) && (serviceDescriptor.getUsages() != null)) {
			for (String usage : serviceDescriptor.getUsages()) {
				fXMLHelper.addAttribute(attributes, CALMIdentifiers.ID, usage);
			}
		}
		// The width and height hints are written together, both in pixels, and only when a
		// preferred size is set.
		if (serviceDescriptor.getPreferredSize() != null) {
			fXMLHelper.addAttribute(attributes, OSLCIdentifiers.HINT_WIDTH, serviceDescriptor.getPreferredSize().getWidthString(Size.SizeUnit.px));
		}
		if (serviceDescriptor.getPreferredSize() != null) {
			fXMLHelper.addAttribute(attributes, OSLCIdentifiers.HINT_HEIGHT, serviceDescriptor.getPreferredSize().getHeightString(Size.SizeUnit.px));
		}
		
		// All attributes have to be gathered before this call, since they go out with the opening
		// tag.
		fXMLHelper.startElement(property, attributes);
		
		renderTitle(serviceDescriptor);
		
		fXMLHelper.textElement(OSLCIdentifiers.URL, getAbsoluteURL(serviceDescriptor.getURI()));
		
		fXMLHelper.endElement(property);
	}

	/**
	 * Builds the same default and id attributes as renderDialog but adds no size hints.
	 */
	private void renderFactory(ServiceDescriptor serviceDescriptor)
			throws SAXException {
		AttributesImpl attributes = new AttributesImpl();
		if (serviceDescriptor.isDefault())
			fXMLHelper.addAttribute(attributes, OSLCIdentifiers.DEFAULT, Boolean.toString(serviceDescriptor.isDefault()));
		if ((serviceDescriptor.getUsages() != null) && (serviceDescriptor.getUsages() != null)) {
			for (String usage : serviceDescriptor.getUsages()) {
				fXMLHelper.addAttribute(attributes, CALMIdentifiers.ID, usage);
			}
		}
		
		fXMLHelper.startElement(OSLCIdentifiers.FACTORY, attributes);
		
		renderTitle(serviceDescriptor);
		
		fXMLHelper.textElement(OSLCIdentifiers.URL, getAbsoluteURL(serviceDescriptor.getURI()));
		
		fXMLHelper.endElement(OSLCIdentifiers.FACTORY);
	}

	/**
	 * Every descriptor writer calls this right after opening its element, so the title is always
	 * the first child.
	 */
	private void renderTitle(ServiceDescriptor serviceDescriptor) throws SAXException {
		fXMLHelper.textElement(DublinCoreIdentifiers.TITLE, serviceDescriptor.getTitle());
	}
	
}
