/*
 * Contract for a response: a status and an optional body that render writes to a stream. It also
 * carries the header metadata: content type, charset, ETag, last-modified time, max age, Vary
 * headers and a location path.
 */
package com.ibm.team.workitem.service.internal.roa;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public interface IResourceRepresentation {

	public int getStatus();
	
	public boolean hasContent();

	public void render(OutputStream outputStream) throws IOException;
	
	public ContentType getContentType();

	public Charset getCharset();

	public String getETag();
	
	public Timestamp getLastModified();
	
	public int getMaxAge();

	public List<String> getVaryHeaders();
	
	public IPath getLocationPath();
}
