// Stand-in for the host platform's work item connector API: a data connector contributed to the dataConnector extension point and found by its id.
package com.ibm.team.workitem.api.common.connectors;

public interface IDataConnector {
}
