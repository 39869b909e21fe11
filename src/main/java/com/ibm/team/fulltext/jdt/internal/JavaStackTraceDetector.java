/*
 * Recognizes Java stack trace frames in one line of text by trying six StackTraceLineDetector
 * instances, each for one frame format, in a fixed order. Callers reach the single shared instance
 * through getDefault, since the constructor is private.
 */
package com.ibm.team.fulltext.jdt.internal;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class JavaStackTraceDetector implements IStackTraceDetector {
	
	static final /* default */boolean DEBUG = false;
	
	private static final String JAVA_IDENTIFIER = "[\\w\\p{Sc}<>]+";
	/**
	 * Group 1 captures the whole dotted name and its repeated inner group is group 2, so a method
	 * group written right after it is group 3, which is why detectors below pass 1 and 3.
	 */
	private static final String JAVA_CLASS_NAME = "(("+JAVA_IDENTIFIER+"\\.)*"+JAVA_IDENTIFIER+")";

	private static final Pattern STACK_TRACE_LINE_PATTERN = 
		Pattern.compile(
			"^\\s*at\\s+" +
			JAVA_CLASS_NAME +
			"\\.(" +
			JAVA_IDENTIFIER + 
		")\\(" + JAVA_IDENTIFIER + "\\.java:(\\S*)\\)");
	
	private static final Pattern NATIVE_STACK_TRACE_LINE_PATTERN = 
		Pattern.compile(
			JAVA_CLASS_NAME +
			"\\.(" +
			JAVA_IDENTIFIER + 
		")\\(Native Method\\)");	

	/**
	 * Groups 1 to 3 are the lock verb and the two bracket alternatives, raw or HTML-escaped, so
	 * the class name is group 4 and no method is captured.
	 */
	private static final Pattern LOCK_STACK_TRACE_LINE_PATTERN = 
		Pattern.compile("- (locked|waiting on) (<|&lt;)0x[0-9a-f]*(>|&gt;) \\(a "+JAVA_CLASS_NAME+"\\)");	
	
	private static final Pattern UNKOWN_SOURCE_STACK_TRACE_LINE_PATTERN = 
		Pattern.compile(
			JAVA_CLASS_NAME +
			"\\.(" +
			JAVA_IDENTIFIER + 
		")\\(Unknown Source\\)");
	
	/**
	 * Group 1 is a simple type name, an optional parenthesized name follows uncaptured, and group
	 * 2 is the method; Foo(Bar).run() line: 12 gives Foo.run.
	 */
	private static final Pattern DEBUG_STACK_TRACE_LINE_PATTERN = 
		Pattern.compile("([\\w\\p{Sc}<>]+)(?:\\([\\w\\p{Sc}<>]+\\))??\\.([\\w\\p{Sc}<>]+)\\([^\\)]*\\) line: \\d+");
	
	private static final Pattern EXTENDED_STACK_TRACE_LINE_PATTERN = 
		Pattern.compile(
			"^\\s*at\\s+" +
			JAVA_CLASS_NAME +
			"\\.(" +
			JAVA_IDENTIFIER + 
		")\\(" + JAVA_IDENTIFIER + "\\.java\\([^\\)]*?\\)\\)");	
	
	private static JavaStackTraceDetector fgDefault = null;

	private final StackTraceLineDetector[] fLineDetectors = 
		{ 	new StackTraceLineDetector(STACK_TRACE_LINE_PATTERN, '.', 1, 3), 
			new StackTraceLineDetector(NATIVE_STACK_TRACE_LINE_PATTERN, '.', 1, 3),
			new StackTraceLineDetector(LOCK_STACK_TRACE_LINE_PATTERN, '.', 4),
			new StackTraceLineDetector(UNKOWN_SOURCE_STACK_TRACE_LINE_PATTERN, '.', 1, 3),
			new StackTraceLineDetector(DEBUG_STACK_TRACE_LINE_PATTERN, '.', 1, 2),
			new StackTraceLineDetector(EXTENDED_STACK_TRACE_LINE_PATTERN, '.', 1, 3)
		};
	
	public static JavaStackTraceDetector getDefault() {
		if (fgDefault == null)
			fgDefault = new JavaStackTraceDetector();
		return fgDefault;
	}

	private JavaStackTraceDetector() {
		// Don't allow instances of this class
	}
	
	/**
	 * Only the first detector in array order with a non-empty result is used, though it may report
	 * several frames on the line; the list is empty if none matches.
	 */
	public Collection<StackTraceElement> getMatches(String line) {
		List<StackTraceElement> matches = new LinkedList<StackTraceElement>();
		for (int i = 0; i < fLineDetectors.length; i++) {
			Collection<StackTraceElement> match = fLineDetectors[i].getMatches(line);
			if (! match.isEmpty()) {
				matches.addAll(match); // For now take only the first match
				break;
			}
		}

		return matches;
	}

}
