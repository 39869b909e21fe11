/*
 * Renders a resource tree as an XHTML page through a streaming SAX transformer and holds the bytes
 * until render copies them out. resolve opens the document and writes an html head whose base
 * element carries the base URL. It then walks the resource recursively: composites become
 * definition lists with one linked term per attribute, collections become ordered lists, and
 * values become text or images. An attribute is expanded inline only when it is a value or its
 * identifier is in the depth profile; other complex children become links to their own .xhtml
 * path. Error resources, and failures other than transformer or SAX errors, become a page listing
 * the HTTP status and the message.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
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
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;
import com.ibm.team.workitem.service.internal.roa.resources.ErrorResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.eclipse.core.runtime.IPath;
import org.xml.sax.SAXException;

public class XHTMLResourceRepresentation extends
		AbstractResourceRepresentation {
	/**
	 * The XHTML namespace is bound to the default prefix before the html element is opened, so the
	 * unprefixed elements below belong to it.
	 */
	private static final String NS_XHTML = "http://www.w3.org/1999/xhtml";
	private static final String HTML_SRC = "src";
	private static final String HTML_IMG = "img";
	private static final String HTML_DD = "dd";
	private static final String HTML_A = "a";
	private static final String HTML_DT = "dt";
	private static final String HTML_LI = "li";
	private static final String HTML_OL = "ol";
	private static final String HTML_CLASS = "class";
	private static final String HTML_DL = "dl";
	private static final String HTML_BODY = "body";
	private static final String HTML_HREF = "href";
	private static final String HTML_BASE = "base";
	private static final String HTML_HEAD = "head";
	private static final String HTML_HTML = "html";
	
	
	public static final class Handler extends AbstractService implements IRepresentationHandler {
		 public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request){
			 return new XHTMLResourceRepresentation(resource, request, getRequestRepositoryURL());
		 }
	 }

	/**
	 * Cached by getMapping on its first call.
	 */
	private Mapping fMapping;
	
	/**
	 * Created anew on each resolve. render writes nothing until it exists.
	 */
	private XMLHelper fXMLHelper;
	
	public XHTMLResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
		super(resource, request, baseURL);
	}

	public ContentType getContentType() {
		return ContentType.XHTML;
	}

	@Override
	public Charset getCharset() {
	    return HttpUtil.CharsetEncoding.UTF8.toCharset();
	}
	
	public IResourceRepresentation resolve(){
		try {
			// Because each call creates a new helper, an error page rendered after a failure
			// starts with an empty buffer.
			fXMLHelper = new XMLHelper(getCharset());
			IResourceRepresentation representation = this;
			fXMLHelper.startDocument();
			
			IResource resource = getResource();
			if (resource instanceof IErrorResource) {
				// renderError writes its own html and body tags, without a head or base element.
				// It may return a status representation instead of this.
				representation = renderError((IErrorResource) resource);
			} else {
				startHTML();
				render(getResource(), 0);
				endHTML();
			}
		
			fXMLHelper.endDocument();
			
			return representation;
		} catch (TransformerConfigurationException e) {
			return StatusResourceRepresentation.INTERNAL_SERVER_ERROR;
		} catch (SAXException e) {
			return StatusResourceRepresentation.INTERNAL_SERVER_ERROR;
		} catch (Exception e) {
			XHTMLResourceRepresentation representation = new XHTMLResourceRepresentation(new ErrorResource(e), getRequest(), getRepositoryBaseURL());
			return representation.resolve();
		}
	}

	public boolean hasContent() {
		return true;
	}

	public void render(OutputStream outputStream) throws IOException {
		if(fXMLHelper != null)
			fXMLHelper.render(outputStream);
	}
	
	private void startHTML() throws SAXException {
		/*
		 * <html>
		 * <head>
		 * <base href="http://localhost:9906/jazz/workitem/"/>
		 * </head>
		 */
		
		TransformerHandler handler = fXMLHelper.getHandler();
		handler.startPrefixMapping(XMLHelper.EMPTY, NS_XHTML);
		
		fXMLHelper.startElement(HTML_HTML);
		
		fXMLHelper.startElement(HTML_HEAD);
		
		fXMLHelper.startElement(HTML_BASE, XMLHelper.createAttribute(HTML_HREF, getBaseURL()));
		fXMLHelper.endElement(HTML_BASE);
		
		fXMLHelper.endElement(HTML_HEAD);
		
		fXMLHelper.startElement(HTML_BODY);
	}
	
	private void endHTML() throws SAXException {
		fXMLHelper.endElement(HTML_BODY);
		fXMLHelper.endElement(HTML_HTML);
	}
	
	/**
	 * depth counts how many attribute levels have been expanded. It rises only in renderChild;
	 * collection elements are rendered at the same depth as their collection.
	 */
	private void render(IResource resource, int depth) throws SAXException,
			TeamRepositoryException, BadRequestException {
		if (resource instanceof ICompositeResource) {
			ICompositeResource compositeResource = (ICompositeResource) resource;
			String externalTypeId = compositeResource.getType();
			// The composite's type becomes the list's class attribute.
			fXMLHelper.startElement(HTML_DL, XMLHelper.createAttribute(HTML_CLASS, externalTypeId));
			// The base class's profile lookup decides which attributes appear at this depth.
			List<IAttributeResource> attributes = getProfile(compositeResource, depth);
			for (IAttributeResource attribute : attributes) {
				// The child may be null, in which case the attribute gets an empty dd.
				IResource childResource = compositeResource.getChildResource(attribute, getParameters());
				renderAttribute(attribute, childResource, depth);
			}
			fXMLHelper.endElement(HTML_DL);
		} else if (resource instanceof ICollectionResource) {
			ICollectionResource collectionResource = (ICollectionResource) resource;
			fXMLHelper.startElement(HTML_OL);
			for (IResource element : collectionResource.getChildResources(getParameters())) {
				fXMLHelper.startElement(HTML_LI);
				render(element, depth);
				fXMLHelper.endElement(HTML_LI);
			}
			fXMLHelper.endElement(HTML_OL);
		} else if (resource instanceof IValueResource) {
			handleValue((IValueResource) resource);
		}
	}
	
	/**
	 * Each attribute becomes a dt holding a link to the attribute's own path, followed by a dd
	 * holding its value, an inline expansion or a link.
	 */
	private void renderAttribute(IAttributeResource attribute,
			IResource resource, int depth) throws SAXException, TeamRepositoryException, BadRequestException {

		fXMLHelper.startElement(HTML_DT);
		
		fXMLHelper.startElement(HTML_A, XMLHelper.createAttribute(HTML_HREF, getLink(attribute.getPath())));
		fXMLHelper.characters(attribute.getTitle());
		fXMLHelper.endElement(HTML_A);
		
		fXMLHelper.endElement(HTML_DT);
		
		fXMLHelper.startElement(HTML_DD);
		if (resource != null) {
			renderChild(attribute, resource, depth);
		}
		fXMLHelper.endElement(HTML_DD);
	}

	private void renderChild(IAttributeResource attribute, IResource resource,
			int depth) throws SAXException, TeamRepositoryException, BadRequestException {
		String identifer = attribute.getIdentifier();
		// Value resources are always inlined. Other resources are inlined only when the
		// attribute's identifier is in the profile for this depth; an identifier listed for depth
		// 0 expands a top-level attribute and renders its children at depth 1.
		if (getDepthProfile(depth).contains(identifer)
				|| resource instanceof IValueResource) {
			render(resource, depth + 1);
		} else if (resource instanceof IComplexResource) {
			fXMLHelper.startElement(HTML_A, XMLHelper.createAttribute(HTML_HREF, getLink(resource.getPath())));
			fXMLHelper.characters(((IComplexResource)resource).getTitle());
			fXMLHelper.endElement(HTML_A);
		}
	}
	
	private void handleValue(IValueResource resource)
			throws SAXException {
		// An image value becomes an img whose src is the value's string form. A null image value
		// falls through and writes empty text.
		if ("image".equals(resource.getType()) && resource.getValue() != null) {
			String path = resource.getValue().toString();
			fXMLHelper.startElement(HTML_IMG, XMLHelper.createAttribute(HTML_SRC, path));
			fXMLHelper.endElement(HTML_IMG);
		} else {
			String content = getContent(resource);
			fXMLHelper.characters(content);
		}
	}
	
	private String getContent(IValueResource valueResource) {
		Object value = valueResource.getValue();
		if (value == null) {
			return "";
		} else if (value instanceof Date) {
			// Dates use ICU's date-time format for the default locale. Durations use hours as
			// their largest unit, and other values use toString.
			return DateFormat.getDateTimeInstance().format(value);
		} else if (value instanceof Duration) {
			DurationFormat format = new DurationFormat();
			format.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
			return format.format((Duration)value);
		}
		return valueResource.getValue().toString();
	}
	
	private String getLink(IPath path) {
		// Appends the XHTML extension to the path, so a path "a/b" links to "a/b.xhtml".
		return String.format("%s.xhtml", path.toString());
	}
	
	protected Mapping getMapping() throws TeamRepositoryException {
		if (fMapping == null) {
			fMapping = Mapping.getInternalMapping();
		}
		return fMapping;
	}
	
	
	private IResourceRepresentation renderError(IErrorResource resource) {
		try {
			TransformerHandler handler = fXMLHelper.getHandler();
			handler.startPrefixMapping(XMLHelper.EMPTY, NS_XHTML);
			
			fXMLHelper.startElement(HTML_HTML);
			fXMLHelper.startElement(HTML_BODY);

			fXMLHelper.startElement(HTML_DL);

			fXMLHelper.startElement(HTML_DT);
			// The labels come from the message bundle, and the status code is derived from the
			// exception by ResourceUtils.
			fXMLHelper.characters(Messages.getString("XHTMLResourceRepresentation.STATUS"));
			fXMLHelper.endElement(HTML_DT);

			fXMLHelper.startElement(HTML_DD);
			fXMLHelper.characters(String.valueOf(ResourceUtils.getHttpStatus(resource.getException())));
			fXMLHelper.endElement(HTML_DD);

			fXMLHelper.startElement(HTML_DT);
			fXMLHelper.characters(Messages.getString("XHTMLResourceRepresentation.MESSAGE"));
			fXMLHelper.endElement(HTML_DT);

			fXMLHelper.startElement(HTML_DD);
			// A null message writes nothing, because the helper skips null text.
			fXMLHelper.characters(resource.getException().getLocalizedMessage());
			fXMLHelper.endElement(HTML_DD);

			fXMLHelper.endElement(HTML_DL);
			endHTML();
			
			return this;
		} catch (Exception e) {
			return new StatusResourceRepresentation(ResourceUtils.getHttpStatus(resource.getException()));
		}
	}
	

	
}
