// Stand-in for the host platform's full-text service (IFullTextService): an in-memory Lucene 2.9 index of
// the documents (information artifacts) handed to it; a text query answers the hits of the asked types (a hit
// of another type than the result type asked for as the container it was indexed with, such as an attachment's
// work item, or not at all where it has none; each result once, with its best score), a search for duplicates
// (of a text, or of an indexed document, which is left out) the hits of its words.
// Beside the text read by the standard analyzer, a document's name, tags, meta data and content are read
// into the fields _name, _tags, _meta and _content by the first tokenizer declared under
// com.ibm.team.fulltext.service.tokenizers (a line tokenizer), its tokens lowercased (a token that asks for the
// standard steps also split, camel case words expanded, stop words dropped, stems added); a text query is read
// by the same tokenizer into a token group, and each query provider declared under
// com.ibm.team.fulltext.service.queryProviders makes the queries it has for the group's token types,
// which a hit may match instead of the standard query; the tokens of a type that a provider makes none for
// get the default handling: a term query in each of those fields.
package com.ibm.team.repository.service.host;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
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
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.service.AbstractLineTokenizer;
import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.IQueryProvider;
import com.ibm.team.fulltext.service.ITokenGroup;
import com.ibm.team.fulltext.service.TokenizerTypes;
import com.ibm.team.repository.common.TeamRepositoryException;

public class FullText {

	private static final String ID = "id", TYPE = "type", NAME = "name", DETAILS = "details", TEXT = "text"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	/** The prefix of the stored fields of a document's container (its id, type, name and details). */
	private static final String CONTAINER = "container."; //$NON-NLS-1$

	private final RAMDirectory fDirectory = new RAMDirectory();
	private final StandardAnalyzer fAnalyzer = new StandardAnalyzer(Version.LUCENE_29);
	/** The fields that the declared tokenizer reads, in the order name, tags, meta, content. */
	private static final String[] TOKENIZED = { "_name", "_tags", "_meta", "_content" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	public static final String TOKENIZERS_POINT = "com.ibm.team.fulltext.service.tokenizers", QUERY_PROVIDERS_POINT = "com.ibm.team.fulltext.service.queryProviders"; //$NON-NLS-1$ //$NON-NLS-2$

	/** Reads text with the first declared tokenizer, its tokens lowercased; with the standard analyzer where none is declared. */
	private final Analyzer fTokenizing = new Analyzer() {
		public TokenStream tokenStream(String field, Reader reader) {
			org.eclipse.core.runtime.IConfigurationElement[] tokenizers = org.eclipse.core.runtime.RegistryFactory.getRegistry().getConfigurationElementsFor(TOKENIZERS_POINT);
			if (tokenizers.length == 0)
				return fAnalyzer.tokenStream(field, reader);
			final AbstractLineTokenizer tokenizer = (AbstractLineTokenizer) create(tokenizers[0]);
			tokenizer.reset(reader);
			return new TokenStream() {
				private final List<Token> fQueue = new ArrayList<Token>();

				public Token next() throws IOException {
					while (fQueue.isEmpty()) {
						Token token = tokenizer.next();
						if (token == null)
							return null;
						if (token instanceof ArtifactToken && !((ArtifactToken) token).getTokenizers().isEmpty())
							fQueue.addAll(processed((ArtifactToken) token));
						else {
							token.setTermBuffer(token.term().toLowerCase());
							fQueue.add(token);
						}
					}
					return fQueue.remove(0);
				}
			};
		}
	};

	/**
	 * The tokens of a token after the standard steps it asks for: its words of letters and digits (else split at
	 * white space), a camel case word also in its parts, lower case, no English stop word, each also by its Porter stem.
	 */
	private static List<Token> processed(ArtifactToken token) throws IOException {
		java.util.EnumSet<TokenizerTypes> steps = token.getTokenizers();
		StringBuilder words = new StringBuilder();
		for (String word : token.term().split(steps.contains(TokenizerTypes.SPLIT_NON_ALPHANUM) ? "[^\\p{L}\\p{N}]+" : "\\s+")) { //$NON-NLS-1$ //$NON-NLS-2$
			words.append(word).append(' ');
			String[] parts = word.split("(?<=\\p{Ll})(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})"); //$NON-NLS-1$
			if (steps.contains(TokenizerTypes.EXPAND_CAMELCASE) && parts.length > 1)
				words.append(String.join(" ", parts)).append(' '); //$NON-NLS-1$
		}
		Collection<String> terms = new LinkedHashSet<String>();
		for (boolean stem : new boolean[] { false, steps.contains(TokenizerTypes.PORTER_STEM_WORDS) }) {
			TokenStream stream = new LowerCaseFilter(new WhitespaceTokenizer(new java.io.StringReader(words.toString())));
			if (steps.contains(TokenizerTypes.FILTER_STOP_WORDS))
				stream = new StopFilter(false, stream, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
			if (stem)
				stream = new PorterStemFilter(stream);
			for (Token next = stream.next(); next != null; next = stream.next())
				terms.add(next.term());
		}
		List<Token> tokens = new ArrayList<Token>();
		for (String term : terms) {
			Token processed = new Token(term, token.startOffset(), token.endOffset(), token.type());
			processed.setPositionIncrement(tokens.isEmpty() ? token.getPositionIncrement() : 0);
			tokens.add(processed);
		}
		return tokens;
	}

	private final PerFieldAnalyzerWrapper fFields = new PerFieldAnalyzerWrapper(fAnalyzer);
	{
		for (String field : TOKENIZED)
			fFields.addAnalyzer(field, fTokenizing);
	}

	/** The object of the class that the declaration names. */
	private static Object create(org.eclipse.core.runtime.IConfigurationElement element) {
		try {
			// Unlike IConfigurationElement.createExecutableExtension, this loads the class with
			// this class's loader and only calls its no-argument constructor. An
			// IExecutableExtension gets no setInitializationData call, and an
			// IExecutableExtensionFactory is answered as itself, not as the object it creates.
			return Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance(); //$NON-NLS-1$
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A hit: the document's reference and its score (in hundred thousandths of the best possible one). */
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
					URIReference container = artifact.getContainerId();
					if (container != null)
						for (String[] field : new String[][] { { ID, container.getURI().toString() }, { TYPE, container.getType() }, { NAME, String.valueOf(container.getName()) }, { DETAILS, String.valueOf(container.getDetails()) } })
							doc.add(new Field(CONTAINER + field[0], field[1], Field.Store.YES, Field.Index.NO));
					String[] parts = { artifact.getName(), artifact.getTags(), artifact.getMeta(), content(artifact) };
					doc.add(new Field(TEXT, text(parts), Field.Store.YES, Field.Index.ANALYZED));
					for (int i = 0; i < TOKENIZED.length; i++)
						doc.add(new Field(TOKENIZED[i], parts[i] == null ? "" : parts[i], Field.Store.NO, Field.Index.ANALYZED)); //$NON-NLS-1$
					writer.updateDocument(new Term(ID, id.getURI().toString()), doc, fFields);
				}
			} finally {
				writer.close();
			}
			return null;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The name, tags, meta data and content, one after the other. */
	private static String text(String[] parts) {
		StringWriter text = new StringWriter();
		for (int i = 0; i < parts.length - 1; i++)
			if (parts[i] != null)
				text.append(parts[i]).append('\n');
		return text.append(parts[parts.length - 1]).toString();
	}

	private static String content(IInformationArtifact artifact) throws IOException {
		StringWriter text = new StringWriter();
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

	/** The hits of the text query among documents of the types, best first, as results of the result type where one is given. */
	public synchronized IScoredResult[] find(String queryText, String[] types, String resultType) throws TeamRepositoryException {
		return find(queryText, queryText, types, resultType);
	}

	/** As find, the query parser reading the query text and the declared tokenizer the tokenized text. */
	private synchronized IScoredResult[] find(String queryText, String tokenizedText, String[] types, String resultType) throws TeamRepositoryException {
		if (fDirectory.listAll().length == 0)
			return new IScoredResult[0];
		try {
			BooleanQuery query = new BooleanQuery();
			BooleanQuery textQuery = providedQuery(tokenizedText);
			try {
				textQuery.add(new QueryParser(Version.LUCENE_29, TEXT, fAnalyzer).parse(queryText), BooleanClause.Occur.SHOULD);
			} catch (ParseException e) {
				if (textQuery.clauses().isEmpty())
					throw e;
			}
			query.add(textQuery, BooleanClause.Occur.MUST);
			if (types != null && types.length > 0) {
				BooleanQuery typeQuery = new BooleanQuery();
				for (String type : types)
					typeQuery.add(new TermQuery(new Term(TYPE, type)), BooleanClause.Occur.SHOULD);
				query.add(typeQuery, BooleanClause.Occur.MUST);
			}
			return search(query, resultType);
		} catch (ParseException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The queries that the declared query providers make for the token types of the text, read by the declared tokenizer, and the default query where a provider makes none; any of them may match. */
	private BooleanQuery providedQuery(String queryText) throws IOException {
		List<Token> tokens = new ArrayList<Token>();
		TokenStream stream = fTokenizing.tokenStream(TOKENIZED[3], new java.io.StringReader(queryText));
		for (Token token = stream.next(); token != null; token = stream.next())
			tokens.add(token);
		TokenGroup group = new TokenGroup(tokens);
		BooleanQuery result = new BooleanQuery();
		for (org.eclipse.core.runtime.IConfigurationElement element : org.eclipse.core.runtime.RegistryFactory.getRegistry().getConfigurationElementsFor(QUERY_PROVIDERS_POINT)) {
			IQueryProvider provider = (IQueryProvider) create(element);
			for (String tokenType : group.getTokenTypes()) {
				Query query = provider.createQuery(tokenType, fTokenizing, group);
				if (query == null) { // the default handling: any of the type's tokens in any tokenized field (a part goes with the token it is part of)
					List<Token> own = new ArrayList<Token>();
					for (Token token : group.getSubGroup(tokenType))
						if (!(token instanceof ArtifactToken) || ((ArtifactToken) token).getParent() == null)
							own.add(token);
					BooleanQuery any = new BooleanQuery();
					for (String field : TOKENIZED)
						any.add(new TokenGroup(own).toBooleanQuery(field, BooleanClause.Occur.SHOULD, false), BooleanClause.Occur.SHOULD);
					query = any;
				}
				result.add(query, BooleanClause.Occur.SHOULD);
			}
		}
		return result;
	}

	/** Tokens of a query text. */
	static class TokenGroup implements ITokenGroup {
		private final List<Token> fTokens;

		TokenGroup(List<Token> tokens) {
			fTokens = tokens;
		}

		public Iterator<Token> iterator() {
			return fTokens.iterator();
		}

		public Collection<String> getTokenTypes() {
			Collection<String> types = new LinkedHashSet<String>();
			for (Token token : fTokens)
				types.add(token.type());
			return types;
		}

		public ITokenGroup getSubGroup(String tokenType) {
			return getSubGroup(null, Collections.singletonList(tokenType));
		}

		/** The tokens of the types (whose parent is the given token, where one is given). */
		public ITokenGroup getSubGroup(Token parent, List<String> tokenTypes) {
			List<Token> tokens = new ArrayList<Token>();
			for (Token token : fTokens)
				if (tokenTypes.contains(token.type()) && (parent == null || token instanceof ArtifactToken && ((ArtifactToken) token).getParent() == parent))
					tokens.add(token);
			return new TokenGroup(tokens);
		}

		/** A term (or prefix) query in the field for each token, each occurring as given. */
		public Query toBooleanQuery(String field, BooleanClause.Occur occur, boolean prefix) {
			BooleanQuery query = new BooleanQuery();
			for (Token token : fTokens)
				query.add(prefix ? new PrefixQuery(new Term(field, token.term())) : new TermQuery(new Term(field, token.term())), occur);
			return query;
		}
	}

	public IScoredResult[] find(String queryText, String[] types, String resultType, Object contextIds) throws TeamRepositoryException {
		return find(queryText, types, resultType);
	}

	/**
	 * Documents like the one of that name and content: the hits of any of its words among documents
	 * of the types, best first (lower case and escaped for the query parser, so that no word reads as an operator, but read by the
	 * declared tokenizer as given, so that its stack traces are found; the permission contexts are all the signed-in user's).
	 */
	public synchronized IScoredResult[] findDuplicate(String name, String content, String type, String[] types, Object contextIds) throws TeamRepositoryException {
		if (fDirectory.listAll().length == 0)
			return new IScoredResult[0];
		StringBuilder words = new StringBuilder(), text = new StringBuilder();
		for (String part : new String[] { name, content })
			if (part != null) {
				words.append(QueryParser.escape(part.toLowerCase())).append(' ');
				text.append(part).append('\n');
			}
		if (words.toString().trim().length() == 0)
			return new IScoredResult[0];
		return find(words.toString(), text.toString(), types, type);
	}

	/**
	 * Documents like the referenced one: like the name and content given, or, where neither is given, like
	 * the referenced document's own text; the referenced document itself is not among them.
	 */
	public synchronized IScoredResult[] findDuplicateByReference(String uri, String name, String content, String type, String[] types, Object contextIds) throws TeamRepositoryException {
		if (name == null && content == null && fDirectory.listAll().length > 0)
			try {
				IndexSearcher searcher = new IndexSearcher(fDirectory, true);
				try {
					for (ScoreDoc scoreDoc : searcher.search(new TermQuery(new Term(ID, uri)), 1).scoreDocs)
						content = searcher.doc(scoreDoc.doc).get(TEXT);
				} finally {
					searcher.close();
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		List<IScoredResult> hits = new ArrayList<IScoredResult>();
		for (IScoredResult hit : findDuplicate(name, content, type, types, contextIds))
			if (!hit.getResult().getURI().toString().equals(uri))
				hits.add(hit);
		return hits.toArray(new IScoredResult[hits.size()]);
	}

	/** The hits, best first; where a result type is given, a hit of another type is answered as its container of that type (if any), each result once. */
	private IScoredResult[] search(Query query, String resultType) throws TeamRepositoryException {
		try {
			IndexSearcher searcher = new IndexSearcher(fDirectory, true);
			try {
				List<IScoredResult> hits = new ArrayList<IScoredResult>();
				Collection<String> answered = new java.util.HashSet<String>();
				org.apache.lucene.search.TopDocs top = searcher.search(query, null, 1000);
				float best = Math.max(1f, top.getMaxScore()); // scores above one are scaled down to it
				for (ScoreDoc scoreDoc : top.scoreDocs) {
					Document doc = searcher.doc(scoreDoc.doc);
					String as = resultType == null || resultType.equals(doc.get(TYPE)) ? "" : CONTAINER; //$NON-NLS-1$
					if (resultType == null || resultType.equals(doc.get(as + TYPE)) && answered.add(doc.get(as + ID)))
						hits.add(new Hit(new URIReference(doc.get(as + NAME), doc.get(as + DETAILS), doc.get(as + TYPE), URI.create(doc.get(as + ID))), Math.round(scoreDoc.score / best * 100000)));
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
