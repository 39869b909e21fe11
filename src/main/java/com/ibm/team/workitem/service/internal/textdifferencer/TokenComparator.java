package com.ibm.team.workitem.service.internal.textdifferencer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into tokens: runs of letters and digits, runs of white space, and single other
 * characters. Ranges are token indexes.
 */
class TokenComparator implements IRangeComparator {

	private final String fText;
	private final List<Integer> fStarts = new ArrayList<Integer>();

	TokenComparator(String text) {
		// A null text is taken as empty and yields zero tokens.
		fText = text == null ? "" : text; //$NON-NLS-1$
		int i = 0;
		while (i < fText.length()) {
			// Each token starts here. A character that is neither a letter, a digit nor white
			// space is a token on its own, so "a, b" gives "a", ",", " ", "b".
			fStarts.add(i);
			char c = fText.charAt(i++);
			if (Character.isLetterOrDigit(c)) {
				while (i < fText.length() && Character.isLetterOrDigit(fText.charAt(i)))
					i++;
			} else if (Character.isWhitespace(c)) {
				while (i < fText.length() && Character.isWhitespace(fText.charAt(i)))
					i++;
			}
		}
	}

	public int getRangeCount() {
		return fStarts.size();
	}

	public boolean rangesEqual(int thisIndex, IRangeComparator compareWith, int otherIndex) {
		// A comparator of another type never matches.
		if (!(compareWith instanceof TokenComparator))
			return false;
		return getToken(thisIndex).equals(((TokenComparator) compareWith).getToken(otherIndex));
	}

	public int getRangeStart(int rangeIndex) {
		// The index one past the last token maps to the end of the text. This lets getRangeLength
		// and getToken work for the last token.
		return rangeIndex < fStarts.size() ? fStarts.get(rangeIndex) : fText.length();
	}

	public int getRangeLength(int index) {
		return getRangeStart(index + 1) - getRangeStart(index);
	}

	private String getToken(int index) {
		return fText.substring(getRangeStart(index), getRangeStart(index + 1));
	}

	/**
	 * Returns the text of <code>length</code> tokens from token <code>start</code> on.
	 */
	String getText(int start, int length) {
		// start + length may equal the range count. A length of 0 gives an empty string.
		return fText.substring(getRangeStart(start), getRangeStart(start + length));
	}
}
