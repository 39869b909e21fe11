// Stand-in for the host platform's IExtensibleItem: an item that holds state extensions (custom values by key).
package com.ibm.team.repository.common;

public interface IExtensibleItem {

	/** The query properties under which each kind of state extension is stored. */
	String BOOLEAN_EXTENSIONS_QUERY_PROPERTY = "booleanExtensions"; //$NON-NLS-1$
	String INT_EXTENSIONS_QUERY_PROPERTY = "intExtensions"; //$NON-NLS-1$
	String LONG_EXTENSIONS_QUERY_PROPERTY = "longExtensions"; //$NON-NLS-1$
	String STRING_EXTENSIONS_QUERY_PROPERTY = "stringExtensions"; //$NON-NLS-1$
	String MEDIUM_STRING_EXTENSIONS_QUERY_PROPERTY = "mediumStringExtensions"; //$NON-NLS-1$
	String LARGE_STRING_EXTENSIONS_QUERY_PROPERTY = "largeStringExtensions"; //$NON-NLS-1$
	String TIMESTAMP_EXTENSIONS_QUERY_PROPERTY = "timestampExtensions"; //$NON-NLS-1$
	String BIG_DECIMAL_EXTENSIONS_QUERY_PROPERTY = "bigDecimalExtensions"; //$NON-NLS-1$

	String getStringExtension(String key);

	void setStringExtension(String key, String value);
}
