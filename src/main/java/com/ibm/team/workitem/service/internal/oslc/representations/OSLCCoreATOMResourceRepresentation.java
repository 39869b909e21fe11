/*
 * Renders OSLC resources as Atom XML. render sets up namespace prefixes and an XMLPrintWriter over
 * an in-memory buffer, stored in a field, that every element helper writes through. renderRoot
 * writes one entry for a composite resource or a feed for a collection. Each entry embeds the
 * item's canonical RDF rendering as content and adds via and alternate links. The Handler supplies
 * the auditable service, which the feed uses to name the requesting user as author.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.ATOMIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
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
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.CharArrayWriterResponseContent;
import com.ibm.team.workitem.service.internal.oslc.resources.ContributorResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.Timestamp;

import org.xml.sax.SAXException;

public class OSLCCoreATOMResourceRepresentation extends AbstractXMLResourceRepresentation {

	/**
	 * Factory that looks up IAuditableServer for each new representation.
	 */
	public static final class Handler extends AbstractService implements IRepresentationHandler {

		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			final IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
			return new OSLCCoreATOMResourceRepresentation(resource, request, getRequestRepositoryURL(), auditableServer);
		}

	}

	/**
	 * Assigned in render and used by every helper below, so the helpers only work once render has
	 * created it.
	 */
	private XMLPrintWriter fXMLWriter;
	private final IAuditableServer fAuditableServer;
	
	public OSLCCoreATOMResourceRepresentation(IResource resource, IResourceRequest request, String baseURL, IAuditableServer auditableServer) {
		// The content type is always Atom, whatever the request negotiated.
		super(resource, request, ContentType.ATOM, baseURL);
		fAuditableServer = auditableServer;
	}

	public IResponseContent render() throws Exception {
		final IResource resource = getResource();
		
		if (resource instanceof IErrorResource)
			return renderError((IErrorResource) resource);
		
		final PrefixMappingImpl prefixes = new PrefixMappingImpl();
		// The empty prefix makes Atom the default namespace. The openSearch prefix is needed for
		// the total-results element, the oslc_cm prefix for the score of a full text result.
		prefixes.setNsPrefix("", "http://www.w3.org/2005/Atom");
		prefixes.setNsPrefix("openSearch", "http://a9.com/-/spec/opensearch/1.1/");
		prefixes.setNsPrefix("oslc_cm", OSLCIdentifiers.SCORE_PROPERTY.getNamespaceURI()); //$NON-NLS-1$
		
		// The whole document is built in memory. The flush after renderRoot moves the
		// PrintWriter's buffered text into w before w is wrapped as the response.
		final CharArrayWriter w = new CharArrayWriter();		
		fXMLWriter = new XMLPrintWriter(prefixes, new PrintWriter(w));
		
		renderRoot(resource);
		
		fXMLWriter.flush();
		
		return new CharArrayWriterResponseContent(getContentType(), getCharset(), w);
	}
	
	/**
	 * A composite becomes a standalone entry with its own namespace declarations, and a collection
	 * becomes a feed. Any other resource type writes nothing, which leaves an empty body.
	 */
	private void renderRoot(IResource resource) throws SAXException, TeamRepositoryException, BadRequestException, Profile.ProfileParseException {
		if (resource instanceof ICompositeResource) {
			renderFeedEntry(resource, -1, true);
		} else if (resource instanceof ICollectionResource) {
			final ICollectionResource collection = (ICollectionResource) resource;
			final ICollectionResult result = collection.getChildResources(getParameters());
			final String self = getRequestURL();
		
			fXMLWriter.startTag(ATOMIdentifiers.FEED.getNamespaceURI(), ATOMIdentifiers.FEED.getName());
			// Prefix declarations go only on the outermost element. Nested entries inherit them.
			fXMLWriter.newLine().writePrefixDeclarations();
			fXMLWriter.closeStartTag().newLine();
			
			literalElement(ATOMIdentifiers.TITLE, "text", collection.getTitle());
			// The request URL serves both as the feed id and as its self link.
			textElement(ATOMIdentifiers.ID, self);
			renderLink("self", self, ContentType.ATOM);
			
			Timestamp lastModified = collection.getLastModified();
			
			// An updated element is always written, and without a last-modified time it carries
			// the current time.
			if (lastModified == null)
				lastModified = new Timestamp(System.currentTimeMillis());
			
			textElement(ATOMIdentifiers.UPDATED, DateUtils.formatTimeRFC3339(lastModified));
			
			// The feed author is the user making the request, resolved with the default
			// contributor profile.
			final IContributor user = (IContributor) fAuditableServer.resolveAuditable(fAuditableServer.getUser(), ItemProfile.CONTRIBUTOR_DEFAULT, null);
			renderContributor(user);
			
			if (result.getNextLink() != null) {
				final String nextReference = getOSLCURIReference(result.getNextLink());
				renderLink("next", nextReference, ContentType.ATOM);
			}

			if (result.getPreviousLink() != null) {
				final String prevReference = getOSLCURIReference(result.getPreviousLink());
				renderLink("previous", prevReference, ContentType.ATOM);
			}

			// A total size of -1 means unknown and is left out.
			if (result.getTotalSize() > -1) {
				final String value = String.valueOf(result.getTotalSize());
				textElement(ATOMIdentifiers.OPENSEARCH_TOTAL, value);
			}
			
			// Members that are not composite are skipped inside renderFeedEntry, so they add
			// nothing to the feed.
			for (AnnotatedResult annotatedResult : result.getResources()) {
				renderFeedEntry(annotatedResult.getResource(), annotatedResult.getScore(), false);
			}

			endElement(ATOMIdentifiers.FEED);
		}
	}
	
	/**
	 * root is true only when the entry is the document element and therefore needs the prefix
	 * declarations.
	 */
	private void renderFeedEntry(IResource resource, int score, boolean root) throws SAXException, TeamRepositoryException, BadRequestException {
		// only composite resources are rendered as entries
		if (resource instanceof ICompositeResource == false)
			return;
		
		final ICompositeResource composite = (ICompositeResource) resource;

		fXMLWriter.startTag(ATOMIdentifiers.ENTRY.getNamespaceURI(), ATOMIdentifiers.ENTRY.getName());
		
		if (root) {
			fXMLWriter.newLine().writePrefixDeclarations();
		}
		
		fXMLWriter.closeStartTag().newLine();
		
		literalElement(ATOMIdentifiers.TITLE, "text", composite.getTitle());
		textElement(ATOMIdentifiers.ID, createAtomId(composite));
		
		if (composite.getLastModified() != null)
			textElement(ATOMIdentifiers.UPDATED, DateUtils.formatTimeRFC3339(composite.getLastModified()));

		// The score is written only for full-text results, which carry a score above -1.
		if (score > -1)
			textElement(OSLCIdentifiers.SCORE_PROPERTY, String.valueOf(score));
		
		// A value-typed description becomes an xhtml summary. literalElement inserts its content
		// unescaped inside an XHTML div.
		final IResource description = composite.getChildResource(DublinCoreIdentifiers.DESCRIPTION, RequestParameters.EMPTY);
		if (description instanceof IValueResource)
			literalElement(ATOMIdentifiers.SUMMARY, "xhtml", getContent((IValueResource) description));
		
		final IResource creator = composite.getChildResource(DublinCoreIdentifiers.CREATOR, RequestParameters.EMPTY);
		// The author element appears only when the creator child is a contributor resource.
		if (creator instanceof ContributorResource) {
			final IContributor contributor = ((ContributorResource) creator).findItem();
			renderContributor(contributor);
		}
		
		final String self = getResourceReference(composite);
		
		// The content is the same composite rendered as canonical RDF. If that rendering fails,
		// the error is logged with the resource reference and the entry is written without
		// content, so one bad item does not abort the feed.
		final RDFResourceRepresentation representation = new RDFResourceRepresentation(composite, getRequest(), ContentType.RDF, getRepositoryBaseURL());
		representation.setForceCanonical(true);
		try {
			final IResponseContent content = representation.render();
			literalElement(ATOMIdentifiers.CONTENT, ContentType.RDF.getMimeType(), ResourceUtils.toString(content));
		} catch (Exception e) {
			WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getString("OSLCCoreATOMResourceRepresentation.RENDER_ERROR"), self), e); //$NON-NLS-1$
		}
		
		// via link
		renderLink("via", self, null);
		// alternate links
		renderLink("alternate", self, ContentType.HTML, false);
		// The JSON and RDF alternates get the format appended to the href. The HTML alternate
		// above keeps the bare reference.
		renderLink("alternate", self, ContentType.JSON);
		renderLink("alternate", self, ContentType.RDF);
		
		endElement(ATOMIdentifiers.ENTRY);		
	}

	/**
	 * Writes an author element with name and email, each converted from plain text by textElement.
	 */
	private void renderContributor(IContributor contributor) throws SAXException {
		startElement(ATOMIdentifiers.AUTHOR).newLine();
		textElement(ATOMIdentifiers.NAME, contributor.getName());
		textElement(ATOMIdentifiers.EMAIL, contributor.getEmailAddress());
		endElement(ATOMIdentifiers.AUTHOR);
	}

	/**
	 * Returns the writer so callers can chain calls such as newLine.
	 */
	private XMLPrintWriter startElement(Property qname) {
		fXMLWriter.startTag(qname.getNamespaceURI(), qname.getName()).closeStartTag();
		return fXMLWriter;
	}
	
	private void endElement(Property qname) {
		fXMLWriter.endTag(qname.getNamespaceURI(), qname.getName());
	}

	/**
	 * The value is converted from plain text to XML text before it is written.
	 */
	private void textElement(Property qname, String value) {
		startElement(qname);
		fXMLWriter.literal(XMLString.createFromPlainText(value).getXMLText());
		endElement(qname);
	}
	
	/**
	 * The type decides how the value is written. xhtml is wrapped in an XHTML-namespace div
	 * without escaping. html and text are converted from plain text. Any other type, such as the
	 * RDF MIME type used for entry content, is written raw.
	 */
	private void literalElement(Property qname, String type, String value) throws SAXException {
		fXMLWriter.startTag(qname.getNamespaceURI(), qname.getName());
		fXMLWriter.attribute("http://www.w3.org/2005/Atom", "type", type).closeStartTag();
		if ("xhtml".equals(type)) { //$NON-NLS-1$
			fXMLWriter.literal("<div xmlns=\"http://www.w3.org/1999/xhtml\">").literal(value).literal("</div>"); //$NON-NLS-1$//$NON-NLS-2$
		} else if ("html".equals(type) || "text".equals(type)) { //$NON-NLS-1$//$NON-NLS-2$
			fXMLWriter.literal(XMLString.createFromPlainText(value).getXMLText());
		} else {
			fXMLWriter.literal(value);
		}
		endElement(qname);
	}

	private void renderLink(String rel, String href, ContentType type) throws SAXException {
		renderLink(rel, href, type, true);
	}

	/**
	 * A null type omits the type attribute and leaves the href untouched, as for the via link.
	 * Otherwise the MIME type is added, and when appendFormat is set it is also appended to the
	 * href through HttpUtils.
	 */
	private void renderLink(String rel, String href, ContentType type, boolean appendFormat) throws SAXException {
		fXMLWriter.startTag(ATOMIdentifiers.LINK.getNamespaceURI(), ATOMIdentifiers.LINK.getName());
		fXMLWriter.attribute("http://www.w3.org/2005/Atom", "rel", rel); //$NON-NLS-1$
		if (type != null) {
			fXMLWriter.attribute("http://www.w3.org/2005/Atom", "type", type.getMimeType()); //$NON-NLS-1$
			if (appendFormat)
				href = HttpUtils.appendMimeType(href, type);
		}
		fXMLWriter.attribute("http://www.w3.org/2005/Atom", "href", XMLString.createFromPlainText(href).getXMLText()).endTag(); //$NON-NLS-1$
	}
	
	/**
	 * Item resources get a urn:uuid id from their item UUID. Other composites get a tag URI built
	 * from the repository host and the path of the resource URI.
	 */
	private String createAtomId(ICompositeResource composite) throws BadRequestException, TeamRepositoryException {
		if (composite instanceof ItemResource) {
			return String.format("urn:uuid:%s", (((ItemResource) composite).getItemHandle().getItemId()).getUuidValue());
		} else {
			final URI uri = composite.getURI();
			final URI baseURI = URI.create(getRepositoryBaseURL());
			
			return String.format("tag:%s,2009:%s", baseURI.getHost(), uri.getPath());
		}
	}
}
