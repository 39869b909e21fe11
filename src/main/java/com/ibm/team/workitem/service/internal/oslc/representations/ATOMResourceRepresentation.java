/*
 * Renders a resource as an Atom XML document. render sends error resources to renderError; for
 * anything else it creates the XMLHelper kept in fXMLHelper and writes either a single entry for a
 * composite resource or a feed for a collection resource. A feed carries a title, id, self, paging
 * and total elements, then one entry per child result. Every render helper writes through
 * fXMLHelper, so it must be called only after render has set that field. The request profile
 * decides which optional parts of an entry (summary, author, content, alternate links) are
 * written.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.ATOMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.resources.ContributorResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ATOMResourceRepresentation extends AbstractXMLResourceRepresentation {

	/**
	 * Creates a new representation for each call, with the base URL taken from the request
	 * repository URL that AbstractService provides.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {
    	@Override
    	public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
    		return new ATOMResourceRepresentation(resource, request, getRequestRepositoryURL());
    	}
	}

	// ============================================================================================
	// Member Variables
	// ============================================================================================
	private XMLHelper fXMLHelper;

	public ATOMResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
		super(resource, request, ContentType.ATOM, baseURL);
	}

	@Override
	public IResponseContent render() throws Exception {
		IResource resource = getResource();

		// Error resources return before fXMLHelper is created, so none of the Atom writing below
		// runs for them.
		if (resource instanceof IErrorResource) {
			return renderError((IErrorResource)resource);
		}

		// Every later render method writes through this field, so it has to be assigned before
		// renderRoot runs; the helper itself becomes the returned response content once
		// endDocument has closed it.
		fXMLHelper = new XMLHelper(getContentType(), getCharset());
		fXMLHelper.setDefaultNamespaceURI("http://www.w3.org/2005/Atom"); //$NON-NLS-1$
		fXMLHelper.startDocument();
		renderRoot(resource);
		fXMLHelper.endDocument();
		return fXMLHelper;
	}

	private void renderRoot(IResource resource) throws SAXException, TeamRepositoryException,
            BadRequestException, Profile.ProfileParseException {

		Profile profile = this.getProfile();

		if (resource instanceof ICompositeResource) {
			// A composite root becomes a bare entry with no surrounding feed; the score of -1
			// means no score element is written.
			renderFeedEntry(resource, -1, profile);
		} else if (resource instanceof ICollectionResource) {
			ICollectionResource collectionResource = (ICollectionResource)resource;

			// The child results are fetched with the request parameters, and those results also
			// supply the paging links and total written below.
			ICollectionResult result = collectionResource.getChildResources(getParameters());

			// The same reference serves as the feed id and as the self link, which also gets the
			// Atom mime type appended to its href.
			String self = getResourceReference(collectionResource);

			fXMLHelper.startElement(ATOMIdentifiers.FEED);
			renderText(ATOMIdentifiers.TITLE, "text", collectionResource.getTitle()); //$NON-NLS-1$
			fXMLHelper.textElement(ATOMIdentifiers.ID, self);
			renderLink("self", self, ContentType.ATOM); //$NON-NLS-1$
			if (collectionResource.getLastModified() != null) {
				fXMLHelper.textElement(ATOMIdentifiers.UPDATED, DateUtils.formatTimeRFC3339(collectionResource.getLastModified()));
			}

			// Paging links are turned into OSLC URIs relative to the repository base URL before
			// they are written.
			if (result.getNextLink() != null) {
				String nextReference = getOSLCURIReference(result.getNextLink());
				renderLink("next", nextReference, ContentType.ATOM); //$NON-NLS-1$
			}

			if (result.getPreviousLink() != null) {
				String prevReference = getOSLCURIReference(result.getPreviousLink());
				renderLink("previous", prevReference, ContentType.ATOM); //$NON-NLS-1$
			}

			// A total of -1 marks an unknown size and writes nothing; a known size such as 25 is
			// written twice, as the OpenSearch total and as the OSLC total count, both holding
			// "25".
			if (result.getTotalSize() > -1) {
				String total = String.valueOf(result.getTotalSize());
				fXMLHelper.textElement(ATOMIdentifiers.OPENSEARCH_TOTAL, total);
				fXMLHelper.textElement(OSLCIdentifiers.TOTAL_COUNT, XMLHelper.NO_ATTRIBUTES, total);
			}

			// Each result's score is passed through, and results that are not composite are
			// skipped inside renderFeedEntry.
			for (AnnotatedResult entry : result.getResources()) {
				renderFeedEntry(entry.getResource(), entry.getScore(), profile);
			}

			fXMLHelper.endElement(ATOMIdentifiers.FEED);
		}
	}

	/**
	 * Writes one Atom entry for a composite resource and writes nothing for any other kind of
	 * resource; a score of -1 leaves out the score element.
	 */
	private void renderFeedEntry(IResource entry, int score, Profile profile)
		throws SAXException, TeamRepositoryException, BadRequestException {

		if (entry instanceof ICompositeResource) {
			ICompositeResource compositeResource = (ICompositeResource)entry;

			fXMLHelper.startElement(ATOMIdentifiers.ENTRY);

			renderText(ATOMIdentifiers.TITLE, "text", compositeResource.getTitle()); //$NON-NLS-1$
			fXMLHelper.textElement(ATOMIdentifiers.ID, createAtomId(compositeResource));
			if (compositeResource.getLastModified() != null) {
				fXMLHelper.textElement(ATOMIdentifiers.UPDATED, DateUtils.formatTimeRFC3339(compositeResource.getLastModified()));
			}
			if (score > -1) {
				fXMLHelper.textElement(OSLCIdentifiers.SCORE_PROPERTY, XMLHelper.NO_ATTRIBUTES, String.valueOf(score));
			}

			// The summary comes from the description child and is marked as html; a child that is
			// not a value resource adds no summary.
			if (profile.contains(ATOMIdentifiers.SUMMARY)) {
				IResource descriptionResource = compositeResource.getChildResource(DublinCoreIdentifiers.DESCRIPTION, RequestParameters.EMPTY);
				if (descriptionResource instanceof IValueResource) {
					renderText(ATOMIdentifiers.SUMMARY, "html", getContent((IValueResource)descriptionResource));
				}
			}

			if (profile.contains(ATOMIdentifiers.AUTHOR)) {
				IResource creatorResource = compositeResource.getChildResource(DublinCoreIdentifiers.CREATOR, RequestParameters.EMPTY);
				// An author is written only when the creator child is a ContributorResource, whose
				// findItem supplies the name and email.
				if (creatorResource instanceof ContributorResource) {
					IContributor creator = ((ContributorResource)creatorResource).findItem();
					renderContributor(creator);
				}
			}

			String self = getResourceReference(compositeResource);

			if (profile.contains(ATOMIdentifiers.CONTENT)) {
				// The content element holds no inline body; it points through src at the entry's
				// own URI with the hover HTML mime type appended, and its type attribute carries
				// that mime type.
				AttributesImpl attributes = fXMLHelper.createAttribute("src", HttpUtils.appendMimeType(self, ContentType.HOVER_HTML)); //$NON-NLS-1$
				fXMLHelper.addAttribute(attributes, "type", ContentType.HOVER_HTML.getMimeType()); //$NON-NLS-1$
				fXMLHelper.element(ATOMIdentifiers.CONTENT, attributes);
			}

			// <link rel="via" href="123"/>
			renderLink("via", self, null); //$NON-NLS-1$

			if (! profile.isEmpty()) {
				// <link rel="alternate" href="123" type="text/html"/>
				renderLink("alternate", self, ContentType.HTML, false);	// This link should not have the mimetype appended to it //$NON-NLS-1$

				// <link rel="alternate" href="123" type="application/json"/>
				renderLink("alternate", self, ContentType.JSON);  //$NON-NLS-1$

				// <link rel="alternate" href="123" type="application/xml"/>
				renderLink("alternate", self, ContentType.XML);  //$NON-NLS-1$
			}

			fXMLHelper.endElement(ATOMIdentifiers.ENTRY);
		}
	}

	/**
	 * Writes an author element holding the contributor's name and email address.
	 */
	private void renderContributor(IContributor contributor) throws SAXException {

		fXMLHelper.startElement(ATOMIdentifiers.AUTHOR);
		fXMLHelper.textElement(ATOMIdentifiers.NAME, contributor.getName());
		fXMLHelper.textElement(ATOMIdentifiers.EMAIL, contributor.getEmailAddress());
		fXMLHelper.endElement(ATOMIdentifiers.AUTHOR);
	}


	/**
	 * Defaults to appending the content type's mime type to the href.
	 */
	private void renderLink(String rel, String href, ContentType contentType) throws SAXException {
		renderLink(rel, href, contentType, true);
	}


	/**
	 * Attributes are written in the order rel, then type, then href; appendMimeType has an effect
	 * only when a content type is given.
	 */
	private void renderLink(String rel, String href, ContentType contentType, 						boolean appendMimeType)
																		throws SAXException {
		AttributesImpl attributes = fXMLHelper.createAttribute("rel", rel); //$NON-NLS-1$

		if (contentType != null) {
			fXMLHelper.addAttribute(attributes, "type", contentType.getMimeType()); //$NON-NLS-1$
			if (appendMimeType) {
				href = HttpUtils.appendMimeType(href, contentType);
			}
		}

		fXMLHelper.addAttribute(attributes, "href", href); //$NON-NLS-1$
		fXMLHelper.element(ATOMIdentifiers.LINK, attributes);
	}

	/**
	 * The type attribute tells Atom readers how to read the text, e.g. "text" for titles and
	 * "html" for summaries.
	 */
	private void renderText(Property property, String type, String text) throws SAXException {
		fXMLHelper.textElement(property, fXMLHelper.createAttribute("type", type), text); //$NON-NLS-1$
	}

	/**
	 * An ItemResource gets a urn:uuid id built from its item UUID; any other resource gets a tag
	 * URI made from the host of the repository base URL, the fixed year in the format string and
	 * the path of the resource's URI.
	 */
	private String createAtomId(ICompositeResource resource) throws BadRequestException, TeamRepositoryException {
		if (resource instanceof ItemResource) {
			return String.format(
					"urn:uuid:%s", //$NON-NLS-1$
					((ItemResource)resource).getItemHandle().getItemId().getUuidValue());
		}

		URI uri = resource.getURI();
		URI baseUri = URI.create(getRepositoryBaseURL());
		return String.format(
				"tag:%s,2009:%s", //$NON-NLS-1$
				baseUri.getHost(),
				uri.getPath());
	}

}
