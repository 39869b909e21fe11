// Stand-in for the host platform's IResponseContent: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common;

public interface IResponseContent {

	void write(java.io.OutputStream outputStream) throws java.io.IOException;

	ContentType getContentType();

	java.nio.charset.Charset getCharset();
}
