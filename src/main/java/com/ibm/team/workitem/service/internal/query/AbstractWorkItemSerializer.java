/*
 * Writes one work item per serialize call as a fixed sequence: startElement, then for each queried
 * attribute its value is converted through the DTOConverter and wrapped in startAttribute,
 * dispatch and endAttribute, then endElement. The attribute list comes from setQueryParameters and
 * the per-attribute URL parameters from setUrlParameters, and serialize reads both, so both must
 * be set first. dispatch picks the abstract hook that matches the DTO type, which subclasses
 * implement for a concrete output format.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.IterationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ListDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract work item serializer which writes the queried attributes of each
 * work item.
 */
public abstract class AbstractWorkItemSerializer implements IExportSerializer<IWorkItem> {

	/**
	 * Used only for debug tracing at the start and end of serialize.
	 */
	private static final Log fgLogger = LogFactory.getLog(AbstractWorkItemSerializer.class);

	/**
	 * Substituted when an attribute has no URL parameters, so the hooks always receive an array
	 * and never null.
	 */
	private static String[] EMPTY_PARAMETER_LIST = new String[0];

	/**
	 * Set by setQueryParameters; serialize iterates it without a null check.
	 */
	private List<IQueryableAttribute> fAttributes;

	private DTOConverter fConverter;

	/**
	 * Maps an attribute identifier to its URL parameter values; serialize needs it set, while
	 * isParameterSet treats an unset map as "no parameters".
	 */
	private Map<String, String[]> fParameters;

	public AbstractWorkItemSerializer(DTOConverter converter) {

		fConverter = converter;
	}

	/**
	 * Only the attribute list is kept; the query string and result count are not used here.
	 */
	@Override
	public void setQueryParameters(String queryString, int totalResults, List<IQueryableAttribute> attributes) throws IOException {

		fAttributes = attributes;
	}

	@Override
	public void setUrlParameters(Map<String, String[]> params) {

		this.fParameters = params;
	}

	protected List<IQueryableAttribute> getAttributes() {

		return fAttributes;
	}

	/**
	 * Passed to the converter for every attribute value; subclasses override it to request
	 * qualified values.
	 */
	protected boolean qualifyValues() {

		return false;
	}

	@Override
	public void serialize(IWorkItem workItem) throws IOException, TeamRepositoryException {

		if (fgLogger.isDebugEnabled()) {
			fgLogger.debug("\tAbstractWorkItemSerializer#serialize (START): " + getWorkItemDetails(workItem));
		}

		startElement(workItem);

		for (IQueryableAttribute att : getAttributes()) {
			Object value = fConverter.convertAttributeValue(att.getIdentifier(), workItem, qualifyValues());
			// For example, with parameters {"owner" -> ["id"]}, the owner attribute gets ["id"]
			// and every other attribute gets the empty list.
			String[] attributeParameters = fParameters.get(att.getIdentifier());
			if (attributeParameters == null) {
				attributeParameters = EMPTY_PARAMETER_LIST;
			}
			// A "workItem" attribute type replaces any URL parameters with ["workItem"], so
			// dispatch sends a WorkItemDTO value to serializeWorkItemReference and parameters such
			// as "id" are dropped for it.
			if (att.getAttributeType().equals("workItem")) {
				// Always return the reference form of a linked work item attribute
				attributeParameters = new String[] { "workItem" };
			}
			startAttribute(att, attributeParameters);
			dispatch(value, attributeParameters);
			endAttribute(att, attributeParameters);
		}

		endElement(workItem);
		if (fgLogger.isDebugEnabled()) {
			fgLogger.debug("\tAbstractWorkItemSerializer#serialize (END)");
		}
	}

	/**
	 * Builds the debug label from loaded properties only: the numeric ID if set, otherwise the
	 * UUID, plus " - " and the summary XML text if set, e.g. "42 - Fix crash".
	 */
	private String getWorkItemDetails(IWorkItem workItem) {

		String workItemDetails = "";
		if (workItem.isPropertySet(IWorkItem.ID_PROPERTY)) {
			workItemDetails += workItem.getId();
		} else {
			workItemDetails += workItem.getItemId().getUuidValue();
		}

		if (workItem.isPropertySet(IWorkItem.SUMMARY_PROPERTY)) {
			workItemDetails += " - " + workItem.getHTMLSummary().getXMLText();
		}

		return workItemDetails;
	}

	/**
	 * Checks run in order and the first match wins; a WorkItemDTO becomes a reference when the
	 * parameters hold "workItem" or "workItemList" and is written in full otherwise, while a value
	 * of any unlisted type produces no output.
	 */
	protected void dispatch(Object value, String[] parameters) throws IOException, TeamRepositoryException {

		if (value == null) {
			handleNull(parameters);
		} else if (value instanceof ContributorDTO) {
			serializeContributor((ContributorDTO) value, parameters);
		} else if (value instanceof CategoryDTO) {
			serializeCategory((CategoryDTO) value, parameters);
		} else if (value instanceof CommentDTO) {
			serializeComment((CommentDTO) value, parameters);
		} else if (value instanceof ContentDTO) {
			serializeContent((ContentDTO) value, parameters);
		} else if (value instanceof IterationDTO) {
			serializeIteration((IterationDTO) value, parameters);
		} else if (value instanceof UIItemDTO) {
			serializeUIItem((UIItemDTO) value, parameters);
		} else if (value instanceof ListDTO) {
			serializeList((ListDTO) value, parameters);
		} else if (value instanceof LinkTypeDTO) {
			serializeLinks((LinkTypeDTO) value, parameters);
		} else if (value instanceof WorkItemDTO && isReferenceType(parameters)) {
			serializeWorkItemReference((WorkItemDTO) value, parameters);
		} else if (value instanceof WorkItemDTO) {
			serializeWorkItem((WorkItemDTO) value, parameters);
		}

	}

	private boolean isReferenceType(String[] parameters) {

		if (!Arrays.asList(parameters).contains("workItem") &&
				!Arrays.asList(parameters).contains("workItemList")) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if a given parameter is set for the given attribute.
	 *
	 * @return true, when the parameter is set
	 */
	protected boolean isParameterSet(String attributeId, String parameter) {

		// With no URL parameters set, every parameter counts as unset.
		if (fParameters == null) {
			return false;
		}

		String[] parameterList = fParameters.get(attributeId);
		if (parameterList != null) {
			for (String current : parameterList) {
				if (parameter.equals(current)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true when an ID/href should be rendered
	 */
	protected boolean renderId(String[] params) {

		// Exact, case-sensitive match on "id".
		for (String s : params) {
			if ("id".equals(s)) {
				return true;
			}
		}
		return false;
	}

	protected String getTitle(WorkItemDTO workItem) {

		// Both the ID (as UIItemDTO) and the summary (as ContentDTO) must be present in the DTO;
		// the summary XML is reduced to plain text before being joined with the ID label.
		UIItemDTO id = (UIItemDTO) workItem.getAttributes().get(IWorkItem.ID_PROPERTY);
		ContentDTO summaryContent = (ContentDTO) workItem.getAttributes().get(IWorkItem.SUMMARY_PROPERTY);
		String summary = XMLString.createFromXMLText(summaryContent.getContent()).getPlainText();
		String title = WorkItemTextUtilities.getWorkItemText(id.getLabel(), summary);
		return title;
	}

	/**
	 * Called once before and once after a work item's attributes in serialize.
	 */
	protected abstract void startElement(IWorkItem workItem) throws IOException;

	protected abstract void endElement(IWorkItem workItem) throws IOException;

	/**
	 * startAttribute and endAttribute get the same parameter array that dispatch receives for that
	 * attribute.
	 */
	protected abstract void startAttribute(IQueryableAttribute attr, String[] parameters) throws IOException;

	protected abstract void endAttribute(IQueryableAttribute attr, String[] parameters) throws IOException;

	protected abstract void serializeUIItem(UIItemDTO event, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeIteration(IterationDTO it, String[] parameters) throws IOException;

	protected abstract void serializeContent(ContentDTO text, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeContributor(ContributorDTO value, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeCategory(CategoryDTO cat, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeComment(CommentDTO comment, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeList(ListDTO list, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeLinks(LinkTypeDTO links, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeWorkItem(WorkItemDTO workItem, String[] parameters) throws IOException, TeamRepositoryException;

	protected abstract void serializeWorkItemReference(WorkItemDTO workItem, String[] parameters) throws IOException,
			TeamRepositoryException;

	/**
	 * Called when the converter yields null for an attribute.
	 */
	protected abstract void handleNull(String[] parameters) throws IOException, TeamRepositoryException;
}
