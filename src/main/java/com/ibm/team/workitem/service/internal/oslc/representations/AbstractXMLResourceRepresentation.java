/*
 * Builds the base class for representations that write XML, and supplies a shared way to render an
 * error resource as a small OSLC error document whose status and message come from the error
 * resource.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;

import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

public abstract class AbstractXMLResourceRepresentation extends AbstractResourceRepresentation {

	public AbstractXMLResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
	}

	/**
	 * Creates an OSLC Error Representation
	 * @param errorResource a special type of resource that encapsulates error information
	 * @return IResponseContent
	 * @throws SAXException
	 * @throws TransformerConfigurationException 
	 */
	protected IResponseContent renderError(IErrorResource errorResource) throws SAXException, TransformerConfigurationException {
		// A new helper is made for each call, and it always uses the XML content type rather than
		// this representation's own content type, so error output is plain XML even when a
		// subclass renders another format. Only the charset is taken from the representation.
		XMLHelper fXMLHelper = new XMLHelper(ContentType.XML, getCharset());
		fXMLHelper.startDocument();
		fXMLHelper.startElement(OSLCIdentifiers.ERROR_PROPERTY);
		fXMLHelper.startElement(OSLCIdentifiers.STATUS_PROPERTY);
		// The numeric status is written as decimal text; for example, a status of 404 becomes the
		// character content "404".
		fXMLHelper.characters(String.valueOf(errorResource.getStatus()));
		fXMLHelper.endElement(OSLCIdentifiers.STATUS_PROPERTY);
		fXMLHelper.startElement(OSLCIdentifiers.MESSAGE_PROPERTY);
		// The message is the localized message of the wrapped exception, so the error resource
		// must carry an exception.
		fXMLHelper.characters(errorResource.getException().getLocalizedMessage()); 
		fXMLHelper.endElement(OSLCIdentifiers.MESSAGE_PROPERTY);
		fXMLHelper.endElement(OSLCIdentifiers.ERROR_PROPERTY);
		fXMLHelper.endDocument();
		// The helper itself is the response content returned once the document has been closed.
		return fXMLHelper;
	}

}
