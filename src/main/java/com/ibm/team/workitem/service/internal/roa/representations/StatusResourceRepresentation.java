package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.workitem.service.internal.roa.ContentType;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * A representation representing a HTTP status code.
 * <p>
 * The following predefined status resources exist and may be used directly: {@link #NOT_FOUND},
 * {@link #NO_CONTENT}, {@link #METHOD_NOT_ALLOWED}, {@link #INTERNAL_SERVER_ERROR} and
 * {@link #NOT_ACCEPTABLE}.
 * </p>
 */
public class StatusResourceRepresentation implements IResourceRepresentation {

    /**
     * Shared instances with no content, declared as the interface type, so their setters are not
     * reachable without a cast.
     */
    public static final IResourceRepresentation NOT_FOUND = new StatusResourceRepresentation(404);
    public static final IResourceRepresentation NO_CONTENT = new StatusResourceRepresentation(204);
    public static final IResourceRepresentation METHOD_NOT_ALLOWED = new StatusResourceRepresentation(405);
    public static final IResourceRepresentation INTERNAL_SERVER_ERROR = new StatusResourceRepresentation(500);
    public static final IResourceRepresentation NOT_ACCEPTABLE = new StatusResourceRepresentation(406);

    private final int fStatus;
    private IPath fLocationPath;
    private Exception fException;
    private final String fErrorContent;
    private final Charset fCharset;
    private String fETag;
    private int fMaxAge = ResourceUtils.maxAgeDefault();
    private Timestamp fLastModified;
    
    
    /**
     * Creates an error representation based on content and status
     * 
     * @param status the HTTP status code
     * @param errorContent the text to send
     * @param charset the encoding for the content to be sent
     */
    public StatusResourceRepresentation(int status, String errorContent, Charset charset) {
        // When errorContent is non-empty, charset must be non-null, because render encodes with
        // getCharset().name().
        fStatus = status;
        fErrorContent = errorContent;
        fCharset = charset;
    }

    /**
     * Creates an error representation based on the HTTP error code
     * @param status  e.g. 404
     */
    public StatusResourceRepresentation(int status) {
        this(status, null, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Charset getCharset() {
        return fCharset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentType getContentType() {
        // No content type is reported, even when there is content.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getETag() {
        return fETag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStatus() {
        return fStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContent() {
    
        // Null or empty content means no body at all.
        if (fErrorContent != null && fErrorContent.length() > 0) {
            return true;
        }
    
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getVaryHeaders() {
    
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void render(OutputStream outputStream) throws IOException {
    
        if (hasContent()) {
            // Encoded with the charset given at construction and written in full; the stream is
            // left open.
            byte[] data = fErrorContent.getBytes(getCharset().name());
            outputStream.write(data, 0, data.length);
        }
    }

    /**
     * Sets the resource path for the location of the (error) resource.
     * 
     * @param locationPath  the resource {@link IPath} or <code>null</code>
     */
    public void setLocationPath(IPath locationPath) {
        fLocationPath = locationPath;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IPath getLocationPath() {
        return fLocationPath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getLastModified() {
        return fLastModified;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAge() {
        return fMaxAge;
    }
    
    /**
     * Sets the exception that was the cause for a server error.
     * 
     * @param exception  the exception
     */
    public void setException(Exception exception) {
        fException = exception;
    }
    

    /**
     * Gets the exception that was the cause for a server error.
     * 
     * @return  the exception which might be <code>null</code>
     */
    public Exception getException() {
        return fException;
    }
    
    /**
     * Sets the entity tag, e.g. a revision number, a hash or a timestamp.
     * 
     * @param eTag  the entity tag
     */
    public void setETag(String eTag) {
        fETag = eTag;
    }

    /**
     * Set the maximum age in seconds for client-side caching.
     * <p>
     * Positive value =&gt; resource may be cached, 0 =&gt; resource is not cached. The default value is
     * {@link ResourceUtils#maxAgeDefault()}.
     * </p>
     * 
     * @param maxAge  the maximum age
     */
    public void setMaxAge(int maxAge) {
        fMaxAge = maxAge;
    }
    

    /**
     * Set the the server timestamp of the last modification of this resource.
     * 
     * @param lastModified time stamp of last modification
     */
    public void setLastModified(Timestamp lastModified) {
        fLastModified = lastModified;
    }
}
