// Stand-in for the host platform's IFetchResult: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

import java.util.Collection;

public interface IFetchResult {

	boolean hasPermissionDeniedItems();

	Collection getRetrievedItems();
}
