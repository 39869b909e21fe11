// Stand-in for the host platform's work item connector API: the rows a connector answers, read once in order.
package com.ibm.team.workitem.api.common.connectors;

public interface IResponse {

	boolean hasNext();

	IResponseEntry next();
}
