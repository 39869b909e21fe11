package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.internal.roa.ContentType;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * ResourceRepresentation implementation for the processing of binary content
 * 
 */
public class ContentResourceRepresentation implements IResourceRepresentation {

    private final IContent fContent;
    private final IContentService fContentService;
    /**
     * Starts at 200 and can change to 500 only inside render, so the status is final only after
     * rendering.
     */
    private int fStatus = 200;
    
    /**
     * Construct the ContentResourceRepresentation with the specified IContent and IContentService
     * @param content IContent
     * @param contentService IContentService
     */
    public ContentResourceRepresentation(IContent content, IContentService contentService) {
        fContent = content;
        fContentService = contentService;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#render(java.io.OutputStream)
     */
    @Override
    public void render(OutputStream outputStream) throws IOException {
        // A TeamRepositoryException is swallowed and only marks the status 500. Bytes already
        // written stay in the stream.
        try {
            fContentService.retrieveContent(fContent, outputStream);
        } catch (TeamRepositoryException e) {
            fStatus = 500;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getStatus()
     */
    @Override
    public int getStatus() {
        return fStatus;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getCharset()
     */
    @Override
    public Charset getCharset() {
        // No encoding on the content means no charset. An unknown name makes Charset.forName
        // throw.
        String name = fContent.getCharacterEncoding();
        return name == null ? null : Charset.forName(name);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getContentType()
     */
    @Override
    public ContentType getContentType() {
        return new ContentType(fContent.getContentType());
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#hasContent()
     */
    @Override
    public boolean hasContent() {
        return true;
    }

    /**
     * The entity tag for the content object is the uuid of the IContent object.
     * 
     * @return the object uuid as string
     */
    @Override
    public String getETag() {
        // The content id's uuid is the ETag, so it is the same for the same stored content.
        return fContent.getContentId().getUuidValue();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getLastModified()
     */
    @Override
    public Timestamp getLastModified() {
        // not supported
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getLocationPath()
     */
    @Override
    public IPath getLocationPath() {
        return null;
    }
    
    @Override
    public List<String> getVaryHeaders() {
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getMaxAge()
     */
    @Override
    public int getMaxAge() {
        // Integer.MAX_VALUE seconds lets clients cache the content without a practical limit.
        return Integer.MAX_VALUE;
    }

}
