// Stand-in for the host platform's work item connector API: a data connector that reads rows from an XML document fetched over HTTP.
package com.ibm.team.workitem.api.common.connectors;

public interface IHttpConnector extends IDataConnector {

	IResponse get(HttpConnectorParameters params) throws ConnectorException;
}
