// Stand-in for the host platform's full-text service: makes the Lucene query for a token type, or null.
package com.ibm.team.fulltext.service;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

public interface IQueryProvider {

	Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup);
}
