// Stand-in for the host platform's repository: a reference to stored content (bytes and their encoding).
package com.ibm.team.repository.common;

public interface IContent {

	/** The character encoding the stored bytes were written in, e.g. "UTF-8". */
	String getCharacterEncoding();

	String getContentType();

	UUID getContentId();

	/** The number of stored bytes. */
	long getRawLength();

	/** The line delimiter of text content (null where unknown). */
	default Object getLineDelimiter() {
		return null;
	}
}
