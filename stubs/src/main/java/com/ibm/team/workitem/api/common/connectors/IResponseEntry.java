// Stand-in for the host platform's work item connector API: one row of a connector response, its columns read by position or by id.
package com.ibm.team.workitem.api.common.connectors;

public interface IResponseEntry {

	int size();

	String getByPosition(int position);

	String getById(String id);

	String getIdForPosition(int position);
}
