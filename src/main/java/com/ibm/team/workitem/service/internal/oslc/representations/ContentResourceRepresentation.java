/*
 * Serves a stored repository content blob as a response body. The bytes are streamed through the
 * content service, and the charset and content type come from the content's own metadata.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ContentResourceRepresentation implements IResponseContent {

	private final IContent fContent;
	private final IContentService fContentService;
	
	public ContentResourceRepresentation(IContent content, IContentService contentService) {
		fContent = content;
		fContentService = contentService;
	}
	
	public void write(OutputStream out) throws IOException {
		try {
			fContentService.retrieveContent(fContent, out);
		} catch (TeamRepositoryException e) {
			// write may only throw IOException, so repository failures are rethrown carrying just
			// their localized message. The original exception is not attached as the cause.
			throw new IOException(e.getLocalizedMessage());
		}
		
	}

	public Charset getCharset() {
		String encoding = fContent.getCharacterEncoding();
		// Content with no character encoding reports a null charset rather than a default one.
		// Charset.forName throws for an illegal or unsupported name.
		return encoding == null ? null : Charset.forName(encoding);
	}

	public ContentType getContentType() {
		return new ContentType(fContent.getContentType());
	}

}
