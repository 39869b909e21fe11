/*
 * Checks that TextDifferencer.diff wraps words of the first text that are missing from the second
 * in del tags, with their replacements in ins tags, and keeps shared words as they are.
 */
package com.ibm.team.workitem.service.internal.textdifferencer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextDifferencerTest {

	@Test
	public void marksChangedWords() {
		assertEquals("the <del>quick</del><ins>slow</ins> fox", TextDifferencer.diff("the quick fox", "the slow fox", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void insertionsDeletionsAndEqualTexts() {
		// A pure insertion still emits an empty del before its ins, and a pure deletion an empty
		// ins after its del.
		assertEquals("a <del></del><ins>new </ins>b", TextDifferencer.diff("a b", "a new b", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("a<del> old</del><ins></ins>", TextDifferencer.diff("a old", "a", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("same text", TextDifferencer.diff("same text", "same text", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
