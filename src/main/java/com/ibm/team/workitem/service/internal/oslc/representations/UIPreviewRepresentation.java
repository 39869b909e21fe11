/*
 * Renders an item resource as an RDF/XML compact document for UI previews: an rdf:RDF root holding
 * one oslc:Compact element whose rdf:about is the resource URL, with a title, a short title, an
 * optional icon link and two preview blocks. render() picks the path: error resources go to
 * renderError, any other non-item resource is rejected, and item resources get a fresh XMLHelper
 * that every private helper then writes into between startDocument and endDocument. Subclasses
 * supply the preview sizes and may override isResolved and getTitle. A resolved item gets a
 * struck-through title and a grey short title.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Preview representation for the UI.
 */
public abstract class UIPreviewRepresentation extends AbstractXMLResourceRepresentation {


	private static final String RDF = "RDF";
	private static final String COMPACT = "Compact";
	private static final String PREVIEW = "Preview";
	private static final String ICON = "icon";
	private static final String SMALL_PREVIEW = "smallPreview";
	private static final String LARGE_PREVIEW = "largePreview";
	private static final String DOCUMENT = "document";
	private static final String HINT_WIDTH = "hintWidth";
	private static final String HINT_HEIGHT = "hintHeight";
	private static final String INITIAL_HEIGHT = "initialHeight";
		
	/**
	 * Wraps the short title in a grey span when the item is resolved; the result is written as
	 * character data, not as child elements.
	 */
	private static final String RESOLVED_FORMAT = "<span color=\"#BBBBBB\">%s</span>";
	private static final String RESOLVED_TITLE_FORMAT = "<strike>%s</strike>";
	
	/**
	 * One context shared by all instances and passed to every getText call in getTitle.
	 */
	private static final ServerLabelProviderContext LABEL_PROVIDER_CONTEXT = new ServerLabelProviderContext(1);
	
	/**
	 * The writer for the current render call, also returned as the response content; it is null
	 * until render runs, so the private helpers only work inside render.
	 */
	private XMLHelper fXMLHelper;
	
	private final IServerLabelProvider fLabelProvider;
	
	public UIPreviewRepresentation(IResource resource, IResourceRequest request, String baseURL, IServerLabelProvider labelProvider) {
		super(resource, request, ContentType.UI_PREVIEW, baseURL);
		fLabelProvider = labelProvider;
	}

	@Override
	public Version getVersion() {
		return OSLCCoreIdentifiers.VERSION_OSLC_CORE_20;
	}

	@Override
	public IResponseContent render() throws Exception {
		IResource resource = getResource();
		
		// Error resources use the inherited error rendering instead of a compact document.
		if(resource instanceof IErrorResource)
			return renderError((IErrorResource)resource);
		
		// Only an ItemResource can be previewed; any other resource means this media type cannot
		// be produced.
		if(! (resource instanceof ItemResource))
			throw new UnacceptableMediaTypeException(getContentType().getValue());
		
		// A new helper on each call, so a second render does not append to the first document.
		fXMLHelper = new XMLHelper(getContentType(), getCharset());
		
		fXMLHelper.startDocument();
		render((ItemResource)resource);
		fXMLHelper.endDocument();
		
		return fXMLHelper;
	}

	
	private void render(ItemResource<?> resource) throws BadRequestException,
		SAXException, TeamRepositoryException {
		
		IAuditable item = resource.findItem();
		// May be null, in which case no icon link is written.
		URL imageURL = fLabelProvider.getImageUrl(item, null);
		String label = getTitle(item);
		String url = getResourceReference(resource);
				
		fXMLHelper.startElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RDF);
		
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url);
		fXMLHelper.startElement("http://open-services.net/ns/core#", COMPACT, attributes);
		
		// The plain label is converted to XML text first, so only the strike tags added around it
		// act as markup.
		String xmlText = XMLString.createFromPlainText(label).getXMLText();
		renderDCTitle(isResolved(item) ? String.format(RESOLVED_TITLE_FORMAT, xmlText) : xmlText);
		renderAbbreviation(item);
		
		if(imageURL != null)
			renderRDFLink("http://open-services.net/ns/core#", ICON, imageURL.toString());
		
		// The same context parameter is added to both preview URLs, joined with '&' after whatever
		// appendMimeType returns.
		String context = String.format("&%s=%s", RTCIdentifiers.PARAM_CONTEXT, "web");
		
		// The small preview points at HOVER_HTML_SMALL and the large one at HOVER_HTML; both share
		// one initial height.
		renderPreview(SMALL_PREVIEW,
				HttpUtils.appendMimeType(url, ContentType.HOVER_HTML_SMALL) + context,
				getPreferredWidthForSmallPreview(),
				getPreferredHeightForSmallPreview(),
				getInitialHeightForPreview());
		
		renderPreview(LARGE_PREVIEW,
				HttpUtils.appendMimeType(url, ContentType.HOVER_HTML) + context,
				getPreferredWidthForLargePreview(),
				getPreferredHeightForLargePreview(),
				getInitialHeightForPreview());
		
		// Closes the elements in the reverse order of opening, Compact before RDF.
		fXMLHelper.endElement("http://open-services.net/ns/core#", COMPACT);
		fXMLHelper.endElement("http://www.w3.org/1999/02/22-rdf-syntax-ns#", RDF);
	}
	
	protected String getTitle(IAuditable item) throws TeamRepositoryException {
		return fLabelProvider.getText(LABEL_PROVIDER_CONTEXT, item);
	}
	
	private void renderAbbreviation(IAuditable item) throws SAXException, TeamRepositoryException {
		// The item type's id property supplies the short title; with a null or empty property
		// name, no shortTitle element is written.
		String idProperty = ((ItemType)item.getItemType()).idPropertyName();
		if (idProperty != null && idProperty.length() > 0) {
			Object abbreviation = ((Item) item).getPropertyValue(idProperty);
			String abbreviationName = String.valueOf(abbreviation);
			if (abbreviationName != null && abbreviationName.length() > 0) {

				// Same resolved check as for the title, so the short title and the title are
				// styled alike.
				boolean resolved = isResolved(item);
				
				fXMLHelper.startElement(OSLCCoreIdentifiers.SHORT_TITLE);
				if(resolved)
					fXMLHelper.characters(String.format(RESOLVED_FORMAT, abbreviationName));
				else
					fXMLHelper.characters(abbreviationName);
				fXMLHelper.endElement(OSLCCoreIdentifiers.SHORT_TITLE);
			}
		}	
	}
	
	/**
	 * Subclasses that can be resolved should override this method.
	 */
	protected boolean isResolved(IAuditable item) throws TeamRepositoryException {
		// By default no item is resolved, so neither the strike nor the grey styling is applied.
		return false;
	}
	
	private void renderDCTitle(String label) throws SAXException {
		fXMLHelper.textElement(DublinCoreIdentifiers.TITLE, label);
	}
	
	private void renderRDFLink(String ns, String name, String url) throws SAXException {
		Attributes attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, url);
		fXMLHelper.element(ns, name, attributes);
	}
	
	/**
	 * Writes name > Preview > document (rdf:resource = url), hintWidth, hintHeight and
	 * initialHeight; the chain needs each XMLHelper call to return the helper itself.
	 */
	private void renderPreview(String name, String url, String width, String height, String initialHeight)
		throws SAXException {
		
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, url);
		
		fXMLHelper.startElement("http://open-services.net/ns/core#", name)
        	.startElement("http://open-services.net/ns/core#", PREVIEW)
        		.element("http://open-services.net/ns/core#", DOCUMENT, attributes)
        		.textElement("http://open-services.net/ns/core#", HINT_WIDTH, width)
        		.textElement("http://open-services.net/ns/core#", HINT_HEIGHT, height)
        		.textElement("http://open-services.net/ns/core#", INITIAL_HEIGHT, initialHeight)
        	.endElement("http://open-services.net/ns/core#",  PREVIEW)
        .endElement("http://open-services.net/ns/core#", name);
	}

	/**
	 * The size values are written verbatim as the text of the hint elements.
	 */
	protected abstract String getPreferredWidthForSmallPreview();
	protected abstract String getPreferredHeightForSmallPreview();
	
	protected abstract String getPreferredWidthForLargePreview();
	protected abstract String getPreferredHeightForLargePreview();

	protected abstract String getInitialHeightForPreview();
}
