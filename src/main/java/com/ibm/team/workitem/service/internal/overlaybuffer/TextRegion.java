package com.ibm.team.workitem.service.internal.overlaybuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.MatchResult;

/*
 * Object for referencing an area of a text buffer. Provides methods to use lists of these objects
 */
public class TextRegion implements
        java.lang.Comparable<com.ibm.team.workitem.service.internal.overlaybuffer.TextRegion> {
	/**
	 * Start and end are inclusive character offsets, so a region (3:5) covers three characters and
	 * length is end-start+1.
	 */
	public int start;
	public int end;
	public int length;
	
	public TextRegion(int start, int end) {
		this.start = start;
		this.end = end;
		// Length is derived, not checked: (3:5) gives 3, while (5:3) gives -1 and is later dropped
		// by isValid.
		this.length = end-start+1;
	}
	
	/**
	 * The empty region (0:0) with length 0 is the null region that isValid rejects, unlike (0:0)
	 * built by the two-int constructor, which has length 1.
	 */
	public TextRegion() {
		this.start = 0;
		this.end = 0;
		this.length = 0;
	}
	
	/*
	 * Creates a region from a regular expression match result
	 */
	public TextRegion(MatchResult mr) {
		start = mr.start();
		// MatchResult.end() is exclusive, so a match over offsets 4 to 6 reports end 7 and is
		// stored as (4:6).
		end = mr.end()-1;	// Remember end is inclusive
		length = mr.end()-mr.start();
	}
	
	/*
	 * Static method for treating two regions as a unit, by merging one with a clone of the other.
	 */
	public static TextRegion mergeRegions(TextRegion tr1, TextRegion tr2) {
		// Only the clone changes, so neither argument is modified; if the two do not touch, the
		// result is just a copy of tr1.
		return tr1.clone().merge(tr2); 
	}
	
	/*
	 * Returns false if region is a null region, or start/end values are reversed
	 */
	public boolean isValid() {
		// A region with start equal to end is valid unless its length is 0, which marks the null
		// region.
		if (start > end) return false;
		else if ((start == end) && (length == 0)) return false;
		else return true;
	}
	
	/**
	 * Moving the end by a positive offset grows the region and its length by the same amount; the
	 * start stays put.
	 */
	public void moveEnd(int offset) {
		end = end+offset;
		length = length+offset;
	}

	/**
	 * Moving the start forward shrinks the length, so offset 2 on (3:5) gives (5:5) with length 1.
	 */
	public void moveStart(int offset) {
		start = start+offset;
		length = length-offset;
	}
	
	public TextRegion merge(TextRegion tr) {
		TextRegion temp1;
		TextRegion temp2;
		// Regions that neither overlap nor touch are left unchanged rather than joined across a
		// gap.
		if (!this.overlap(tr) && !this.neighbour(tr)) return this;
		else if (this.compareTo(tr) < 0) {
			temp1 = this;
			temp2 = tr;
		}
		else if (this.compareTo(tr) > 0) {
			temp1 = tr;
			temp2 = this;
		}
		else return this;
		
		start = temp1.start;
		end = (temp1.end > temp2.end) ? temp1.end : temp2.end;
		// Length is recomputed from the new bounds, so merging (2:4) with (5:9) gives (2:9),
		// length 8.
		length = end - start + 1;
		return this;
	}
	
	@Override
	public TextRegion clone() {
		TextRegion temp = new TextRegion();
		temp.start = start;
		temp.end = end;
		temp.length = length;
		return temp;
	}

	@Override
	public boolean equals(Object tr) {
		// Length takes part in equality, so two regions with the same bounds but different lengths
		// are not equal.
		if (!(tr instanceof TextRegion)) return false;
		else if ((start == ((TextRegion)tr).start) && (end == ((TextRegion)tr).end) && (length == ((TextRegion)tr).length)) return true;
		else return false;
	}
	
	public boolean overlap(TextRegion tr) {
		TextRegion temp1;
		TextRegion temp2;
		
		if (this.compareTo(tr) < 0) {
			temp1 = this;
			temp2 = tr;
		}
		else if (this.compareTo(tr) > 0) {
			temp1 = tr;
			temp2 = this;
		}
		else return true;
		
		// With the earlier region first, they overlap when the later one starts at or before the
		// earlier end: (2:5) and (5:8) overlap, (2:5) and (6:8) do not.
		if (temp2.start <= temp1.end) return true;
		else return false;
	}
	
	public boolean neighbour(TextRegion tr) {
		TextRegion temp1;
		TextRegion temp2;
		
		if (this.compareTo(tr) < 0) {
			temp1 = this;
			temp2 = tr;
		}
		else if (this.compareTo(tr) > 0) {
			temp1 = tr;
			temp2 = this;
		}
		else return false;
		
		// Neighbours touch with no gap and no shared offset: (2:5) and (6:8).
		if (temp2.start == (temp1.end+1)) return true;		
		else return false;
	}

	
	@Override
	public int compareTo(TextRegion tr) {
		// Ordering is by start, then by end, so (2:4) sorts before (2:7); length is ignored, which
		// is coarser than equals.
		if (this.start>tr.start) return 1;
		else if (this.start==tr.start) {
			if (this.end<tr.end) return -1;
			else if (this.end==tr.end) return 0;
			else return 1;
		}
		else return -1;
	}
	
	/**
	 * Cleans the given list in place and returns that same list: invalid regions dropped, the rest
	 * sorted, touching or overlapping ones merged, negatives clamped or removed.
	 */
	public static List<TextRegion> sortAndMergeAndPurge(List<TextRegion> regionList) {
		if (regionList.size()==0) return regionList;
		// The work is done on clones, so the region objects in the input are not changed by the
		// merge; the list itself is emptied and refilled.
		List<TextRegion> tempList = duplicate(regionList);
		purgeInvalidRegions(tempList);
		Collections.sort(tempList);
		regionList.removeAll(regionList);	// clear the list for the new, cleaned up, version
		ListIterator<TextRegion> it = tempList.listIterator();
		TextRegion current = null;
		boolean currentSet = false;
		while(it.hasNext()) {			
			// currentSet marks that current already holds the first region of the next run, so it
			// is not skipped by another next().
			if (currentSet == false) current = it.next();
			regionList.add(current);
			while (it.hasNext()) {
				TextRegion next = it.next();
				if (current.overlap(next) || current.neighbour(next)) {
					current.merge(next);
				}
				else {
					current = next;
					currentSet = true;
					// A lone last region that starts a new run is added here, because the outer
					// loop ends with no more elements.
					if (!it.hasNext()) regionList.add(current);
					break;
				}
					
			}
		}

		// Negatives are handled after merging, so a region (-3:-1) next to (0:4) is merged into
		// (-3:4) and then clamped to (0:4).
		return purgeNegativeRegions(regionList);
	}

	/*
	 * Sort and purge without the merge
	 */
	public static List<TextRegion> sortAndPurge(List<TextRegion> regionList) {
		// Unlike sortAndMergeAndPurge this works on the given region objects and keeps overlapping
		// regions separate.
		if (regionList.size()==0) return regionList;
		purgeInvalidRegions(regionList);
		Collections.sort(regionList);
		return purgeNegativeRegions(regionList);
	}

	/*
	 *  Make a copy of the list, sort merge, purge before returning it
	 */
	public static List<TextRegion> sortAndMergeAndPurgeCopy(List<TextRegion> regionList) {
		List<TextRegion> temp = duplicate(regionList);
		return sortAndMergeAndPurge(temp);
	}
	
	@Override
	public String toString() {
		return "("+start+":"+end+")";
	}
	
	/**
	 * Returns the gaps in a text of the given length not covered by any region, e.g. regions (2:3)
	 * and (6:7) in length 10 give (0:1), (4:5) and (8:9).
	 */
	public static List<TextRegion> getComplementaryRegions(List<TextRegion> regionList, int length) {
		List<TextRegion> tempList = new ArrayList<TextRegion>();
		if (regionList.size()==0) {
			if (length > 0) tempList.add(new TextRegion(0,length-1));	// Remember to use 0 based index
			return tempList;
		}
		
		// A merged, sorted copy is needed so gaps are found in one pass and the caller's list is
		// left alone.
		List<TextRegion> sortedList = sortAndMergeAndPurgeCopy(regionList);
		int textPosition = 0;
		ListIterator<TextRegion> it = sortedList.listIterator();
		while(it.hasNext()) {
			TextRegion region = it.next();
			if (region.start > textPosition) tempList.add(new TextRegion(textPosition,region.start-1));	// Remember to use 0 based index
			textPosition = region.end+1;
		}
		// Regions reaching past the text end leave no trailing gap, since textPosition is then at
		// or beyond length.
		if (length > textPosition) tempList.add(new TextRegion(textPosition,length-1));					// Remember to use 0 based index
		return tempList;
	}
	
	public static List<TextRegion> shiftRegions(List<TextRegion> regionList, int pointer, int offset) {
		return shiftRegions(regionList, pointer, regionList.size()-1, offset);
	}
	
	/*
	 *  Make a copy of the list, shift, sort merge, purge before returning it
	 */
	public static List<TextRegion> shiftRegionsCopy(List<TextRegion> regionList, int pointer, int offset) {
		return shiftRegionsCopy(regionList, pointer, regionList.size()-1, offset);
	}
	
	/*
	 * Shift regions from pointer to endPointer by offset (add offset to both the start and the end)
	 * Then sort, merge, clean up. If all regions no longer valid return empty store
	 */
	public static List<TextRegion> shiftRegions(List<TextRegion> regionList, int pointer, int endPointer, int offset) {
		// This is the caller's list, not a copy: the regions are moved in place and the list is
		// rebuilt by sortAndMergeAndPurge.
		List<TextRegion> tempList = regionList;
		
		// An empty range, including an empty list where endPointer is -1, returns the list
		// untouched.
		if (pointer > endPointer) return tempList;
		for (int j=pointer; j<=endPointer; j++) {
			// Only start and end move; length stays the same because a shift keeps the size.
			tempList.get(j).start += offset;
			tempList.get(j).end += offset;
		}
		return sortAndMergeAndPurge(tempList);
	}
	
	/*
	 *  Make a copy of the list, shift, sort merge, purge before returning it.
	 */
	public static List<TextRegion> shiftRegionsCopy(List<TextRegion> regionList, int pointer, int endPointer, int offset) {
		List<TextRegion> tempList = duplicate(regionList);
		return shiftRegions(tempList, pointer, endPointer, offset);
	}


	/*
	 * remove entries with negative end values, clamp negative start values to 0
	 */
	private static List<TextRegion> purgeNegativeRegions(List<TextRegion> list) {
		// A region partly before zero is cut to start at 0, e.g. (-2:3) becomes (0:3) with length
		// 4; one wholly before zero is removed.
		Iterator<TextRegion> it = list.iterator();
		while(it.hasNext()) {
			TextRegion reg = it.next();
			if (reg.start < 0) {
				if (reg.end >= 0) {
					reg.start = 0;
					reg.length = reg.end+1;
				}
				else it.remove();
			}
		}
		
		return list;
	}

	private static List<TextRegion> purgeInvalidRegions(List<TextRegion> list) {
		Iterator<TextRegion> it = list.iterator();
		while(it.hasNext()) {
			TextRegion tr = it.next();
			if (!tr.isValid()) it.remove();
		}
		
		return list;
	}

	/*
	 * Find index of region containing pointer, or -1 if none
	 */
	public static int findRegion(List<TextRegion> tr, int pointer) {
		int region = -1;
		// The first matching region is returned, so in an unmerged list with overlaps a later
		// match is not reported.
		for (int i=0; i<tr.size(); i++) { 
			TextRegion current = tr.get(i);
			if (current.start <= pointer && pointer <= current.end)  {
				region = i;
				break;
			}
			
		}
		return region;
	}


/*
 * Return clone of region-list
 */
public static List<TextRegion> duplicate(List<TextRegion> regionList) {
	List<TextRegion> temp = new ArrayList<TextRegion>();
	Iterator<TextRegion> it = regionList.iterator();
	while (it.hasNext()) {
		TextRegion tr = it.next();
		temp.add(tr.clone());
	}
	return temp;
}


/*
 * Return a copy of the region list
 */
public static List<TextRegion> squeezeRegions(List<TextRegion> regionList) {
	List<TextRegion> temp = new ArrayList<TextRegion>();
	Iterator<TextRegion> it = regionList.iterator();
	while (it.hasNext()) {
		TextRegion tr = it.next();
		temp.add(tr.clone());
	}
	return temp;
}

/*
 *  shift the region boundaries only - don't bother about merging etc
 */
public static List<TextRegion> plainShiftRegions(List<TextRegion> regionList, int pointer, int offset) {
	return plainShiftRegions(regionList, pointer, regionList.size()-1, offset);
}

/*
 * Shift the list in place, sort and purge bad regions before returning it
 */
public static List<TextRegion> plainShiftRegions(List<TextRegion> regionList, int pointer, int endPointer, int offset) {
	List<TextRegion> tempList = regionList;

	if (pointer > endPointer) return tempList;
	for (int j=pointer; j<=endPointer; j++) {
		tempList.get(j).start += offset;
		tempList.get(j).end += offset;
	}
	return sortAndPurge(tempList);
}

/**
 * Lists are compared after merging copies, so [(0:2),(3:5)] equals [(0:5)]; neither input list is
 * changed.
 */
public static boolean equals(List<TextRegion> trList1, List<TextRegion> trList2) {
	List<TextRegion> templist1 = sortAndMergeAndPurgeCopy(trList1);
	List<TextRegion> templist2 = sortAndMergeAndPurgeCopy(trList2);
	if (templist1.size() != templist2.size()) return false;
	else {
		for (int i=0;i<templist1.size();i++) {
			if (!templist1.get(i).equals(templist2.get(i))) return false;
		}
		return true;
	}
	
}

/* 
 * Convenience function. Checks appropriateness of parameters without using the TextRegion object creator. 
 */
public static boolean isValid(int start, int end, int length) {
	// Checks the range against a text of the given length: the end may run past the text but the
	// start must fall inside it.
	if (end < 0) return false;
	else if (end < start) return false;
	else if (start > (length-1)) return false;
	else return true;
}

}
