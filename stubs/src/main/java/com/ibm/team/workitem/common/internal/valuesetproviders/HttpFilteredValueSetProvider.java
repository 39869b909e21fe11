// Stand-in for the host platform's HttpFilteredValueSetProvider: reads its values from an XML document that the HTTP data connector fetches.
package com.ibm.team.workitem.common.internal.valuesetproviders;

import com.ibm.team.workitem.api.common.connectors.HttpConnectorParameters;
import com.ibm.team.workitem.api.common.connectors.IResponse;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;

public class HttpFilteredValueSetProvider implements com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider {

	/** The id under which the HTTP data connector is contributed. */
	public static final String CONNECTOR_ID = "com.ibm.team.workitem.httpConnector"; //$NON-NLS-1$

	public java.util.List<Object> getFilteredValueSet(com.ibm.team.workitem.common.model.IAttribute attribute, com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration configuration, String filter, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getFilteredValueSet(attribute, workItem, workItemCommon, configuration, filter, monitor, null);
	}

	/**
	 * The values that the configured HTTP source answers for the filter. The configuration's settings are
	 * named as the connector's parameters (url, xpath, userName, password, credentialsId, useOAuth, ...); "${filter}"
	 * in the url stands for the filter; each child is a column (id, xpath); a row's value is its "resultColumn", else
	 * its first column; a row without a value is left out. A failed request is a TeamRepositoryException caused by the ConnectorException.
	 */
	public java.util.List<Object> getFilteredValueSet(com.ibm.team.workitem.common.model.IAttribute attribute, com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration configuration, String filter, org.eclipse.core.runtime.IProgressMonitor monitor, com.ibm.team.workitem.api.common.connectors.ILog log) throws com.ibm.team.repository.common.TeamRepositoryException {
		HttpConnectorParameters params = new HttpConnectorParameters();
		params.url = String.valueOf(configuration.getString("url")).replace("${filter}", java.net.URLEncoder.encode(filter == null ? "" : filter, java.nio.charset.StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		params.xpath = configuration.getString("xpath"); //$NON-NLS-1$
		java.util.List<IConfiguration> columns = configuration.getChildren();
		params.columnIds = columns.isEmpty() ? null : new String[columns.size()]; // no columns: the connector names them by the row's hierarchy
		params.columnXpaths = columns.isEmpty() ? null : new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			params.columnIds[i] = columns.get(i).getString("id"); //$NON-NLS-1$
			params.columnXpaths[i] = columns.get(i).getString("xpath"); //$NON-NLS-1$
		}
		params.userName = configuration.getString("userName"); //$NON-NLS-1$
		params.password = configuration.getString("password"); //$NON-NLS-1$
		params.credentialsId = configuration.getString("credentialsId"); //$NON-NLS-1$
		params.useBasicAuthentication = Boolean.parseBoolean(configuration.getString("useBasicAuthentication")); //$NON-NLS-1$
		params.useFormAuthentication = Boolean.parseBoolean(configuration.getString("useFormAuthentication")); //$NON-NLS-1$
		params.formBasedAuthenticationLoginURL = configuration.getString("formBasedAuthenticationLoginURL"); //$NON-NLS-1$
		params.formBasedAuthenticationUsernameInputName = configuration.getString("formBasedAuthenticationUsernameInputName"); //$NON-NLS-1$
		params.formBasedAuthenticationPasswordInputName = configuration.getString("formBasedAuthenticationPasswordInputName"); //$NON-NLS-1$
		params.useOAuth = Boolean.parseBoolean(configuration.getString("useOAuth")); //$NON-NLS-1$
		params.ignoreInvalidCertificates = Boolean.parseBoolean(configuration.getString("ignoreInvalidCertificates")); //$NON-NLS-1$
		params.log = log;
		String resultColumn = configuration.getString("resultColumn"); //$NON-NLS-1$
		java.util.List<Object> values = new java.util.ArrayList<Object>();
		try {
			IResponse response = ((com.ibm.team.workitem.api.common.connectors.IHttpConnector) workItemCommon.getDataConnector(CONNECTOR_ID)).get(params);
			while (response.hasNext()) {
				com.ibm.team.workitem.api.common.connectors.IResponseEntry row = response.next();
				Object value = resultColumn != null ? row.getById(resultColumn) : row.getByPosition(0);
				if (value != null) // a row without a value (an empty element) is left out
					values.add(value);
			}
		} catch (com.ibm.team.workitem.api.common.connectors.ConnectorException e) {
			throw new com.ibm.team.repository.common.TeamRepositoryException(e.getMessage(), e);
		}
		return values;
	}
}
