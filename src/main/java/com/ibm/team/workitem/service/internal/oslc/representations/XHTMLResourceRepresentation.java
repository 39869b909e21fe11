/*
 * Renders a resource tree as an XHTML page through one XMLHelper, which is both the SAX-style
 * writer and the returned response content. render() writes the html/head/base/body frame and then
 * fills the body. Error resources become a definition list of status and message. Any other
 * resource is rendered recursively under the request profile: composites become dl lists of linked
 * attribute titles with nested values, collections become ordered lists with paging links, other
 * complex resources become links, and values become text or an img. The helper field is set only
 * inside render(), so every private method must run from there.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.icu.text.DateFormat;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.DurationFormat;
import com.ibm.team.workitem.service.internal.labelproviders.LabelProviderUtils;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.Profile;
import com.ibm.team.workitem.service.internal.oslc.resources.ContentResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Produce an XHTML representation of an IResource
 */
public class XHTMLResourceRepresentation extends AbstractResourceRepresentation {
    // Namespace
    private static final String NS_XHTML = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

    // Element and attribute names
    private static final String HTML_SRC = "src"; //$NON-NLS-1$
    private static final String HTML_IMG = "img"; //$NON-NLS-1$
    private static final String HTML_DD = "dd"; //$NON-NLS-1$
    private static final String HTML_A = "a"; //$NON-NLS-1$
    private static final String HTML_DT = "dt"; //$NON-NLS-1$
    private static final String HTML_LI = "li"; //$NON-NLS-1$
    private static final String HTML_OL = "ol"; //$NON-NLS-1$
    private static final String HTML_CLASS = "class"; //$NON-NLS-1$
    private static final String HTML_DL = "dl"; //$NON-NLS-1$
    private static final String HTML_BODY = "body"; //$NON-NLS-1$
    private static final String HTML_HREF = "href"; //$NON-NLS-1$
    private static final String HTML_BASE = "base"; //$NON-NLS-1$
    private static final String HTML_HEAD = "head"; //$NON-NLS-1$
    private static final String HTML_HTML = "html"; //$NON-NLS-1$

    /**
     * Service entry point; each call builds a new representation, using the repository URL of the
     * current request as its base URL.
     */
    public static final class Handler extends AbstractService implements IRepresentationHandler {

        @Override
        public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
            return new XHTMLResourceRepresentation(resource, request, contentType, getRequestRepositoryURL());
        }

    }

    /**
     * Shared by every private render method; it is assigned at the start of render() and then
     * returned as the response, so nothing may write to it before render() begins.
     */
    private XMLHelper fXMLHelper;

    public XHTMLResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
        super(resource, request, contentType, baseURL);
    }

    @Override
    public IResponseContent render() throws Exception {
        // A fresh helper is created on each call, so a second render() starts a new document and
        // replaces the field.
        fXMLHelper = new XMLHelper(getContentType(), getCharset());
        fXMLHelper.setDefaultNamespaceURI(NS_XHTML);
        fXMLHelper.startDocument();

        // startHTML leaves html and body open, the content goes between, and endHTML closes them
        // in reverse order; dropping either call leaves the elements unbalanced.
        startHTML();
        render(getResource());
        endHTML();

        fXMLHelper.endDocument();

        return fXMLHelper;
    }

    /**
     * Error resources skip the profile and write a dl holding the status code and the exception's
     * localized message; getProfile, which may throw ProfileParseException, is reached only for
     * non-error resources.
     */
    private void render(IResource resource) throws SAXException, TeamRepositoryException, BadRequestException, Profile.ProfileParseException {

        if (resource instanceof IErrorResource) {
            IErrorResource errorResource = (IErrorResource) resource;
            fXMLHelper.startElement(HTML_DL);
            fXMLHelper.startElement(HTML_DT);
            fXMLHelper.characters(Messages.getString("XHTMLResourceRepresentation.STATUS")); //$NON-NLS-1$
            fXMLHelper.endElement(HTML_DT);
            fXMLHelper.startElement(HTML_DD);
            fXMLHelper.characters(String.valueOf(errorResource.getStatus()));
            fXMLHelper.endElement(HTML_DD);

            fXMLHelper.startElement(HTML_DT);
            fXMLHelper.characters(Messages.getString("XHTMLResourceRepresentation.MESSAGE")); //$NON-NLS-1$
            fXMLHelper.endElement(HTML_DT);
            fXMLHelper.startElement(HTML_DD);
            fXMLHelper.characters(errorResource.getException().getLocalizedMessage());
            fXMLHelper.endElement(HTML_DD);
            fXMLHelper.endElement(HTML_DL);

        } else {
            render(resource, getProfile());
        }
    }

    private void startHTML() throws SAXException {
        fXMLHelper.startElement(HTML_HTML);
        fXMLHelper.startElement(HTML_HEAD);
        // Per the HTML base element, relative hrefs in the page resolve against the repository
        // base URL written here.
        fXMLHelper.startElement(HTML_BASE, fXMLHelper.createAttribute(HTML_HREF, getRepositoryBaseURL()));
        fXMLHelper.endElement(HTML_BASE);
        fXMLHelper.endElement(HTML_HEAD);
        fXMLHelper.startElement(HTML_BODY);
    }

    private void endHTML() throws SAXException {
        fXMLHelper.endElement(HTML_BODY);
        fXMLHelper.endElement(HTML_HTML);
    }

    /**
     * The order of the instanceof checks matters: composites and collections are themselves
     * complex resources, since both are passed to renderLink(IComplexResource), so testing
     * IComplexResource first would turn them into plain links.
     */
    private void render(IResource resource, Profile profile) throws SAXException, TeamRepositoryException, BadRequestException {

        if (resource instanceof ICompositeResource) {
            ICompositeResource compositeResource = (ICompositeResource) resource;

            // A non-empty profile expands the composite into a dl whose class is the resource type
            // id; an empty profile collapses it to one link.
            if (!profile.isEmpty()) {

                String typeId = compositeResource.getType();

                fXMLHelper.startElement(HTML_DL, fXMLHelper.createAttribute(HTML_CLASS, typeId));
                Version version = getVersion();
                List<IAttributeResource> attributes = compositeResource.getAttributes();
                for (IAttributeResource attribute : attributes) {

                    // Attributes not defined for the requested API version are skipped entirely,
                    // with neither title nor value written.
                    if (!attribute.getDescriptor().matchesVersion(version))
                        continue;

                    // Get the property definition for this version of the API
                    Property property = attribute.getDescriptor().getProperty(version);

                    // Only properties the profile selects are written: a dt linking to the
                    // attribute's own XHTML form, and a dd with the child rendered under the
                    // sub-profile for that property, so the page nests as deep as the profile
                    // does.
                    if (profile.contains(property)) {
                        fXMLHelper.startElement(HTML_DT);
                        fXMLHelper.startElement(HTML_A, fXMLHelper.createAttribute(HTML_HREF, getLink(attribute)));
                        fXMLHelper.characters(attribute.getTitle());
                        fXMLHelper.endElement(HTML_A);
                        fXMLHelper.endElement(HTML_DT);

                        fXMLHelper.startElement(HTML_DD);
                        IResource childResource = compositeResource.getChildResource(attribute, getParameters());
                        render(childResource, profile.getProfile(property));

                        fXMLHelper.endElement(HTML_DD);
                    }
                }

                fXMLHelper.endElement(HTML_DL);

            } else {
                renderLink(compositeResource);
            }

        } else if (resource instanceof ICollectionResource) {
            ICollectionResource collectionResource = (ICollectionResource) resource;
            // Without a non-empty profile the collection is not fetched at all and appears as a
            // single link.
            if (profile == null || profile.isEmpty()) {
                renderLink(collectionResource);
            } else {

                // Get First page of information
                ICollectionResult result = collectionResource.getChildResources(getParameters());

                // Create next link
                if (result.getNextLink() != null) {
                    // Paging links come before the list, and each gets the XHTML mime type
                    // appended so following it stays in this format.
                    String nextReference = getOSLCURIReference(result.getNextLink());
                    renderLink(HttpUtils.appendMimeType(nextReference, ContentType.XHTML), Messages
                            .getClientString("XHTMLResourceRepresentation.NEXT_PAGE")); //$NON-NLS-1$
                }

                // Create previous link
                if (result.getPreviousLink() != null) {
                    String previousReference = getOSLCURIReference(result.getPreviousLink());
                    renderLink(HttpUtils.appendMimeType(previousReference, ContentType.XHTML), Messages
                            .getClientString("XHTMLResourceRepresentation.PREV_PAGE")); //$NON-NLS-1$
                }

                fXMLHelper.startElement(HTML_OL);

                // Only the first page from getChildResources is listed. Each member is rendered
                // with the collection's own profile, not a sub-profile, so members expand exactly
                // as deep as the collection would.
                for (AnnotatedResult childResource : result.getResources()) {
                    fXMLHelper.startElement(HTML_LI);
                    render(childResource.getResource(), profile);
                    fXMLHelper.endElement(HTML_LI);
                }

                fXMLHelper.endElement(HTML_OL);
            }

        } else if (resource instanceof IComplexResource) {
            IComplexResource complexResource = (IComplexResource) resource;

            // Complex resources that are neither composites nor collections are always links,
            // whatever the profile says.
            renderLink(complexResource);

        } else if (resource instanceof IValueResource) {

            IValueResource valueResource = (IValueResource) resource;

            // An image whose value is a URL is resolved against the repository base and written as
            // an img src. Any other value goes through getContent as text, and a resource matching
            // no branch writes nothing.
            if ("image".equals(resource.getType()) && valueResource.getValue() instanceof URL) { //$NON-NLS-1$

                URL remoteURL = LabelProviderUtils.getRemoteURL((URL) valueResource.getValue(), getRepositoryBaseURL());
                fXMLHelper.startElement(HTML_IMG, fXMLHelper.createAttribute(HTML_SRC, remoteURL.toString()));

                fXMLHelper.endElement(HTML_IMG);
            } else {

                String content = getContent(valueResource);
                fXMLHelper.characters(content);
            }
        }
    }

    /**
     * If the title lookup fails for lack of permission or a missing item, a placeholder literal is
     * used so the link is still written; other exceptions propagate.
     */
    private void renderLink(IComplexResource complexResource) throws SAXException, TeamRepositoryException, BadRequestException {
        String title = ""; //$NON-NLS-1$
        try {
            title = complexResource.getTitle();
        } catch (PermissionDeniedException e) {
            title = Literals.getNoPermissionLiteral(null);
        } catch (ItemNotFoundException e) {
            title = Literals.getNotFoundLiteral(null);
        }

        String link = getLink(complexResource);
        renderLink(link, title);
    }

    private void renderLink(String link, String title) throws SAXException, TeamRepositoryException, BadRequestException {
        fXMLHelper.startElement(HTML_A, fXMLHelper.createAttribute(HTML_HREF, link));
        fXMLHelper.characters(title);
        fXMLHelper.endElement(HTML_A);
    }

    /**
     * null becomes an empty string, a Date uses the ICU date-time format for the default locale, a
     * Duration is formatted with hours set as its upper output unit, and anything else uses
     * toString.
     */
    @Override
    protected String getContent(IValueResource valueResource) {
        Object value = valueResource.getValue();
        if (value == null) {
            return ""; //$NON-NLS-1$
        } else if (value instanceof Date) {
            return DateFormat.getDateTimeInstance().format(value);
        } else if (value instanceof Duration) {
            DurationFormat format = new DurationFormat();
            format.setUpperBoundOutputUnit(DurationFormat.Units.Hours);
            return format.format((Duration) value);
        } else {
            return valueResource.getValue().toString();
        }
    }

    /**
     * Returns null when the resource has no reference. ContentResource links are returned
     * unchanged so raw content keeps its own type; every other link gets the XHTML mime type
     * appended.
     */
    private String getLink(IResource resource) throws TeamRepositoryException, BadRequestException {
        String href = getResourceReference(resource);
        if (href != null) {
            if (resource instanceof ContentResource) {
                return href;
            } else {
                return HttpUtils.appendMimeType(href, ContentType.XHTML);
            }
        } else {
            return null;
        }
    }

}
