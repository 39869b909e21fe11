// Stand-in for the host platform's IDataQueryPage: a page of the rows of a data query.
package com.ibm.team.repository.common.query;

public interface IDataQueryPage extends IQueryPage {

	int getResultSize();

	IDataRow getRow(int arg0);
}
