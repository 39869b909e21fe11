// Stand-in for the host platform's IInformationArtifact: a document for the full-text index: its reference, name, content, tags and meta text.
package com.ibm.team.fulltext.common.model;

public interface IInformationArtifact {
	/** The reference of the indexed document. */
	com.ibm.team.foundation.common.URIReference getId();

	com.ibm.team.repository.common.UUID getContext();

	com.ibm.team.repository.common.UUID getOwner();

	com.ibm.team.repository.common.UUID getContainerContext();

	com.ibm.team.foundation.common.URIReference getContainerId();

	java.io.Reader getContent();

	String getMeta();

	String getName();

	String getTags();

	String getLanguage();
}
