/*
 * Rendered form of a resource in one content type and charset. It supplies the representation URL,
 * the rendered response content, and response metadata: version, content disposition, length,
 * ETag, max age and last-modified time. Rendering and URL building may throw any Exception, so
 * callers must handle the general type.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.nio.charset.Charset;
import java.sql.Timestamp;

public interface IResourceRepresentation {

	public String getRepresentationURL() throws Exception;

	public IResponseContent render() throws Exception;

	public Version getVersion();

	public String getContentDisposition();

	public String getContentLength();

	public ContentType getContentType() throws TeamRepositoryException, BadRequestException;

	public Charset getCharset() throws TeamRepositoryException, BadRequestException;

	public String getETag() throws TeamRepositoryException, BadRequestException;

	public int getMaxAge() throws TeamRepositoryException, BadRequestException;

	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException;

}
