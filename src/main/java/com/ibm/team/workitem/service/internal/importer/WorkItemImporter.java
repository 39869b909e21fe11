/*
 * Turns a received email into a new work item, or into a comment and an update on an existing one,
 * through an OSLC connection to the server. initializeDataMappingsFromServer must run first: it
 * loads the four mappings that importEmail and addComment read, and until then those fields are
 * null. Both entry points first check that the sender's address maps to a contributor who is
 * allowed to import, and otherwise throw UserNotEnabledException. A project area value from the
 * email is turned into the key that selects both the attribute map and the creation factory.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.IHttpClient.HttpAccessException;
import com.ibm.team.calm.foundation.common.XMLHelper.XMLSerializeException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.importer.EMailWorkItem.FetchedEMailWorkItem;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.MissingAttributesException;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.RequestException;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.UserNotEnabledException;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.WrongAttributeValueException;
import com.ibm.team.workitem.service.internal.importer.Mapping.DefaultWorkItemFactoryMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.EmailContributorMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaAttributeMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ValueMapping;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WorkItemImporter {
	
	/**
	 * Title given to the synthetic attribute that reports a missing or unknown project area.
	 */
	private static final String PROJECT_AREA_TITLE = Messages.getString("WorkItemImporter.PROJECT_AREA_TITLE"); //$NON-NLS-1$

	/**
	 * Keyed by the value fProjectAreaMap yields for a project area, or by a fetched work item's
	 * project area UUID in addComment.
	 */
	private ProjectAreaAttributeMapping fProjectAreaAttributeMap;
	private ProjectAreaMapping fProjectAreaMap;
	private EmailContributorMapping fEmailContributorMapping;
	private DefaultWorkItemFactoryMapping fFactoryMap;
	private OslcRtcEmailConnection fOslc;

	public WorkItemImporter(OslcRtcEmailConnection oslc){
		fOslc = oslc;
	}

	/**
	 * Each fetch replaces its mapping, so calling this again picks up server-side changes.
	 */
	public void initializeDataMappingsFromServer() throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException, RequestException{
		fProjectAreaAttributeMap = fOslc.fetchAttributeMapping();
		fProjectAreaMap = fOslc.fetchProjectAreaMapping();
		fEmailContributorMapping = fOslc.fetchEmailContributorMapping();
		fFactoryMap = fOslc.fetchDefaultWorkItemFactoryMapping();
	}

	public void importEmail(EMail email) throws XMLSerializeException, TeamRepositoryException, IOException, SAXException, ParserConfigurationException, URISyntaxException, RequestException, MissingAttributesException, WrongAttributeValueException, UserNotEnabledException {
		String senderAddress = email.fSender;
		if (isUserAllowedToImportEmails(senderAddress)){
			EMailWorkItem workItemEmail = new EMailWorkItem(email);
			String projectArea = workItemEmail.getProjectArea();
			// Both failure branches report one attribute whose value set lists every known project
			// area, so the caller can offer valid choices.
			if (projectArea == null){
				Attribute projectAreaAttribute = createProjectAreaAttributeWithValueSet();
				throw new MissingAttributesException(Collections.singletonList(projectAreaAttribute));
			}else if(!fProjectAreaMap.containsKey(projectArea)){
				Attribute projectAreaAttribute = createProjectAreaAttributeWithValueSet();
				throw new WrongAttributeValueException(Collections.singletonList(projectAreaAttribute));
			}else{
				// The email title is looked up twice: first to its key, then to that key's
				// attribute map, so each attribute of the email resolves to that area's
				// definitions.
				workItemEmail.setAttributeMap(fProjectAreaAttributeMap.get(fProjectAreaMap.get(projectArea)));
				workItemEmail.mapUsers(fEmailContributorMapping);
				try{
					// The factory of the same project area receives the email serialized as XML.
					fOslc.createWorkItem(fFactoryMap.get(fProjectAreaMap.get(projectArea)), workItemEmail.toXml());
				} catch (HttpAccessException creationProblem) {
					// A failed save whose response names missing required fields becomes a
					// MissingAttributesException listing those attributes; any other HTTP failure
					// is rethrown unchanged.
					if (areAttributesMissing(creationProblem)) {
						List<Attribute> missingAttributes = getMissingAttributes(fProjectAreaMap.get(projectArea), creationProblem);
						throw new MissingAttributesException(missingAttributes);
					}else{
						throw creationProblem;
					}
				}
			}
		}else{
			throw new UserNotEnabledException(Messages.getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_EMAIL_IMPORTER")); //$NON-NLS-1$
		}
	}

	/**
	 * Copies every entry of fProjectAreaMap into a fresh ValueMapping, so a map of two areas gives
	 * a value set of two entries.
	 */
	private Attribute createProjectAreaAttributeWithValueSet() {
		Attribute projectAreaAttribute = new Attribute();
		projectAreaAttribute.fTitle=PROJECT_AREA_TITLE;
		ValueMapping valueMap = new ValueMapping();
		for (String pa : fProjectAreaMap.keySet()) {
			valueMap.put(pa, fProjectAreaMap.get(pa));
		}
		projectAreaAttribute.fValueMap = valueMap;
		return projectAreaAttribute;
	}

	/**
	 * Titles parsed from the error response are resolved against the attribute map of the given
	 * project area key.
	 */
	private List<Attribute> getMissingAttributes(String projectArea, HttpAccessException creationProblem) throws IOException, SAXException, ParserConfigurationException {
		XMLParser xmlParser = new XMLParser();
		List<String> missingAttributes = xmlParser.parseWorkItemSaveErrorMessageForMissingRequiredFields(creationProblem.getResponse().getResponseStream());
		List<Attribute> returnList = new ArrayList<Attribute>();
		for (String attributeTitle : missingAttributes) {
			Attribute missingAttribute = fProjectAreaAttributeMap.get(projectArea).get(attributeTitle);
			returnList.add(missingAttribute);
		}
		return returnList;
	}

	/**
	 * An empty or null list from the parser both count as no missing attributes.
	 */
	private boolean areAttributesMissing(HttpAccessException creationProblem) throws IOException, SAXException, ParserConfigurationException {
		XMLParser xmlParser = new XMLParser();
		List<String> missingAttributes = xmlParser.parseWorkItemSaveErrorMessageForMissingRequiredFields(creationProblem.getResponse().getResponseStream());
		if (missingAttributes != null && missingAttributes.size() > 0) {
			return true;
		} else{
			return false;
		}
	}

	/**
	 * A sender with no entry in the contributor mapping is refused without a server request.
	 */
	private boolean isUserAllowedToImportEmails(String senderAddress) throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException, URISyntaxException, RequestException {
		String uuid = fEmailContributorMapping.get(senderAddress);
		if (uuid != null){
			return fOslc.isAllowedToImportEmails(uuid);
		}else{
			return false;
		}

	}

	public void addComment(EMail email) throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException, URISyntaxException, XMLSerializeException, RequestException, UserNotEnabledException, WrongAttributeValueException {
		String senderAddress = email.fSender;
		if (isUserAllowedToImportEmails(senderAddress)) {
			// A comment is posted only when the description has non-blank text, and it carries the
			// body without the quoted reply, authored as the sender's contributor.
			if (email.fDescription.trim().length() != 0) {
				fOslc.postComment(email.fEmailBodyWithoutReply, email.fWorkItemId, fEmailContributorMapping.get(email.fSender));
			}
			// Only a non-empty CC list triggers the work item update; otherwise the comment alone
			// is the result.
			if (email.fCced.size()>0) {
				// The email's attributes are cleared and its description replaced before the email
				// is attached to the fetched work item.
				email.fAttributes.clear();
				email.fDescription = email.fEmailBodyWithoutReply;
				FetchedEMailWorkItem fetchedWorkItem = fOslc.fetchWorkItem(email.fWorkItemId);
				// The fetched item's own project area UUID selects the attribute map, because this
				// path has no project area value from the email.
				fetchedWorkItem.setAttributeMap(fProjectAreaAttributeMap.get(fetchedWorkItem.fProjectAreaUuid));
				fetchedWorkItem.fWorkItemId = email.fWorkItemId;
				fetchedWorkItem.setEmail(email);
				fetchedWorkItem.mapUsers(fEmailContributorMapping);
				fOslc.modifyWorkItem(fetchedWorkItem);
			}
		}else{
			throw new UserNotEnabledException(Messages.getString("MailReceiverService.ERROR_NOT_ALLOWED_TO_USE_EMAIL_IMPORTER")); //$NON-NLS-1$
		}

	}
}
