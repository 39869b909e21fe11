package com.ibm.team.fulltext.jdt.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.BooleanQuery;
import org.junit.Test;

public class JavaTokenizerTest {

	private static final String TRACE = "java.lang.NullPointerException\n" //$NON-NLS-1$
			+ "\tat com.example.Foo.bar(Foo.java:12)\n" //$NON-NLS-1$
			+ "\tat com.example.Baz.run(Baz.java:7)\n"; //$NON-NLS-1$

	private static final Analyzer JAVA_ANALYZER = new Analyzer() {
		public TokenStream tokenStream(String fieldName, java.io.Reader reader) {
			JavaTokenizer tokenizer = new JavaTokenizer();
			tokenizer.reset(reader);
			return tokenizer;
		}
	};

	private static List<Token> tokens(String text) throws Exception {
		TokenStream stream = JAVA_ANALYZER.tokenStream("_content", new StringReader(text)); //$NON-NLS-1$
		List<Token> result = new ArrayList<Token>();
		for (Token t = stream.next(); t != null; t = stream.next())
			result.add(t);
		return result;
	}

	@Test
	public void stackTraceLinesBecomeMethodReferences() throws Exception {
		List<String> refs = new ArrayList<String>();
		List<String> aliases = new ArrayList<String>();
		for (Token t : tokens(TRACE)) {
			if ("<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>".equals(t.type())) //$NON-NLS-1$
				refs.add(t.termText());
			if ("<com.ibm.team.fulltext.jdt.UNQUALIFIED_METHOD_REFERENCE>".equals(t.type())) //$NON-NLS-1$
				aliases.add(t.termText());
		}
		assertEquals(Arrays.asList("com.example.Foo.bar", "com.example.Baz.run"), refs); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("Foo.bar", "Baz.run"), aliases); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void plainWordsAreTrimmedAndQualifiedNamesSplit() throws Exception {
		List<String> texts = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		for (Token t : tokens("(hello) a.b#c")) { //$NON-NLS-1$
			texts.add(t.termText());
			types.add(t.type());
		}
		assertEquals(Arrays.asList("hello", "a.b#c", "a", "b", "c"), texts); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("<com.ibm.team.fulltext.jdt.IDENTIFIER>", types.get(1)); //$NON-NLS-1$
		assertEquals("<com.ibm.team.fulltext.jdt.IDENTIFIER_PART>", types.get(2)); //$NON-NLS-1$
	}

	@Test
	public void detectorFindsEachFrameFormat() {
		JavaStackTraceDetector detector = JavaStackTraceDetector.getDefault();
		Collection<StackTraceElement> none = detector.getMatches("no trace here"); //$NON-NLS-1$
		assertTrue(none.isEmpty());
		StackTraceElement frame = detector.getMatches("  at a.B.c(B.java:1)").iterator().next(); //$NON-NLS-1$
		assertEquals("a.B.c", frame.getMethodReference()); //$NON-NLS-1$
		assertEquals("B.c", frame.getUnqualifiedMethodReference()); //$NON-NLS-1$
	}

	@Test
	public void stackTraceGroupKeepsRelevantEntries() throws Exception {
		StackTraceGroup group = StackTraceGroup.createStackTraceGroup(JAVA_ANALYZER, "_content", new StringReader(TRACE)); //$NON-NLS-1$
		assertEquals(4, group.getRelevantStackTraceEntries().size());
		assertTrue(group.getRelevantStackTraceEntries().contains("Baz.run")); //$NON-NLS-1$
		assertNull(StackTraceGroup.createStackTraceGroup(JAVA_ANALYZER, "_content", new StringReader("plain text")).getRelevantStackTraceEntries()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
