// Stand-in for the host platform's IFetchResult: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IFetchResult {

	Object hasPermissionDeniedItems();

	Object getRetrievedItems();
}
