// Stand-in for the host platform's IDataQueryPage: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IDataQueryPage {

	Object getResultSize();

	Object getRow(int arg0);
}
