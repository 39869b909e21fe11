package com.ibm.team.workitem.service.internal.overlaybuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * A text buffer with regions laid over it that replacements must not touch: a match of a pattern
 * counts only where it overlaps no excludable region.
 */
public class OverlayBuffer {

	private String fText;
	private List<TextRegion> fExcludableRegions = new ArrayList<TextRegion>();

	public OverlayBuffer(String text) {
		// Null becomes empty text, so matching never sees null.
		fText = text == null ? "" : text; //$NON-NLS-1$
	}

	/*
	 * Drops the excludable regions, so that the next pattern's scope can be laid over the current text.
	 */
	public void reset() {
		fExcludableRegions = new ArrayList<TextRegion>();
	}

	public void addExcludableTextRegions(List<TextRegion> regions) {
		fExcludableRegions.addAll(regions);
		TextRegion.sortAndMergeAndPurge(fExcludableRegions);
	}

	private boolean isExcluded(TextRegion match) {
		for (TextRegion region : fExcludableRegions) {
			if (region.overlap(match))
				return true;
		}
		return false;
	}

	/*
	 * Whether the pattern matches outside the excludable regions.
	 */
	public boolean matches(Pattern pattern) {
		Matcher matcher = pattern.matcher(fText);
		while (matcher.find()) {
			// Empty matches are ignored, so a pattern like x* that matches the empty string
			// everywhere does not count.
			if (matcher.end() > matcher.start() && !isExcluded(new TextRegion(matcher.toMatchResult())))
				return true;
		}
		return false;
	}

	/*
	 * Replaces each match outside the excludable regions; the replacement may refer to the match's groups.
	 */
	public void replaceAll(Pattern pattern, String replacement) {
		Matcher matcher = pattern.matcher(fText);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// Skipped matches are not appended here. The next appendReplacement copies the text
			// before its match, and appendTail copies the rest, so excluded text is kept as it
			// was.
			if (matcher.end() > matcher.start() && !isExcluded(new TextRegion(matcher.toMatchResult())))
				matcher.appendReplacement(result, replacement);
		}
		matcher.appendTail(result);
		// Region offsets refer to the text before the replacement and may no longer line up; reset
		// before laying new ones.
		fText = result.toString();
	}

	@Override
	public String toString() {
		return fText;
	}
}
