package com.ibm.team.fulltext.jdt.internal;

import com.ibm.team.fulltext.service.IQueryProvider;
import com.ibm.team.fulltext.service.ITokenGroup;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class JavaQueryProvider implements IQueryProvider {
	
	public Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup) {
		// A group holding any method reference token is treated as a possible stack trace, which
		// suppresses the identifier query below.
		boolean potentialStacktrace = tokenGroup.getTokenTypes().contains("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>");
		
		// For now handle method reference tokens in all cases
		if ("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>".equals(tokenType)) {
			// Method references get a custom query even when identifiers are also present.
			return createMethodReferenceQuery(tokenGroup);
		}
		
		// If there are method reference tokens in the token group then completely ignore other identifier instances
		if (!potentialStacktrace && "<com.ibm.team.fulltext.jdt.IDENTIFIER>".equals(tokenType)) {
			// Returning null for every other token type leaves them to the caller's default
			// handling.
			return createIdentifierQuery(tokenGroup);
		}
		
		// No custom query converters for other token types
		return null;
	}
	
	/**
	 * Create a query based on all the method reference tokens in a token group
	 */
	private Query createMethodReferenceQuery(ITokenGroup tokenGroup) {
		int count = 0;
		BooleanQuery bQuery = new BooleanQuery();
		ITokenGroup subGroup = tokenGroup.getSubGroup("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>");
		for (Iterator<Token> iterator = subGroup.iterator(); iterator.hasNext();) {
			Token token = iterator.next();
			// Lowercased because the tokenizer lowercases method references when indexing, so a
			// mixed-case term would never match.
			Term methodRefTerm = new Term("_content", token.termText().toLowerCase());  // use LC in query as we LC in tokenizer
			TermQuery termQuery = new TermQuery(methodRefTerm);
			bQuery.add(new BooleanClause(termQuery, BooleanClause.Occur.SHOULD));
			// The count is incremented but never read; an empty subgroup yields an empty
			// BooleanQuery.
			count++;
		}
		
		return bQuery;
	}
	
	/**
	 * Create a query based on tokens for each field known in the Java search document model.
	 * For each field, we take the identifier token, as well as the identifier part tokens, if any.
	 * For each field, we create a query that should match any of the tokens, with the exception that at least all
	 * terms must match if the identifier is composed of multiple identifier parts.
	 */
	private Query createIdentifierQuery(ITokenGroup tokenGroup) {
		BooleanQuery bQuery= new BooleanQuery();
		ITokenGroup subGroup= tokenGroup.getSubGroup("<com.ibm.team.fulltext.jdt.IDENTIFIER>");
		for (Token identifierToken: subGroup) {
			
			// A tie breaker of 0 scores each identifier by its single best field match, without
			// summing across fields.
			DisjunctionMaxQuery identifierQuery= new DisjunctionMaxQuery(0);
			
			// The compound subgroup holds the identifier's own parts, which the tokenizer links to
			// their parent token.
			ITokenGroup compoundGroup= tokenGroup.getSubGroup(identifierToken, Arrays.asList("<com.ibm.team.fulltext.jdt.IDENTIFIER_PART>"));
			ITokenGroup identifierParts= compoundGroup.getSubGroup("<com.ibm.team.fulltext.jdt.IDENTIFIER_PART>");
			
			// Match simple identifier and all parts in the _name field
			Query nameQuery= new TermQuery(new Term("_name", identifierToken.termText()));
			nameQuery.setBoost(2);
			identifierQuery.add(nameQuery);
			// All parts must occur in _name, so a split identifier such as a.b.c matches only when
			// a, b and c are all present.
			nameQuery= identifierParts.toBooleanQuery("_name", BooleanClause.Occur.MUST, false);
			nameQuery.setBoost(2);
			identifierQuery.add(nameQuery);
			
			// Match simple identifier in the _content field
			Query contentQuery= new TermQuery(new Term("_content", identifierToken.termText()));
			identifierQuery.add(contentQuery);
			
			// Match all identifier parts in the _content field
			contentQuery= identifierParts.toBooleanQuery("_content", BooleanClause.Occur.MUST, false);
			identifierQuery.add(contentQuery);
			
			// Match simple identifier and all parts in the _tags field
			Query tagsQuery= new PrefixQuery(new Term("_tags", identifierToken.termText()));
			identifierQuery.add(tagsQuery);
			// The true flag differs from the other fields, matching the prefix matching of the
			// whole identifier in _tags.
			tagsQuery= identifierParts.toBooleanQuery("_tags", BooleanClause.Occur.MUST, true);
			identifierQuery.add(tagsQuery);
			
			// Match simple identifier in the _meta field
			Query metaQuery= new TermQuery(new Term("_meta", identifierToken.termText()));
			identifierQuery.add(metaQuery);
			
			// Match all identifier parts in the _meta field
			metaQuery= identifierParts.toBooleanQuery("_meta", BooleanClause.Occur.MUST, false);
			identifierQuery.add(metaQuery);
			
			// Every identifier in the group is required, so the query ANDs identifiers and ORs the
			// fields within each.
			bQuery.add(new BooleanClause(identifierQuery, BooleanClause.Occur.MUST));
		}
		return bQuery;
	}
}
