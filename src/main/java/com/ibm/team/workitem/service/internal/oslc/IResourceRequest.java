/*
 * Request view used by the resource layer, wrapping the servlet request. It exposes the body
 * stream with its content type, charset and length, the accepted content types and charset, parsed
 * single or multiple parameter sets, original and query paths, header values, and the requested
 * OSLC version.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.oslc.Version;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IResourceRequest {

	public InputStream getInputStream() throws IOException;

	public ContentType getBodyContentType();

	public Charset getBodyCharset();
	
	public int getBodyContentLength();
	
	public List<ContentType> getRequestedContentTypes();
	
	public Charset getRequestedCharset();

	public RequestParameters getParameters() throws BadRequestException;
	
	public List<RequestParameters> getMultiParameters() throws BadRequestException;

	public String getOriginalPath();

	public String getQueryPath();

	public Timestamp getDateHeader(String header);

	public String getStringHeader(String header);

	public Version getOSLCVersion();

	public HttpServletRequest getRequest();
	
}
