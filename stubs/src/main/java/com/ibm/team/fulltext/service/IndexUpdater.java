// Stand-in for the host platform's IndexUpdater: what an indexing participant hands its changed and deleted documents to.
package com.ibm.team.fulltext.service;

public abstract class IndexUpdater {

	/** Indexes the artifact anew. */
	public abstract void update(com.ibm.team.fulltext.common.model.IInformationArtifact artifact);

	/** Removes the document from the index (within the container where one is given). */
	public abstract void delete(com.ibm.team.foundation.common.URIReference reference, com.ibm.team.foundation.common.URIReference container);
}
