// Stand-in for the host platform's content store, behind IContentService: keeps the bytes of each
// stored content by its content id (a transaction that fails undoes what it stored: PlatformServices.Transactions);
// callers hold an IContent (a Content seen through PlatformProxy).
// Note for other developers: the service reaches this class through PlatformProxy by method name and
// parameters; add a public method here (add only) when a caller needs one, and do not make this
// class implement the interface.
package com.ibm.team.repository.service.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ContentStore {

	/** A stored content: its id, type, encoding and length. */
	public static class Content {
		private final UUID fContentId = UUID.generate();
		private final String fContentType;
		private final String fCharacterEncoding;
		private final long fRawLength;

		Content(String contentType, String characterEncoding, long rawLength) {
			fContentType = contentType;
			fCharacterEncoding = characterEncoding;
			fRawLength = rawLength;
		}

		public UUID getContentId() {
			return fContentId;
		}

		public String getContentType() {
			return fContentType;
		}

		public String getCharacterEncoding() {
			return fCharacterEncoding;
		}

		public long getRawLength() {
			return fRawLength;
		}
	}

	private final Map<UUID, byte[]> fBytes = new HashMap<UUID, byte[]>();

	/** Stores the bytes and answers the content that refers to them. */
	public synchronized IContent store(String contentType, String characterEncoding, byte[] bytes) {
		Content content = new Content(contentType, characterEncoding, bytes.length);
		fBytes.put(content.getContentId(), bytes.clone());
		fContents.put(content.getContentId(), content);
		PlatformServices.Transactions.written(() -> {
			synchronized (this) {
				fBytes.remove(content.getContentId());
				fContents.remove(content.getContentId());
			}
		});
		return (IContent) PlatformProxy.create(content, IContent.class);
	}

	public IContent storeContent(String contentType, String characterEncoding, InputStream in, Number length) throws TeamRepositoryException {
		return store(contentType, characterEncoding, read(in));
	}

	/** Stores the stream; the line delimiter, size, predecessor and hash are not needed here. */
	public IContent storeContent3(String contentType, String characterEncoding, Object lineDelimiter, InputStream in, Object size, Object predecessor, Object hash) throws TeamRepositoryException {
		return store(contentType, characterEncoding, read(in));
	}

	/** Writes the stored bytes of the content that the given content names by its id. */
	public synchronized void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException {
		Content stored = fContents.get(content.getContentId());
		if (stored == null)
			throw new ItemNotFoundException("No content " + content.getContentId()); //$NON-NLS-1$
		retrieveContent(stored, out);
	}

	/** Writes the stored bytes of the content to the stream. */
	public synchronized void retrieveContent(Content content, OutputStream out) throws TeamRepositoryException {
		byte[] bytes = fBytes.get(content.getContentId());
		if (bytes == null)
			throw new ItemNotFoundException("No content " + content.getContentId()); //$NON-NLS-1$
		try {
			out.write(bytes);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static byte[] read(InputStream in) throws TeamRepositoryException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The folder where uploads are spooled before they are stored: the system's temporary folder. */
	public String getTemporaryDirectoryPath() {
		return System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
	}

	private final Map<UUID, Content> fContents = new HashMap<UUID, Content>();

	/** The stored content with this content id (ITeamContentService), its stream reading the stored bytes. */
	public synchronized com.ibm.team.repository.common.transport.TeamContent get(String contentId) throws TeamRepositoryException {
		UUID id = UUID.valueOf(contentId);
		byte[] bytes = fBytes.get(id);
		if (bytes == null)
			throw new ItemNotFoundException("No content " + contentId); //$NON-NLS-1$
		Content content = fContents.get(id);
		return new com.ibm.team.repository.common.transport.TeamContent().setContentId(id).setContentType(content.getContentType())
				.setCharacterEncoding(content.getCharacterEncoding()).setSize(bytes.length).setInputStream(new java.io.ByteArrayInputStream(bytes))
				.setContentHashCode(hashCode(bytes));
	}

	private static com.ibm.team.repository.common.utils.HashCode hashCode(byte[] bytes) throws TeamRepositoryException {
		try {
			return com.ibm.team.repository.common.utils.HashCode.createHashCode(new java.io.ByteArrayInputStream(bytes));
		} catch (java.io.IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
}
