/*
 * Contract for an incoming request. It exposes the body stream with its content type, charset and
 * length, and the content type and charset the client asked for. It also gives the parsed
 * parameters, the original path, and header lookup by name as a date or a string.
 */
package com.ibm.team.workitem.service.internal.roa;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;

public interface IResourceRequest {

    public InputStream getInputStream() throws IOException;

	public ContentType getBodyContentType();

	public Charset getBodyCharset();

	public int getBodyContentLength();

	public ContentType getRequestedContentType();

	public Charset getRequestedCharset();

	public RequestParameters getParameters();

	public String getOriginalPath();

	public Timestamp getDateHeader(String name);

	public String getStringHeader(String name);
}
