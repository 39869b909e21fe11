package com.ibm.team.workitem.service.internal.textdifferencer;

/**
 * Splits a sequence into indexed ranges so two sequences can be compared range by range by index,
 * not by object identity.
 */
interface IRangeComparator {
    
	
    /**
     * Returns the number of ranges in this object.  
     * 
     * @return number of ranges in this object
     */
    int getRangeCount();
    
    /**
     * Returns true if the range at the given index in this object is equal
     * to the range <code>rangeIndex</code> at the given range of the other
     * given compare object. This differs from
     * Object.equals() in the semantic of the compare:
     * two line ranges with different number but identical content are equal.
     * 
     * @param thisIndex this objects range index
     * @param compareWith the other range compare object
     * @param otherIndex the other compare objects range index
     * @return true if both ranges are equal
     */
    boolean rangesEqual(int thisIndex, IRangeComparator compareWith, int otherIndex);

    /**
     * Returns the starting line of the range at the given index.
     * The first line numbering starts with 0.
     * 
     * @param rangeIndex index of the range 
     * @return starting line of the range at the given index
     */
    int getRangeStart(int rangeIndex);
    
    /**
     * @return length of the range
     */
    int getRangeLength(int index);
}
