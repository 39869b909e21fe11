/*
 * Serves one stored content blob as a web resource that is also its own representation. The
 * content metadata either arrives as an IContent at construction or, when that is null, is built
 * on first use from a TeamContent fetched by the UUID in the "id" path variable. Both objects are
 * cached in fields, so only the first lookup reaches the content service. Rendering, charset,
 * content type, ETag and location all read the same cached IContent, so whichever of them runs
 * first triggers the fetch and may throw TeamRepositoryException or BadRequestException.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.representations.ContentResourceRepresentation;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 *
 * An IResource representation of IContent
 *
 * This resource is always created in relation to another resource e.g. general type
 * (Attachment or PlainText) or special InlineText attribute.
 *
 */
public class ContentResource extends Resource implements IComplexResource, IResourceRepresentation {

    /**
     * Name of the path variable that carries the content UUID; ContentResourceHandler binds its
     * value under this same key, and getTeamContent reads it back.
     */
    public static final String VAR_ID = "id"; //$NON-NLS-1$

    private final IContentService fContentService;
    private final ITeamContentService fTeamContentService;

    /**
     * Either supplied by the constructor or built once by getContent; fTeamContent is set only on
     * that lazy path and stays null when content was supplied.
     */
    private IContent fContent;
    private TeamContent fTeamContent;

    // Content is resolved lazily from the path
    public ContentResource(ResourceContext context, IContentService contentService, ITeamContentService teamContentService) {
        // Passing null content makes getContent fall through to the path lookup on first use
        // instead of using a known reference.
        this(context, null, contentService, teamContentService);
    }

    // pre-populated content reference
    public ContentResource(ResourceContext context, IContent content, IContentService contentService, ITeamContentService teamContentService) {
        super(context, "content"); //$NON-NLS-1$

        fContent= content;

        fContentService= contentService;
        fTeamContentService= teamContentService;
    }

    @Override
    public Version getVersion() {
        return OSLCCoreIdentifiers.VERSION_DEFAULT;
    }

    @Override
    public String getContentDisposition() {
        return null;
    }

    @Override
    public String getContentLength() {
        return null;
    }

    // Implements IResource: always return ourselves
    @Override
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
        return this;
    }

    @Override
    public IResponseContent render() throws Exception {

        // Resolving the content here means a missing or bad id fails before any representation
        // object is built; the representation receives the content service to produce the actual
        // bytes.
        IContent sample= getContent();
        return new ContentResourceRepresentation(sample, fContentService);
    }

    @Override
    public Charset getCharset() throws TeamRepositoryException, BadRequestException {
        // A null character encoding yields a null Charset rather than a default; a non-null name
        // is looked up with Charset.forName.
        String charset= getContent().getCharacterEncoding();
        return (charset == null) ? null : Charset.forName(charset);
    }

    @Override
    public ContentType getContentType() throws TeamRepositoryException, BadRequestException {
        return new ContentType(this.getContent().getContentType());
    }

    /**
     * Lazy resolver: after the first call fContent is non-null, so later calls return the same
     * object without touching TeamContent again.
     */
    private IContent getContent() throws TeamRepositoryException, BadRequestException {

        if (fContent == null) {
            TeamContent content= getTeamContent();

            // PLEASE NOTE: use of ContentId here instead of FullUri
            Content contentRef= RepositoryFactory.eINSTANCE.createContent();
            contentRef.setContentId(content.getContentId());

            // Copies the encoding, hash value, size and media type from the fetched TeamContent so
            // the built Content answers getCharset, getContentType and getLocation the same way a
            // supplied IContent would.
            contentRef.setCharacterEncoding(content.getCharacterEncoding());
            contentRef.setChecksum(content.getContentHashCode().getValue());
            contentRef.setContentLength(content.getSize());
            contentRef.setContentType(content.getMediaType());

            fContent= contentRef;
        }

        return fContent;
    }

    private TeamContent getTeamContent() throws BadRequestException, TeamRepositoryException {

        if (fTeamContent == null) {
            // The id comes only from the bound path variable; converting it to a UUID goes through
            // ResourceUtils.getUUID, and that method's BadRequestException is propagated to the
            // caller.
            String guid= getContext().getPathVariable(VAR_ID);
            UUID uuid= ResourceUtils.getUUID(guid);

            try {
                fTeamContent= fTeamContentService.get(uuid.getUuidValue());
            } catch (IOException e) {
                // The transport service reports I/O failures as IOException; wrapping it keeps
                // this class's callers limited to the repository and bad-request exceptions they
                // already declare.
                throw new TeamRepositoryException(e);
            }
        }

        return fTeamContent;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return Messages.getClientString("ContentResource.TITLE_CONTENT"); //$NON-NLS-1$
    }

    /**
     * Our ETag is the content UUID
     */
    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        return getContent().getContentId().getUuidValue();
    }

    @Override
    public int getMaxAge() {
        // Returns the largest int value, the longest lifetime this return type can express.
        return Integer.MAX_VALUE;
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        // The location is derived from the resolved content, so it needs the same fetch as the
        // other getters; the second argument is passed as null.
        return Location.contentLocation(getContent(), null);
    }

    @Override
    public String getRepresentationURL() {
        return null; // representation is direct
    }

}
