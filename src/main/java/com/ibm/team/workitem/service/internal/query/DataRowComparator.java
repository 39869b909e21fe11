/*
 * Orders data rows by the value in one column, using the values' own compareTo, so both values
 * must be comparable with each other; null values sort after non-null ones when ascending and
 * before them when descending.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.repository.common.query.IDataRow;

import java.util.Comparator;

/**
 * Comparator for IDataRow instances.
 */
public class DataRowComparator implements Comparator<IDataRow> {

	private final int fIndex;
	private final boolean fAscending;
	
	public DataRowComparator(int index, boolean ascending) {
		fIndex = index;
		fAscending = ascending ;
	}
	
	public int compare(IDataRow row1, IDataRow row2) {
		Comparable<Object> value1 = (Comparable<Object>)row1.getObject(fIndex);
	 	Comparable<Object> value2 = (Comparable<Object>)row2.getObject(fIndex);
	 	if (fAscending) {
	    	if (value1 == null) return value2 == null ? 0 : 1 ;
	    	if (value2 == null) return -1 ;
	    	return value1.compareTo(value2) ;
	    } 
	    // Example: descending, with value1 null and value2 5, returns -1, so the null row comes
	    // first.
	    if (value1 == null) return value2 == null ? 0 : -1 ;
	    if (value2 == null) return 1 ;
	    return value2.compareTo(value1) ;    
	}

}
