/*
 * Renders an item resource as an OSLC compact rendering XML document. The document is an element
 * keyed by rdf:about that holds a Dublin Core title, an optional icon link, an optional
 * abbreviation of the item's id, and links to small and large hover previews. Error resources go
 * through the inherited XML error rendering, and any other resource type raises
 * UnacceptableMediaTypeException. render creates the XMLHelper field and opens the document, and
 * the private helpers then all write into that helper in document order. Subclasses supply the
 * preview sizes and may mark items as resolved.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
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
 * Renders an item in the OSLC Compact Rendering format.
 *
 */
public abstract class CompactRenderingRepresentation extends AbstractXMLResourceRepresentation {
	
	/**
	 * Namespace used for the compact rendering element, its icon, abbreviation and preview
	 * children, and the size attributes on the preview links.
	 */
	private static final String PRESENTATION_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
	private static final String COMPACT_RENDERING = "CompactRendering"; //$NON-NLS-1$
	private static final String ICON = "icon"; //$NON-NLS-1$
	private static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
	private static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$ 
	private static final String PREFERRED_WIDTH = "preferred_width"; //$NON-NLS-1$
	private static final String PREFERRED_HEIGHT = "preferred_height"; //$NON-NLS-1$
	private static final String INITIAL_HEIGHT = "initialHeight"; //$NON-NLS-1$
	private static final String ABBREVIATION = "abbreviation"; //$NON-NLS-1$
	/**
	 * Wraps the id in a grey span when the item is resolved; for id 42 this gives <span
	 * color="#BBBBBB">42</span> as text content, which is escaped as character data.
	 */
	private static final String RESOLVED_FORMAT = "<span color=\"#BBBBBB\">%s</span>"; //$NON-NLS-1$
	
	/**
	 * A single shared context, built once, is passed to the label provider for every item's text.
	 */
	private static final ServerLabelProviderContext LABEL_PROVIDER_CONTEXT= new ServerLabelProviderContext(1);
	
	/**
	 * Assigned fresh on each render of an ItemResource. The private render helpers rely on it
	 * being set, so they are valid only within that call.
	 */
	private XMLHelper fXMLHelper;
	private final IServerLabelProvider fLabelProvider;

	/**
	 * @param resource
	 * @param request
	 * @param baseURL
	 * @param labelProvider
	 */
	public CompactRenderingRepresentation(IResource resource, IResourceRequest request, String baseURL, IServerLabelProvider labelProvider) {
		super(resource, request, ContentType.COMPACT_RENDERING, baseURL);
		fLabelProvider = labelProvider;
	}

	@Override
	public IResponseContent render() throws Exception {
		IResource resource = getResource(); 
		if (resource instanceof IErrorResource) {
			return renderError((IErrorResource) resource);
		} else if (resource instanceof ItemResource) {
			fXMLHelper = new XMLHelper(getContentType(), getCharset());
			fXMLHelper.startDocument();
			// The body is written between startDocument and endDocument; the helper is returned
			// only after the document is closed.
			render((ItemResource<?>) resource);
			fXMLHelper.endDocument();
			return fXMLHelper;
		} else {
			throw new UnacceptableMediaTypeException(getContentType().getValue());
		}
	}

	private void render(ItemResource<?> resource) throws BadRequestException, SAXException, TeamRepositoryException {

		// The found item is cast to IAuditable, because the label provider and the abbreviation
		// logic need auditable items.
		IAuditable item = (IAuditable) resource.findItem();
		
		// A null image URL is allowed, and in that case the icon link is simply omitted.
		URL imageURL = fLabelProvider.getImageUrl(item, null);
		String label = fLabelProvider.getText(LABEL_PROVIDER_CONTEXT, item);
		
		String url = getResourceReference(resource);
		// The same context parameter is appended to both preview URLs, after the MIME type has
		// been added and joined with "&".
		String context = String.format("&%s=%s", RTCIdentifiers.PARAM_CONTEXT, "web"); //$NON-NLS-1$ //$NON-NLS-2$
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.ABOUT, url);
		fXMLHelper.startElement(PRESENTATION_NAMESPACE, COMPACT_RENDERING, attributes);
		
		// The label is converted from plain text to XML text before it is written as the title.
		renderDCTitle(XMLString.createFromPlainText(label).getXMLText());
		if (imageURL != null) {
			renderRDFLink(PRESENTATION_NAMESPACE, ICON, imageURL.toString());
		}
		renderAbbreviation(item);
		
		// The small and large previews point to the same resource URL with different hover MIME
		// types, and their sizes come from the subclass getters.
		renderRDFLink(PRESENTATION_NAMESPACE, SMALL_PREVIEW, HttpUtils.appendMimeType(url, ContentType.HOVER_HTML_SMALL) + context,
				getPreferredWidthForSmallPreview(), getPreferredHeightForSmallPreview(), getInitialHeightForPreview() );
		
		renderRDFLink(PRESENTATION_NAMESPACE, LARGE_PREVIEW, HttpUtils.appendMimeType(url, ContentType.HOVER_HTML) + context,
				getPreferredWidthForLargePreview(), getPreferredHeightForLargePreview(), getInitialHeightForPreview() );
		
		fXMLHelper.endElement(PRESENTATION_NAMESPACE, COMPACT_RENDERING);
	}
	
	private void renderAbbreviation(IAuditable item) throws SAXException, TeamRepositoryException {
		// The id property name comes from the item's type. When the type defines none, no
		// abbreviation element is written.
		String idProperty = ((ItemType)item.getItemType()).idPropertyName();
		if (idProperty == null || idProperty.length() <= 0) {
			return;
		}

		Object id = ((Item) item).getPropertyValue(idProperty);
		// A null or empty id also skips the element, so it never appears empty.
		if (id == null || id.toString().length() <= 0) {
			return;
		}

		// Subclasses decide resolution, and a resolved id is written inside the grey span format
		// instead of as bare text.
		boolean isResolved = isResolved(item);
		fXMLHelper.startElement(PRESENTATION_NAMESPACE, ABBREVIATION);
		if (isResolved) {
			fXMLHelper.characters(String.format(RESOLVED_FORMAT, String.valueOf(id)));
		} else {
			fXMLHelper.characters(String.valueOf(id));
		}
		fXMLHelper.endElement(PRESENTATION_NAMESPACE, ABBREVIATION);
	}

	/**
	 * Returns whether the item is resolved; by default items are not.
	 * Classes that derive from this class and support resolution
	 * must override this method.
	 */
	protected boolean isResolved(IAuditable item) throws TeamRepositoryException {
		// Returning false means the abbreviation is always written as bare id text unless a
		// subclass overrides this method.
		return false;
	}

	private void renderDCTitle(String label) throws SAXException {
		fXMLHelper.textElement(DublinCoreIdentifiers.TITLE, label);
	}
	
	/**
	 * Writes an empty element whose rdf:resource attribute points to the URL, and is used for the
	 * icon.
	 */
	private void renderRDFLink(String ns, String name, String url) throws SAXException {
		Attributes attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, url);
		fXMLHelper.element(ns, name, attributes);
	}

	/**
	 * Adds the preferred width, preferred height and initial height as attributes in the
	 * presentation namespace, alongside rdf:resource. The integers are written as decimal strings.
	 */
	private void renderRDFLink(String ns, String name, String url, int preferredWidth, int preferredHeight, int initialHeight) throws SAXException {
		AttributesImpl attributes = fXMLHelper.createAttribute(RDFIdentifiers.RESOURCE, url);
		fXMLHelper.addAttribute(attributes, PRESENTATION_NAMESPACE, PREFERRED_WIDTH, String.valueOf(preferredWidth));
		fXMLHelper.addAttribute(attributes, PRESENTATION_NAMESPACE, PREFERRED_HEIGHT, String.valueOf(preferredHeight));
		fXMLHelper.addAttribute(attributes, PRESENTATION_NAMESPACE, INITIAL_HEIGHT, String.valueOf(initialHeight));
		
		fXMLHelper.element(ns, name, attributes);
	}
	
	/**
	 * The subclass gives preview dimensions, which are copied into the preview link attributes.
	 */
	protected abstract int getPreferredWidthForSmallPreview();
	
	protected abstract int getPreferredHeightForSmallPreview();
	
	protected abstract int getPreferredWidthForLargePreview();

	protected abstract int getPreferredHeightForLargePreview();

	protected abstract int getInitialHeightForPreview();
}
