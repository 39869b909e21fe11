package com.ibm.team.workitem.service.internal.textdifferencer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the ranges of two range comparators through their longest common subsequence.
 */
class RangeComparatorLCS {

	/**
	 * Returns the left and right sequences cut into alternating unchanged and changed ranges that
	 * together cover both sequences.
	 */
	static RangeDifference[] findRanges(IProgressMonitor pm, IRangeComparator left, IRangeComparator right) {
		int n = left.getRangeCount();
		int m = right.getRangeCount();
		// lengths[i][j]: length of the longest common subsequence of left[i..] and right[j..]
		int[][] lengths = new int[n + 1][m + 1];
		// This takes O(n * m) time and memory. Row n and column m stay 0 and serve as the base
		// case for empty suffixes.
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lengths[i][j] = left.rangesEqual(i, right, j) ? lengths[i + 1][j + 1] + 1 : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
			}
		}
		List<RangeDifference> ranges = new ArrayList<RangeDifference>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			int startI = i, startJ = j;
			// Equal ranges are taken greedily as one unchanged run.
			while (i < n && j < m && left.rangesEqual(i, right, j)) {
				i++;
				j++;
			}
			if (i > startI)
				ranges.add(new RangeDifference(RangeDifference.NOCHANGE, startI, i - startI, startJ, j - startJ));
			startI = i;
			startJ = j;
			while ((i < n || j < m) && !(i < n && j < m && left.rangesEqual(i, right, j))) {
				// Inside a change, step on the left while dropping left[i] keeps at least as long
				// a common subsequence as dropping right[j]. Ties go left, so left ranges come
				// before right ones. The loop stops at the next equal pair. For example, "a b"
				// against "a c" gives NOCHANGE(0,1,0,1) and then CHANGE(1,1,1,1).
				if (j >= m || (i < n && lengths[i + 1][j] >= lengths[i][j + 1]))
					i++;
				else
					j++;
			}
			if (i > startI || j > startJ)
				ranges.add(new RangeDifference(RangeDifference.CHANGE, startI, i - startI, startJ, j - startJ));
		}
		return ranges.toArray(new RangeDifference[ranges.size()]);
	}
}
