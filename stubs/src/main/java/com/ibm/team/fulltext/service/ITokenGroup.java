// Stand-in for the host platform's full-text service: the tokens of a search string, grouped by type.
package com.ibm.team.fulltext.service;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

public interface ITokenGroup extends Iterable<Token> {

	Collection<String> getTokenTypes();

	ITokenGroup getSubGroup(String tokenType);

	/** The tokens whose parent is the given token and whose type is one of the given types. */
	ITokenGroup getSubGroup(Token parent, List<String> tokenTypes);

	Query toBooleanQuery(String field, BooleanClause.Occur occur, boolean prefix);
}
