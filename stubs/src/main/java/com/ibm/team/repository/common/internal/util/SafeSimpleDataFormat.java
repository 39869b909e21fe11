// Stand-in for the host platform's SafeSimpleDataFormat: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.util;

public abstract class SafeSimpleDataFormat {

	/** The date formats that dates are written and read with, the first one for writing. */
	public static final java.util.List<java.text.DateFormat> DATE_FORMATS = java.util.Arrays.<java.text.DateFormat> asList(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")); //$NON-NLS-1$
}
