/*
 * Holds already-rendered character content in a CharArrayWriter and, when the response is written,
 * encodes it to bytes in the stored charset, while reporting the content type and charset to the
 * caller.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class CharArrayWriterResponseContent implements IResponseContent
{
	private final ContentType fContentType;
	private final Charset fCharset;
	private final CharArrayWriter fWriter;
	
	public CharArrayWriterResponseContent(ContentType contentType, Charset charset, CharArrayWriter writer)
	{
		fContentType = contentType;
		fCharset = charset;
		fWriter = writer;
	}
	
	public Charset getCharset()
	{
		return fCharset;
	}

	public ContentType getContentType()
	{
		return fContentType;
	}
	
	public void write(OutputStream out) throws IOException
	{
		// Characters are encoded only here, so the charset reported by getCharset matches the
		// bytes actually sent.
		OutputStreamWriter writer = new OutputStreamWriter(out, fCharset);
		fWriter.writeTo(writer);
		// Flushing pushes the writer's buffered bytes to the stream, and the stream is left open
		// because it belongs to the caller.
		writer.flush();
	}
}
