/*
 * Answers requests for the allowed values of a work item attribute and packs them into DTOs for a
 * client. The public getValueSet resolves the attribute in the project area and asks the private
 * getValueSet for raw values. Those come from a filtered provider when the attribute's configured
 * provider supports filtering, and otherwise from the attribute's own value set. Each value
 * becomes a LiteralDTO, and the result gets an OK or ERROR status.
 * testHttpFilteredValueSetProvider parses caller-supplied XML and runs an HTTP filtered provider
 * with it, returning the values plus an HTML rendering of what the provider logged.
 */
package com.ibm.team.workitem.service.internal.valueset;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.api.common.connectors.ConnectorException;
import com.ibm.team.workitem.api.common.connectors.ILog;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.attributeValueProviders.AttributeValueProviderRegistry;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType;
import com.ibm.team.workitem.common.internal.attributeValueProviders.ValueSetLiteral;
import com.ibm.team.workitem.common.internal.rcp.dto.ExceptionDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.LiteralDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.internal.valuesetproviders.HttpFilteredValueSetProvider;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;

public class ValueSetService extends AbstractService implements IValueSetService {

	public ValueSetDTO getValueSet(IWorkItem workItem,
			IProjectAreaHandle projectArea, String attributeId, String filter)
			throws TeamRepositoryException {
		
		// The DTO is created before the try block so that a status can be attached to it even when
		// the lookup fails.
		ValueSetDTO result = RcpFactory.eINSTANCE.createValueSetDTO();
		
		// Null means no error has been recorded yet; the check after the try block turns it into
		// an OK status.
		StatusResultDTO status = null;
		try {
			// If the attribute comes back null, the private getValueSet returns an empty array, so
			// the caller gets an empty value set with OK status.
			IAttribute attribute = getWorkItemServer().findAttribute(
					projectArea, attributeId, null);
			
			Object[] values = getValueSet(attribute, workItem, filter, null);
			
			// The private getValueSet never returns null, so sizing the list from values.length is
			// safe to do without a check.
			List<LiteralDTO> valueSet = new ArrayList<LiteralDTO>(values.length);
			for (Object literal : values) {
				LiteralDTO entry = convertResultEntry(literal);
				valueSet.add(entry);
			}
			
			// The DTO list is filled in one step, only after every entry has been converted.
			result.getValueSet().addAll(valueSet);
			
		} catch (TeamRepositoryException e) {
			// The fully qualified name is needed because the imported RcpFactory is the value-set
			// DTO factory, and status DTOs come from a different factory with the same simple
			// name.
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.ERROR);
			status.setMessage(e.getMessage());
			status.setException(createExceptionDTO(e));
		}
		
		if (status == null) {
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.OK);
		}
		result.setStatus(status);

		return result;
	}

	/**
	 * The service is looked up on each call rather than cached in a field.
	 */
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return getWorkItemServer().getAuditableServer();
	}
	

	/**
	 * Returns an empty array, never null, both for a null attribute and for a provider that yields
	 * null, so callers can iterate the result directly.
	 */
	private Object[] getValueSet(IAttribute attribute, IWorkItem workItem, String filter, IProgressMonitor monitor) throws TeamRepositoryException {
		Object[] values = new Object[0];

		if (attribute != null) {
			IWorkItemCommon workItemCommon = (IWorkItemCommon)getAuditableServer().getPeer(IWorkItemCommon.class);
			
			IProviderConfiguration providerConfiguration = workItemCommon.getProviderConfiguration(attribute, monitor);
			// With no provider configuration, a null configuration is passed to the registry.
			IConfiguration configuration = providerConfiguration != null ? providerConfiguration.getValueSetProvider() : null;
			
			IValueSetProvider<?> provider = AttributeValueProviderRegistry.getInstance().getValueSetProvider(configuration, attribute, false);
			// Only a filtered provider receives the filter string; on the other branch the filter
			// is ignored and the attribute's full value set is returned.
			if (provider instanceof IFilteredValueSetProvider) {
				values = ((IFilteredValueSetProvider)provider).getFilteredValueSet(
						attribute, workItem, workItemCommon, configuration, filter, monitor).toArray();
			} else {
				values = attribute.getValueSet(getAuditableServer(), workItem, monitor);
			}
			
			// attribute.getValueSet may yield null, which is normalised here.
			if (values == null) {
				values = new Object[0];
			}
		}
		
		return values;
	}

	public ValueProviderTestResultDTO testHttpFilteredValueSetProvider(IWorkItem workItem, IProjectAreaHandle projectArea, String xmlConfiguration, String filter) throws TeamRepositoryException {

		ValueProviderTestResultDTO result = RcpFactory.eINSTANCE.createValueProviderTestResultDTO();
		
		ValueSetDTO valueSetDto = RcpFactory.eINSTANCE.createValueSetDTO();
		
		StatusResultDTO status = null;
		
		IConfiguration configuration = null;
		try {
			// The XML must contain a child element named by the value-set provider type id, and
			// that element becomes the configuration. A parse failure is thrown as a
			// TeamRepositoryException before any provider runs, so no status DTO is built.
			XMLMemento root = XMLMemento.createReadRoot(new StringReader(xmlConfiguration));
			configuration = new XMLConfiguration(root.getChild(ProviderType.VALUE_SET_PROVIDER.getId()));
		} catch (CoreException e) {
			throw new TeamRepositoryException(e);
		}
		
		// The log collects entries while the provider runs and is rendered into the result even
		// when the provider fails.
		ILog log = new Log();
		
		try {
			// A fresh provider instance is used with the parsed configuration, instead of one
			// looked up from the registry by attribute.
			HttpFilteredValueSetProvider valueSetProvider = new HttpFilteredValueSetProvider();
			
			List<Object> values = valueSetProvider.getFilteredValueSet(null, workItem, getWorkItemServer(), configuration, filter, null, log);
			
			List<LiteralDTO> valueSet = new ArrayList<LiteralDTO>(values.size());
			for (Object literal : values) {
				LiteralDTO entry = convertResultEntry(literal);
				valueSet.add(entry);
			}
			
			valueSetDto.getValueSet().addAll(valueSet);
			
		} catch (TeamRepositoryException e) {
			// Only the exact chain TeamRepositoryException, then ConnectorException, then
			// NotLoggedInException escapes the method; any other failure, including a login
			// failure nested at another depth, ends up in the error status.
			if (e.getCause() instanceof ConnectorException) {
				ConnectorException connectorException = (ConnectorException)e.getCause();
				if (connectorException.getCause() instanceof NotLoggedInException ) {
					// login failures are rethrown to the caller instead of being reported in the status
					throw (NotLoggedInException)connectorException.getCause();
				}
			}
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.ERROR);
			status.setMessage(e.getMessage());
			status.setException(createExceptionDTO(e));
		}
		
		if (status == null) {
			status = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createStatusResultDTO();
			status.setSeverity(IStatus.OK);
		}

		valueSetDto.setStatus(status);
		
		result.setValueSet(valueSetDto);
		// Log.toString renders the collected entries as an HTML page.
		result.setLog(log.toString());
		
		return result;
	}
	
	/**
	 * Recurses along the cause chain and stops at a null cause. For example, a
	 * TeamRepositoryException caused by an IOException becomes two nested DTOs, and the inner DTO
	 * has a null cause. Exception data is copied only when it is an EObject.
	 */
	private static ExceptionDTO createExceptionDTO(Throwable exception) {
		if (exception == null) {
			return null;
		}

		ExceptionDTO exceptionDTO = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createExceptionDTO();
		exceptionDTO.setClazz(exception.getClass().getName());
		exceptionDTO.setMessage(exception.getMessage());
		exceptionDTO.setCause(createExceptionDTO(exception.getCause()));
		if (exception instanceof TeamRepositoryException) {
			Object data = ((TeamRepositoryException)exception).getData();
			if (data instanceof EObject) {
				exceptionDTO.setData(data);
			}
		}
		return exceptionDTO;
	}

	/**
	 * A ValueSetLiteral supplies its string identifier as the id, its name as the label and an
	 * optional icon URL. Any other object uses toString for both id and label, so the String
	 * "High" gives id "High" and label "High".
	 */
	private static LiteralDTO convertResultEntry(Object entry) {
		LiteralDTO literal = RcpFactory.eINSTANCE.createLiteralDTO();
		if (entry instanceof ValueSetLiteral) {
			literal.setId(((ValueSetLiteral)entry).getIdentifier2().getStringIdentifier());
			literal.setLabel(((ValueSetLiteral)entry).getName());
			URL icon = ((ValueSetLiteral)entry).getIconURL();
			if (icon != null) {
				literal.setIconUrl(icon.toExternalForm());
			}
		} else {
			literal.setId(entry.toString());
			literal.setLabel(entry.toString());
		}
		return literal;
	}
	
	/**
	 * An in-memory ILog that keeps entries in the order they were logged, for rendering once the
	 * provider has finished.
	 */
	private static class Log implements ILog {

		private static class LogEntry {
			String fTag;
			String fHeader;
			String fMessage;
		}
		
		private List<LogEntry> logEntries = new LinkedList<Log.LogEntry>();
		
		// ILog interface method implementation
		public void log(String tag, String header, String message) {
			LogEntry entry = new LogEntry();
			entry.fTag = tag;
			entry.fHeader = header;
			entry.fMessage = message;
			logEntries.add(entry);
		}
		
		/**
		 * Builds a standalone HTML page with an inline style sheet and one div per entry, in
		 * insertion order; the message span is left out when the message is null.
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			
			builder.append("<html><head><style type=\"text/css\">"); 
			builder.append("body {font-family: 'Lucida Grande', 'Helvetica Neue', Helvetica, Arial, sans-serif; font-size: 13px; }"); 
			builder.append(".entry {margin-top: 5px; }");
			builder.append(".tag {font-weight:bold; }");
			builder.append(".header {margin-left: 10px; }");
			builder.append(".message {display: block; margin: 3px 0px 0px 10px; }");
			builder.append("</style></head><body>");
			
			for (LogEntry entry : logEntries) {
				builder.append("<div class=\"entry\">");
				builder.append("<span class=\"tag\">[");
				builder.append(escapeHtml(entry.fTag));
				builder.append("]</span>");
				builder.append("<span class=\"header\">");
				builder.append(escapeHtml(entry.fHeader));
				builder.append("</span>");
				if (entry.fMessage != null) {
					builder.append("<span class=\"message\">");
					builder.append(entry.fMessage);
					builder.append("</span>");
				}
				builder.append("</div>");
			}
			
			builder.append("</body></html>");
			
			return builder.toString();
		}

		/**
		 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A
		 * null input returns null, which StringBuilder.append then writes as the text "null".
		 */
		private static String escapeHtml(String text) {
			if (text == null) {
				return null;
			}
			StringBuilder escaped = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
				}
			}
			return escaped.toString();
		}

	}
}
