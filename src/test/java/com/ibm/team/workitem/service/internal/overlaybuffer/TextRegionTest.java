/*
 * Tests TextRegion's static helpers on lists of inclusive start:end regions: sorting, merging and
 * purging them, building the complement within a length, and shifting them.
 */
package com.ibm.team.workitem.service.internal.overlaybuffer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextRegionTest {

	/**
	 * Bounds come in start and end pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static List<TextRegion> regions(int... bounds) {
		List<TextRegion> list = new ArrayList<TextRegion>();
		for (int i = 0; i < bounds.length; i += 2)
			list.add(new TextRegion(bounds[i], bounds[i + 1]));
		return list;
	}

	@Test
	public void mergesOverlappingAndNeighbouringRegions() {
		// (6:5) ends before it starts and is dropped. (0:2), (2:3) and (3:4) overlap or touch and
		// merge into (0:4), while (8:9) stays separate.
		List<TextRegion> list = regions(8, 9, 0, 2, 3, 4, 2, 3, 6, 5);
		assertEquals("[(0:4), (8:9)]", TextRegion.sortAndMergeAndPurge(list).toString()); //$NON-NLS-1$
	}

	@Test
	public void clampsNegativeRegions() {
		// In both cases the result equals the non-negative region alone, so regions below zero add
		// nothing.
		assertEquals("[(0:4)]", TextRegion.sortAndMergeAndPurge(regions(-3, -1, 0, 4)).toString()); //$NON-NLS-1$
		assertEquals("[(0:1)]", TextRegion.sortAndMergeAndPurge(regions(-5, -3, 0, 1)).toString()); //$NON-NLS-1$
	}

	@Test
	public void complementCoversTheGaps() {
		// Within length 10 the last index is 9, so the gaps around (2:3) and (6:7) are (0:1),
		// (4:5) and (8:9), and an empty list leaves (0:9).
		assertEquals("[(0:1), (4:5), (8:9)]", TextRegion.getComplementaryRegions(regions(2, 3, 6, 7), 10).toString()); //$NON-NLS-1$
		assertEquals(Arrays.asList(new TextRegion(0, 9)), TextRegion.getComplementaryRegions(regions(), 10));
	}

	@Test
	public void shiftsRegionsFromTheIndexOn() {
		// (1:2) stays where it is, while (5:6) moves by 3 to (8:9).
		assertEquals("[(1:2), (8:9)]", TextRegion.shiftRegionsCopy(regions(1, 2, 5, 6), 1, 3).toString()); //$NON-NLS-1$
	}
}
