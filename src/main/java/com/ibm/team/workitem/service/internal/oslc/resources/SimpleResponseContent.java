package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A simple response content that can be initialized with any content type, character encoding and string content. The write method
 * maps the string content to bytes using the given character encoding.
 */
public class SimpleResponseContent implements IResponseContent {

	/**
	 * Immutable holder. The content is encoded only when write is called.
	 */
	private final ContentType fContentType;
	private final Charset fCharset;
	private final String fContent;

	public SimpleResponseContent(ContentType type, Charset charset, String content) {
		fContentType = type;
		fCharset = charset;
		fContent = content;
	}

	@Override
	public Charset getCharset() {
		return fCharset;
	}

	@Override
	public ContentType getContentType() {
		return fContentType;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		// Null content writes nothing. The charset must not be null, because its name is needed
		// for encoding.
		if (fContent != null) {
			byte[] bytes = fContent.getBytes(getCharset().name());
			outputStream.write(bytes, 0, bytes.length);
		}
	}
}
