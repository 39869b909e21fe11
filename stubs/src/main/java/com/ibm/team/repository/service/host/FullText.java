// Stand-in for the host platform's full-text service (IFullTextService): an in-memory Lucene 2.9 index of
// the documents (information artifacts) handed to it; a text query answers the hits of the asked types.
package com.ibm.team.repository.service.host;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.TeamRepositoryException;

public class FullText {

	private static final String ID = "id", TYPE = "type", NAME = "name", DETAILS = "details", TEXT = "text"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final RAMDirectory fDirectory = new RAMDirectory();
	private final StandardAnalyzer fAnalyzer = new StandardAnalyzer(Version.LUCENE_29);

	/** A hit: the document's reference and its score (in thousandths). */
	static class Hit implements IScoredResult {
		private final URIReference fResult;
		private final Long fScore;

		Hit(URIReference result, long score) {
			fResult = result;
			fScore = Long.valueOf(score);
		}

		public URIReference getResult() {
			return fResult;
		}

		public Long getScore() {
			return fScore;
		}

		public URIReference[] getContainers() {
			return new URIReference[0];
		}
	}

	/** Indexes the artifacts, each replacing the document of the same reference. */
	public synchronized Object index(Collection<IInformationArtifact> artifacts, boolean commit) throws TeamRepositoryException {
		try {
			IndexWriter writer = new IndexWriter(fDirectory, fAnalyzer, IndexWriter.MaxFieldLength.UNLIMITED);
			try {
				for (IInformationArtifact artifact : artifacts) {
					URIReference id = artifact.getId();
					Document doc = new Document();
					doc.add(new Field(ID, id.getURI().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
					doc.add(new Field(TYPE, id.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED));
					doc.add(new Field(NAME, String.valueOf(id.getName()), Field.Store.YES, Field.Index.NO));
					doc.add(new Field(DETAILS, String.valueOf(id.getDetails()), Field.Store.YES, Field.Index.NO));
					doc.add(new Field(TEXT, text(artifact), Field.Store.NO, Field.Index.ANALYZED));
					writer.updateDocument(new Term(ID, id.getURI().toString()), doc);
				}
			} finally {
				writer.close();
			}
			return null;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private static String text(IInformationArtifact artifact) throws IOException {
		StringWriter text = new StringWriter();
		for (String part : new String[] { artifact.getName(), artifact.getTags(), artifact.getMeta() })
			if (part != null)
				text.append(part).append('\n');
		Reader content = artifact.getContent();
		if (content != null) {
			char[] buffer = new char[4096];
			for (int n; (n = content.read(buffer)) > 0;)
				text.write(buffer, 0, n);
		}
		return text.toString();
	}

	public synchronized void delete(URIReference reference, Object container) throws TeamRepositoryException {
		try {
			IndexWriter writer = new IndexWriter(fDirectory, fAnalyzer, IndexWriter.MaxFieldLength.UNLIMITED);
			try {
				writer.deleteDocuments(new Term(ID, reference.getURI().toString()));
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The hits of the text query among documents of the types, best first. */
	public synchronized IScoredResult[] find(String queryText, String[] types, String resultType) throws TeamRepositoryException {
		if (fDirectory.listAll().length == 0)
			return new IScoredResult[0];
		try {
			BooleanQuery query = new BooleanQuery();
			query.add(new QueryParser(Version.LUCENE_29, TEXT, fAnalyzer).parse(queryText), BooleanClause.Occur.MUST);
			if (types != null && types.length > 0) {
				BooleanQuery typeQuery = new BooleanQuery();
				for (String type : types)
					typeQuery.add(new TermQuery(new Term(TYPE, type)), BooleanClause.Occur.SHOULD);
				query.add(typeQuery, BooleanClause.Occur.MUST);
			}
			return search(query);
		} catch (ParseException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	public IScoredResult[] find(String queryText, String[] types, String resultType, Object contextIds) throws TeamRepositoryException {
		return find(queryText, types, resultType);
	}

	/**
	 * Documents like the one of that name and content: the hits of any of its words among documents
	 * of the types, best first (lower case, so that no word reads as an operator; the permission contexts are all the signed-in user's).
	 */
	public synchronized IScoredResult[] findDuplicate(String name, String content, String type, String[] types, Object contextIds) throws TeamRepositoryException {
		if (fDirectory.listAll().length == 0)
			return new IScoredResult[0];
		StringBuilder words = new StringBuilder();
		for (String part : new String[] { name, content })
			if (part != null)
				words.append(QueryParser.escape(part.toLowerCase())).append(' ');
		if (words.toString().trim().length() == 0)
			return new IScoredResult[0];
		return find(words.toString(), types, type);
	}

	private IScoredResult[] search(Query query) throws TeamRepositoryException {
		try {
			IndexSearcher searcher = new IndexSearcher(fDirectory, true);
			try {
				List<IScoredResult> hits = new ArrayList<IScoredResult>();
				for (ScoreDoc scoreDoc : searcher.search(query, null, 1000).scoreDocs) {
					Document doc = searcher.doc(scoreDoc.doc);
					hits.add(new Hit(new URIReference(doc.get(NAME), doc.get(DETAILS), doc.get(TYPE), URI.create(doc.get(ID))), Math.round(scoreDoc.score * 1000)));
				}
				return hits.toArray(new IScoredResult[hits.size()]);
			} finally {
				searcher.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
