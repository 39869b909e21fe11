/*
 * Streams the bytes behind a URL as a response body: render opens the URL and copies its stream
 * into the caller's output. Status is fixed at 200, and there is no entity tag, location path or
 * vary header. Charset and last-modified time each open a fresh URLConnection per call and swallow
 * IOException, so a failure yields null. The content type comes from the content-type registry by
 * URL path, then from the JDK's file-name guess, then falls back to octet-stream.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.service.internal.roa.ContentType;
import com.ibm.team.workitem.service.internal.roa.ContentTypeRegistry;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * ResourceRepresentation implementation for the processing of files.
 * 
 */
public class FileContentResourceRepresentation implements IResourceRepresentation {
    
    private final URL fURL;
    
    /**
     * The URL must be non-null or the Assert fails; no connection is opened here, so an
     * unreachable URL shows up only in later calls.
     */
    public FileContentResourceRepresentation(URL url) {
        Assert.isNotNull(url);
        fURL = url;
    }

    ////////////////////////////////////////////////////////
    // Implemented methods
    ////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#render(java.io.OutputStream)
     */
    @Override
    public void render(OutputStream outputStream) throws IOException {
        // The stream is opened before the try block, so if opening fails the IOException reaches
        // the caller and there is nothing to close.
        InputStream inputStream = fURL.openStream();
        try {
            StreamUtils.copyStream(inputStream, outputStream);
        } finally {
            // The input is closed even if copying fails; the output stream is neither flushed nor
            // closed here, so the caller keeps ownership of it.
            StreamUtils.silentClose(inputStream);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getStatus()
     */
    @Override
    public int getStatus() {
        // The status stays 200 even when the URL cannot be read; a read failure surfaces only as
        // an IOException from render.
        return 200;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getCharset()
     */
    @Override
    public Charset getCharset() {
        String name = null;
        try {
            // Nothing is cached, so every call opens a new connection, and a request that asks for
            // both the charset and the last-modified time opens two.
            URLConnection connection = fURL.openConnection();
            try {
                name = connection.getContentEncoding();
            } finally {
                StreamUtils.silentClose(connection.getInputStream());
            }
        } catch (IOException e) {
            // just return null
        }
        // The result is null when the connection reports no encoding or the IOException path was
        // taken.
        return name != null ? Charset.forName(name) : null;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getContentType()
     */
    @Override
    public ContentType getContentType() {
        // The URL path is the lookup key, so query strings play no part in choosing the type.
        String path = fURL.getPath();
        // check registered content types
        ContentType ct = ContentTypeRegistry.getInstance().getTypedPath(path).getContentType();
        // fall back to URLConnection guess
        if (ct == null) {
            ct = guessContentType(path);
        }
        // This last fallback means the method never returns null.
        if (ct == null) {
            ct = ContentType.OCTET_STREAM;
        }
        return ct;
    }
    
    /**
     * The guess uses the file name's extension, so "page.html" gives "text/html"; an unknown
     * extension gives null, and the caller then falls back to octet-stream.
     */
    private ContentType guessContentType(String path) {
        String s = URLConnection.guessContentTypeFromName(path);
        return s != null ? new ContentType(s) : null;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#hasContent()
     */
    @Override
    public boolean hasContent() {
        return true;
    }

    /**
     * No Entity tag exists for the file.
     * 
     * @return null
     */
    @Override
    public String getETag() {
        return null;
    }

    @Override
    public Timestamp getLastModified() {
        // URLConnection reports 0 for an unknown time, so 0 marks both "unknown" and an
        // IOException.
        long tsLong = 0;
        try {
            URLConnection connection = fURL.openConnection();
            try {
                tsLong = connection.getLastModified();
            } finally {
                StreamUtils.silentClose(connection.getInputStream());
            }
        } catch (IOException e) {
            // just return null
        }
        // A reported 0 becomes null rather than a timestamp at the epoch.
        return tsLong == 0 ? null : new Timestamp(tsLong);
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
        // 3600 seconds lets clients cache the file for one hour.
        return 3600;
    }

}
