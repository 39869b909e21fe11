package com.ibm.team.fulltext.jdt.internal;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * A StackTraceGroup is a collection of stack trace elements (method reference tokens).
 * Its main purpose is to detect "relevant" tokens, similar to relevant code elements in a Java file.
 *
 */
public class StackTraceGroup {
	
	// Maximum number of counted (valid) stack trace elements in a search string
	private static final /* default */ int MAX_STACKTRACE_ENTRIES = 10;

     // Maximum allowed delta between two stack trace elements (worst case; linear structure), to be treated as one in terms of the previous rule (important for stack trace with exception details)
	private static final /* default */ int MAX_STACKTRACE_DISTANCE = 2;

	private Set<String> fRelevantStackTraces;


	/**
	 * Creates a StackTraceGroup from a sequence of tokens.
	 * @throws IOException
	 */
	public static StackTraceGroup createStackTraceGroup(Analyzer analyzer, String field, Reader contentReader) throws IOException {
		StackTraceGroup group = new StackTraceGroup();
		TokenStream stream = analyzer.tokenStream(field, contentReader);
		Token token;
		
		int position = 0;
		int lastPosition = 0;
		int counter = 0;
		
		while ((token = stream.next()) != null) {
			// Positions are cumulative increments, so stacked aliases and identifier parts add
			// nothing.
			position += token.getPositionIncrement();
			// valid stack trace elements
			if ("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>".equals(token.type()) || "<com.ibm.team.fulltext.jdt.UNQUALIFIED_METHOD_REFERENCE>".equals(token.type())) {
				
				// reset counter when previous position increment exceeds maximum stacktrace threshold
				if (position-lastPosition > MAX_STACKTRACE_DISTANCE) {
					counter = 0;
				}
				lastPosition = position;
				// Qualified references and their aliases both count toward the limit of 10.
				if (counter < MAX_STACKTRACE_ENTRIES) {
					group.add(token);
					counter++;
				}
			}
		}
		return group;
	}

	private void add(Token token) {
		if (fRelevantStackTraces == null)
			fRelevantStackTraces = new HashSet<String>();
		fRelevantStackTraces.add(token.termText());
	}
	
	public Collection<String> getRelevantStackTraceEntries() {
		// Returns null when no method reference token was seen.
		return fRelevantStackTraces;
	}

}
