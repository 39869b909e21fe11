// Stand-in for the host platform's SearchFactory: creates search requests.
package com.ibm.team.workitem.common.internal.search;

public abstract class SearchFactory {

	public static final SearchFactory eINSTANCE = new SearchFactory() {
	};

	/** A new, empty text search request. */
	public TextSearch createTextSearch() {
		return new TextSearch() {
		};
	}
}
