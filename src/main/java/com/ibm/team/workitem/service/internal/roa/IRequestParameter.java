/*
 * Contract for one request parameter value, either a plain string or an uploaded file with its
 * stream, size, content type, encoding and name. The value may itself parse into nested
 * parameters.
 */
package com.ibm.team.workitem.service.internal.roa;

import java.io.IOException;
import java.io.InputStream;

public interface IRequestParameter {

	public String getValue();

	public boolean isFileUpload();

	public InputStream getInputStream() throws IOException;

	public long getSize();

	public String getContentType();

	public String getCharacterEncoding();

	public String getValueName();

	public RequestParameters getChildParameters() throws BadRequestException ;

}
