// Stand-in for the host platform's ContentInformationArtifact: a stored content (such as an attachment) as a full-text document; its text is read from the content service.
package com.ibm.team.fulltext.service;

public class ContentInformationArtifact implements com.ibm.team.fulltext.common.model.IInformationArtifact, com.ibm.team.fulltext.common.model.IModified {
	private final com.ibm.team.repository.service.IContentService fContentService;
	private final com.ibm.team.foundation.common.URIReference fId;
	private final String fName;
	private com.ibm.team.repository.common.IContent fContent;
	private final String fTags;
	private final String fLanguage;
	private final com.ibm.team.foundation.common.URIReference fContainerId;
	private final long fModified;
	private com.ibm.team.repository.common.UUID fContext;
	private com.ibm.team.repository.common.UUID fContainerContext;
	private com.ibm.team.repository.common.UUID fOwner;

	public ContentInformationArtifact(com.ibm.team.repository.service.IContentService contentService, com.ibm.team.foundation.common.URIReference id, String name,
			com.ibm.team.repository.common.IContent content, String tags, String language, com.ibm.team.foundation.common.URIReference containerId, long modified) {
		fContentService = contentService;
		fId = id;
		fName = name;
		fContent = content;
		fTags = tags;
		fLanguage = language;
		fContainerId = containerId;
		fModified = modified;
	}

	/** An artifact whose modification time is unknown. */
	public ContentInformationArtifact(com.ibm.team.repository.service.IContentService contentService, com.ibm.team.foundation.common.URIReference id, String name,
			com.ibm.team.repository.common.IContent content, String tags, String language, com.ibm.team.foundation.common.URIReference containerId) {
		this(contentService, id, name, content, tags, language, containerId, 0);
	}

	public void setContext(com.ibm.team.repository.common.UUID context) {
		fContext = context;
	}

	public void setContainerContext(com.ibm.team.repository.common.UUID containerContext) {
		fContainerContext = containerContext;
	}

	public void setOwner(com.ibm.team.repository.common.UUID owner) {
		fOwner = owner;
	}

	/** Lets go of the content. */
	public void dispose() {
		fContent = null;
	}

	public com.ibm.team.foundation.common.URIReference getId() {
		return fId;
	}

	public com.ibm.team.repository.common.UUID getContext() {
		return fContext;
	}

	public com.ibm.team.repository.common.UUID getOwner() {
		return fOwner;
	}

	public com.ibm.team.repository.common.UUID getContainerContext() {
		return fContainerContext;
	}

	public com.ibm.team.foundation.common.URIReference getContainerId() {
		return fContainerId;
	}

	/** The content's text, read from the content service (empty where it can't be read). */
	public java.io.Reader getContent() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		if (fContent != null && fContentService != null) {
			try {
				fContentService.retrieveContent(fContent, out);
			} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
				out.reset();
			}
		}
		return new java.io.StringReader(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
	}

	public String getMeta() {
		return null;
	}

	public String getName() {
		return fName;
	}

	public String getTags() {
		return fTags;
	}

	public String getLanguage() {
		return fLanguage;
	}

	public long modified() {
		return fModified;
	}


	/** Whether the full-text index reads content of this kind: the stand-in indexes text only. */
	public static boolean isSupported(com.ibm.team.repository.common.IContent content) {
		return content != null && content.getContentType() != null && content.getContentType().startsWith("text/"); //$NON-NLS-1$
	}
}
