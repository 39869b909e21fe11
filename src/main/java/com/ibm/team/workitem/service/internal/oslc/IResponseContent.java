/*
 * Describes response content that writes its bytes to a stream and reports its content type and
 * charset.
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public interface IResponseContent
{
	void write(OutputStream stream) throws IOException;
	ContentType getContentType();
	Charset getCharset();
}
