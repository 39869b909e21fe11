package com.ibm.team.workitem.service.internal.overlaybuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/*
 * One rewriting option of a migration: what to look for, what to put in its place, in which
 * attributes and in which parts of their text. Read from the migration options file:
 *   <pattern mode="log|replace">  log only reports the matches
 *   <lookfor value="..." mode="regex|text" case="sensitive|insensitive"/>
 *   <replacewith value="..."/>
 *   <attributes mode="include|exclude"><attribute id="..."/></attributes>  no ids: every attribute
 *   <match mode="all|uri|text|notags|nouris"/>  uri: inside links only; text: outside tags and links
 */
public class PatternCustomizer {

	public String lookFor;
	public String replacement = ""; //$NON-NLS-1$
	public Pattern pattern;
	public boolean logOnly;
	public boolean uriOnly;
	public boolean ignoreTags;
	public boolean ignoreUris;
	public List<String> attributes = new ArrayList<String>();

	private boolean fRegex;
	private boolean fCaseInsensitive;
	private boolean fExcludeAttributes;

	public void setPatternMode(String mode) {
		// Any other mode, including null, means replace.
		logOnly = "log".equals(mode); //$NON-NLS-1$
	}

	public void setLookForMode(String mode) {
		fRegex = "regex".equals(mode); //$NON-NLS-1$
	}

	public void setCaseMode(String charCase) {
		fCaseInsensitive = "insensitive".equals(charCase); //$NON-NLS-1$
	}

	public void setAttributesMode(String mode) {
		fExcludeAttributes = "exclude".equals(mode); //$NON-NLS-1$
	}

	public void setMatchMode(String mode) {
		uriOnly = "uri".equals(mode); //$NON-NLS-1$
		// "text" sets both ignore flags; "all" or an unknown mode sets none.
		ignoreTags = "text".equals(mode) || "notags".equals(mode); //$NON-NLS-1$ //$NON-NLS-2$
		ignoreUris = "text".equals(mode) || "nouris".equals(mode); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * Compiles lookFor; a plain text is matched literally and its replacement taken literally.
	 */
	public void compile() {
		// UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
		int flags = fCaseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
		// lookFor must be set before this; null throws.
		pattern = Pattern.compile(fRegex ? lookFor : Pattern.quote(lookFor), flags);
		// Text mode keeps $ and \ literal. Run compile once, since a second call would quote the
		// replacement again.
		if (!fRegex)
			replacement = java.util.regex.Matcher.quoteReplacement(replacement);
	}

	/*
	 * Whether the attribute with this id is in the pattern's scope.
	 */
	public boolean isRewritable(String attributeId) {
		if (attributes.isEmpty())
			return true;
		// With ids listed, include mode accepts only listed ids and exclude mode only unlisted
		// ones.
		return attributes.contains(attributeId) != fExcludeAttributes;
	}

	public void logPattern(Log log) {
		log.info((logOnly ? "Log " : "Replace ") + (fRegex ? "pattern " : "text ") + lookFor //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (logOnly ? "" : " with " + replacement) + (attributes.isEmpty() ? "" : (fExcludeAttributes ? " except in " : " in ") + attributes)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
