// Stand-in for the host platform's content service: stores and hands back the bytes of contents.
package com.ibm.team.repository.service;

import java.io.OutputStream;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.io.InputStream;
import com.ibm.team.repository.common.utils.HashCode;
import java.io.ByteArrayInputStream;

public interface IContentService {

	/** Writes the stored bytes of <code>content</code> to <code>out</code>. */
	void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException;

	IContent storeContent(String arg0, String arg1, InputStream arg2, long arg3);

	IContent storeContent3(String arg0, String arg1, Object arg2, InputStream arg3, long arg4, Object arg5, HashCode arg6);

	/** The folder where uploads are spooled before they are stored. */
	String getTemporaryDirectoryPath();

	/** The stored content with this content id, as a TeamContent whose stream reads its bytes. */
	com.ibm.team.repository.common.transport.TeamContent get(String contentId) throws TeamRepositoryException;
}
