/*
 * One request parameter: its string value or streamed body with size, content type and encoding,
 * its value name, and any nested child parameters.
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.io.IOException;
import java.io.InputStream;

public interface IRequestParameter {

	public String getValue();
	
	public InputStream getInputStream() throws IOException;
	
	public long getSize();
	
	public String getContentType();
	
	public String getCharacterEncoding();

	public String getValueName();
	
	public RequestParameters getChildParameters() throws BadRequestException;

}
