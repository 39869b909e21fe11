package com.ibm.team.workitem.service.internal.textdifferencer;

/**
 * A pair of ranges, one in the left and one in the right sequence, that are either equal
 * ({@link #NOCHANGE}) or differ ({@link #CHANGE}).
 */
class RangeDifference {

	/**
	 * These are the only two kinds that RangeComparatorLCS creates.
	 */
	static final int NOCHANGE = 0;
	static final int CHANGE = 2;

	private final int fKind;
	/**
	 * Starts and lengths count ranges of the comparators, such as token indexes, not characters. A
	 * length of 0 means that side of the pair is empty.
	 */
	private final int fLeftStart;
	private final int fLeftLength;
	private final int fRightStart;
	private final int fRightLength;

	RangeDifference(int kind, int leftStart, int leftLength, int rightStart, int rightLength) {
		fKind = kind;
		fLeftStart = leftStart;
		fLeftLength = leftLength;
		fRightStart = rightStart;
		fRightLength = rightLength;
	}

	int kind() {
		return fKind;
	}

	int leftStart() {
		return fLeftStart;
	}

	int leftLength() {
		return fLeftLength;
	}

	int rightStart() {
		return fRightStart;
	}

	int rightLength() {
		return fRightLength;
	}
}
