// Stand-in for the host platform's work item connector API: receives the steps of a connector request.
package com.ibm.team.workitem.api.common.connectors;

public interface ILog {

	void log(String tag, String header, String message);
}
