// Stand-in for the host platform's IFullTextService: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.UUID;
import java.util.Collection;
import com.ibm.team.fulltext.common.model.IScoredResult;

public interface IFullTextService {

	IScoredResult[] findDuplicate(String arg0, String arg1, String arg2, String[] arg3, UUID[] arg4);

	void delete(URIReference arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	Object index(Collection<IInformationArtifact> arg0, boolean arg1);

	IScoredResult[] findDuplicateByReference(String arg0, String arg1, String arg2, String arg3, String[] arg4, UUID[] arg5);

	/** The scored hits of the text query among documents of the types, answered as items of the result type, in the permission contexts. */
	IScoredResult[] find(String query, String[] types, String resultType, UUID[] contextIds) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** How a search looks for documents. */
	enum SearchType {
		FIND, FIND_BY_CONTAINER_REFERENCE
	}

	/** A search: its kind, the documents' types searched, the type answered, and the owners and containers it is limited to. */
	public static class SearchOptions {
		public SearchType searchType = SearchType.FIND;
		public String query;
		public URIReference[] containerReferences;
		public String[] searchScope;
		public UUID[] owners;
		public String constrainType;
	}

	/** The scored hits of the text query among documents of the types, answered as items of the result type. */
	IScoredResult[] find(String query, String[] types, String resultType) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Documents like the named one (name and content), among documents of the types. */
	IScoredResult[] findDuplicate(String name, String content, String type, String[] types) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** Documents like the referenced one, among documents of the types. */
	IScoredResult[] findDuplicateByReference(String uri, String type, String[] types) throws com.ibm.team.repository.common.TeamRepositoryException;

	IScoredResult[] search(SearchOptions options) throws com.ibm.team.repository.common.TeamRepositoryException;
}
