/*
 * Finds each occurrence of one stack trace format in a line and turns it into a StackTraceElement
 * holding the match offsets, a method reference joined from the type and method groups with the
 * separator, and an unqualified form whose type keeps only its last segment. Matching and group
 * lookups go through protected methods that subclasses can override.
 */
package com.ibm.team.fulltext.jdt.internal;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detector for a single stack trace format.
 */
public class StackTraceLineDetector {

	private final Pattern fLinePattern;
	private final int fTypeGroup;
	private final int fMethodGroup;
	private final char fSeparator;

	/**
	 * Creates a new stack trace detector for the given pattern.
	 * MethodClassTypeReference = method name is part of the type reference.
	 *
	 * @param linePattern the pattern
	 * @param separator the type/method separator character
	 * @param typeGroup the type/MethodClassTypeReference group in the pattern
	 */
	public StackTraceLineDetector(Pattern linePattern, char separator, int typeGroup) {
		// A method group of -1 means the type group alone forms the method reference and the
		// unqualified reference is empty.
		this(linePattern, separator, typeGroup, -1);
	}

	public StackTraceLineDetector(Pattern linePattern, char separator, int typeGroup, int methodGroup) {
		fLinePattern = linePattern;
		fTypeGroup = typeGroup;
		fMethodGroup = methodGroup;
		fSeparator = separator;
	}

	/**
	 * find() is repeated, so each frame on the line yields its own element, with start and end
	 * spanning the whole match rather than just the reference.
	 */
	public Collection<StackTraceElement> getMatches(String line) {
		List<StackTraceElement> matches = new LinkedList<StackTraceElement>();
		Matcher matcher = createMatcher(line);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String methodReference = getMethodReference(line, matcher);
			String unqualifiedTypeReference = getUnqualifiedMethodReference(line, matcher);
			matches.add(new StackTraceElement(start, end, methodReference, unqualifiedTypeReference));
		}
		return matches;
	}

	protected Matcher createMatcher(String line) {
		return fLinePattern.matcher(line);
	}

	/**
	 * For at a.b.C.run(C.java:5) with groups 1 and 3 this gives a.b.C.run.
	 */
	private String getMethodReference(String line, Matcher matcher) {
		if (fMethodGroup == -1)
			return line.substring(matcher.start(getTypeGroup()), matcher.end(getTypeGroup()));

		StringBuilder buffer= new StringBuilder();
		buffer.append(line.substring(matcher.start(getTypeGroup()), matcher.end(getTypeGroup())));
		buffer.append(fSeparator);
		buffer.append(line.substring(matcher.start(getMethodGroup()), matcher.end(getMethodGroup())));
		return buffer.toString();
	}

	private String getUnqualifiedTypeReference(String line, Matcher matcher) {
		int start = matcher.start(getTypeGroup());
		int end = matcher.end(getTypeGroup());
		// The last separator before end is found; for type text a.b.C it sits before C, so start
		// moves to return C, while a separator outside the span or a NUL separator leaves the text
		// whole.
		if (end > 0 && fSeparator != '\0') { //Whittle the start down to the last segment if needed
			int index = line.lastIndexOf(fSeparator, end - 1);
			if (index > -1 && start < index && index < end) {
				start = index + 1;
			}
		}
		return line.substring(start, end);
	}

	private String getUnqualifiedMethodReference(String line, Matcher matcher) {
		StringBuilder buffer = new StringBuilder();
		if (fMethodGroup > -1) {
			buffer.append(getUnqualifiedTypeReference(line, matcher));
			buffer.append(fSeparator);
			buffer.append(line.substring(matcher.start(getMethodGroup()), matcher.end(getMethodGroup())));
		}
		return buffer.toString();
	}

	protected int getTypeGroup() {
		return fTypeGroup;
	}

	protected int getMethodGroup() {
		return fMethodGroup;
	}
}
