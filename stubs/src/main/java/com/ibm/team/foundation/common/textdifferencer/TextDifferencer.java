// Stand-in for the host platform's TextDifferencer: compares two texts word by word (longest common
// subsequence of tokens) and writes the result through a format: unchanged tokens as they are,
// removed ones in <del>, added ones in <ins>.
package com.ibm.team.foundation.common.textdifferencer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextDifferencer {

	/** Words, runs of white space, and XML tags are the tokens compared (a "<" that opens no tag is one too, so that no text is left out). */
	private static final Pattern TOKEN = Pattern.compile("<[^>]*>|\\s+|[^<\\s]+|<"); //$NON-NLS-1$

	/** Writes the pieces of a difference. */
	public static class DefaultFormat {

		/** A piece of text, changed (removed or added) or not. */
		protected String text(String text, boolean changed) {
			return text;
		}

		protected String removed(String text) {
			return "<del>" + text(text, true) + "</del>"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		protected String added(String text) {
			return "<ins>" + text(text, true) + "</ins>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	static List<String> tokens(String text) {
		List<String> result = new ArrayList<String>();
		Matcher m = TOKEN.matcher(text == null ? "" : text); //$NON-NLS-1$
		while (m.find())
			result.add(m.group());
		return result;
	}

	/** The difference from the old to the new text, written through the format. */
	public static String diff(String oldText, String newText, DefaultFormat format, Object monitor) {
		List<String> a = tokens(oldText), b = tokens(newText);
		int[][] lcs = new int[a.size() + 1][b.size() + 1];
		for (int i = a.size() - 1; i >= 0; i--)
			for (int j = b.size() - 1; j >= 0; j--)
				lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
		StringBuilder out = new StringBuilder(), removed = new StringBuilder(), added = new StringBuilder();
		int i = 0, j = 0;
		while (i < a.size() || j < b.size()) {
			if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))) {
				flush(out, removed, added, format);
				out.append(format.text(a.get(i), false));
				i++;
				j++;
			} else if (j < b.size() && (i == a.size() || lcs[i][j + 1] >= lcs[i + 1][j])) {
				added.append(b.get(j++));
			} else {
				removed.append(a.get(i++));
			}
		}
		flush(out, removed, added, format);
		return out.toString();
	}

	private static void flush(StringBuilder out, StringBuilder removed, StringBuilder added, DefaultFormat format) {
		if (removed.length() > 0)
			out.append(format.removed(removed.toString()));
		if (added.length() > 0)
			out.append(format.added(added.toString()));
		removed.setLength(0);
		added.setLength(0);
	}
}
