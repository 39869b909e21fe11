/*
 * Wraps a parsed e-mail and turns it into an XML document in the OSLC change-management 1.0
 * namespace for creating a work item. The constructor writes fixed attributes (creator,
 * description, and defaults for summary and type) into the e-mail's own attribute map. mapUsers
 * then replaces the creator with a mapped contributor and maps each CC address. An attribute
 * mapping must be set before toXml, which writes each mapped attribute and the mapped CCs as
 * subscribers. Several methods change the e-mail's shared attribute map, so the order of calls
 * decides what toXml writes.
 */
package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.XMLHelper.XMLSerializeException;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.WrongAttributeValueException;
import com.ibm.team.workitem.service.internal.importer.Mapping.AttributeMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.EmailContributorMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EMailWorkItem {
	/**
	 * Attribute keys in the e-mail's attribute map, read from the message bundle; toXml only
	 * writes an attribute whose key is also a key in the attribute mapping.
	 */
	private static final String CREATOR_TITLE			= Messages.getString("WorkItemImporter.CREATOR_TITLE");//$NON-NLS-1$
	private static final String DESCRIPTION_TITLE		= Messages.getString("WorkItemImporter.DESCRIPTION_TITLE");//$NON-NLS-1$
	private static final String SUBSCRIBER_TITLE		= Messages.getString("WorkItemImporter.SUBSCRIBER_TITLE");//$NON-NLS-1$
	private static final String SUMMARY_TITLE			= Messages.getString("WorkItemImporter.SUMMARY_TITLE");//$NON-NLS-1$
	private static final String PROJECT_AREA_TITLE		= Messages.getString("WorkItemImporter.PROJECT_AREA_TITLE");//$NON-NLS-1$
	private static final String TYPE_TITLE				= Messages.getString("WorkItemImporter.TYPE_TITLE");//$NON-NLS-1$
	
	private static final String DEFAULT_WORKITEM_TYPE 	= Messages.getString("WorkItemImporter.DEFAULT_WORKITEM_TYPE");//$NON-NLS-1$
	
	/**
	 * CRLF separator between the required-field lines of the error reply body.
	 */
	private static final String NEWLINE 				= "\r\n"; //$NON-NLS-1$
	
	private EMail fEmail;
	private AttributeMapping fAttributeMap;
	/**
	 * One contributor per CC address, in CC order, with null where an address has no mapping;
	 * stays null until mapUsers or setMappedCced runs.
	 */
	private List<String> fMappedCced;
	
	/**
	 * Changes the given e-mail's attribute map through addFixAttributes; a null e-mail is
	 * accepted, and then nothing is added.
	 */
	public EMailWorkItem(EMail email) {
		super();
		fEmail = email;
		
		addFixAttributes();		
	}
		
	/**
	 * Returns null when no project-area attribute is present; fails with a NullPointerException
	 * when the item was built without an e-mail.
	 */
	public String getProjectArea() {
		return fEmail.fAttributes.get(PROJECT_AREA_TITLE);
	}
	
	public EMail getEmail() {
		return fEmail;
	}
	
	public AttributeMapping getAttributeMap() {
		return fAttributeMap;
	}
	
	public List<String> getMappedCced() {
		return fMappedCced;
	}
	
	public void setEmail(EMail email) {
		fEmail = email;
	}
	
	public void setAttributeMap(AttributeMapping attributeMap) {
		fAttributeMap = attributeMap;
	}
	
	public void setMappedCced(List<String> mappedCced) {
		fMappedCced = mappedCced;
	}
	
	/**
	 * Overwrites the creator, which the constructor set to the raw sender, with the contributor
	 * mapped from the sender; an unmapped sender leaves the creator null.
	 */
	public void mapUsers(EmailContributorMapping emailContributorMapping) {	
		fEmail.fAttributes.put(CREATOR_TITLE, emailContributorMapping.get(fEmail.fSender));
		fMappedCced = computeMappedCced(emailContributorMapping);
	}
	
	/**
	 * Keeps one entry per CC, nulls included: CCs [a, b] with only a mapped give [contributorA,
	 * null], and addSubscribers later drops the null.
	 */
	private List<String> computeMappedCced(EmailContributorMapping emailContributorMapping) {
		List<String> cced = fEmail.fCced;
		List<String> mappedCced = new ArrayList<String>();
		for(String cc: cced) {
			mappedCced.add(emailContributorMapping.get(cc));
		}
		return mappedCced;
	}
	
	/**
	 * Removes creator and description from the e-mail's attributes for good, so a later toXml on
	 * this object no longer writes them. Each remaining required field adds one line naming its
	 * title and the keys of its value map, and the original body follows. Titles are compared with
	 * String.matches, so the creator and description titles act as regular expressions.
	 */
	public String createErrorMessageReturnBody(List<Attribute> requiredFields) {
		fEmail.fAttributes.remove(CREATOR_TITLE);
		fEmail.fAttributes.remove(DESCRIPTION_TITLE);
			
		StringBuilder returnMessageContent = new StringBuilder();		
		for(Attribute att: requiredFields) {			
			if(!att.fTitle.matches(CREATOR_TITLE) && !att.fTitle.matches(DESCRIPTION_TITLE)) {
				returnMessageContent.append(NLS.bind(Messages.getString("MailReceiverService.REQUIRED_FIELD"), att.fTitle, att.fValueMap.keySet().toString())); //$NON-NLS-1$
				returnMessageContent.append(NEWLINE);
			}							
		}		
		returnMessageContent.append(fEmail.getBody());		
		return returnMessageContent.toString();
	}
	
	/**
	 * Walks the attributes in the order of the e-mail's map and skips any without a mapping entry;
	 * fAttributeMap must be set first. Every value with no mapped output is gathered before the
	 * exception is thrown, so one exception reports all of them.
	 */
	public String toXml() 
			throws XMLSerializeException, 
				   WrongAttributeValueException {
		Map<String, String> emailAttributes = fEmail.fAttributes;
		List<Attribute> wrongAttributes = new ArrayList<Attribute>();
		
		XMLHelper xmlDocument = new XMLHelper(ContentType.XML, CharsetEncoding.UTF8.toCharset());
		xmlDocument.setDefaultNamespaceURI("http://open-services.net/xmlns/cm/1.0/"); //$NON-NLS-1$
		xmlDocument.startDocument();
		
		xmlDocument.startElement(OSLCIdentifiers.FACTORY);
		
		for(String attributeName: emailAttributes.keySet()) {
			if(fAttributeMap.containsKey(attributeName)) {				
				Attribute attr = fAttributeMap.get(attributeName);				
				// With a value map, the e-mail's value is looked up and the mapped output is
				// written; for example "bug" is written as whatever the map gives for "bug", and a
				// value missing from the map is collected as wrong.
				if(attr.fValueMap != null && attr.fValueMap.size() > 0) { // the attribute to be set has multiple possible output values, we need to find the right one
					String newValue = attr.fValueMap.get(emailAttributes.get(attributeName));
					if(newValue != null) {
						xmlDocument.startElement(attr.fNameSpaceUri, attr.fLocalName);
							xmlDocument.characters(newValue);							
						xmlDocument.endElement(attr.fNameSpaceUri, attr.fLocalName);
					} else {
						wrongAttributes.add(attr);
					}					
				} else {
					// With no value map, the e-mail's raw value is written unchanged.
					xmlDocument.startElement(attr.fNameSpaceUri, attr.fLocalName);
						xmlDocument.characters(emailAttributes.get(attributeName));
					xmlDocument.endElement(attr.fNameSpaceUri, attr.fLocalName);
				}							
			}
		}		
		// Thrown before subscribers are added and the document is closed, so the partly built XML
		// is discarded.
		if(wrongAttributes.size() != 0) {
			throw new WrongAttributeValueException(wrongAttributes);
		}
		addSubscribers(xmlDocument);
		
		xmlDocument.endElement(OSLCIdentifiers.FACTORY);
		xmlDocument.endDocument();
				
		return xmlDocument.getString();
	}
	
	private void addSubscribers(XMLHelper xmlDocument) {		
		// Subscribers are only written after mapUsers has run and found at least one mapped CC; the
		// subscriber attribute must then be present in the mapping.
		List<String> subscribers = new ArrayList<String>();
		if(fMappedCced != null) {
			for(String mappedCc: fMappedCced) {
				if(mappedCc != null) {
					subscribers.add(mappedCc);
				}
			}
		}
		if(subscribers.size() != 0) {
			// Looked up only when there is at least one subscriber; its namespace and local name
			// name each subscriber element.
			Attribute subscriberAttribute = fAttributeMap.get(SUBSCRIBER_TITLE);			
			// The count attribute equals the number of subscriber elements written below, null
			// entries excluded.
			xmlDocument.startElement(OSLCIdentifiers.COLLECTION_PROPERTY, xmlDocument.createAttribute(OSLCIdentifiers.TOTAL_COUNT, Integer.toString(subscribers.size())));
			for(String subscriberEmail:subscribers) {
				xmlDocument.startElement(subscriberAttribute.fNameSpaceUri, subscriberAttribute.fLocalName);
					xmlDocument.characters(subscriberEmail);
				xmlDocument.endElement(subscriberAttribute.fNameSpaceUri, subscriberAttribute.fLocalName);
			}
			xmlDocument.endElement(OSLCIdentifiers.COLLECTION_PROPERTY);
		}
	}
	
	/**
	 * Creator and description are always overwritten from the sender and description; summary and
	 * type are filled only when absent, with the subject for the summary and a bundle default for
	 * the type.
	 */
	private void addFixAttributes() {
		if(fEmail == null) return;
		
		fEmail.fAttributes.put(CREATOR_TITLE,		fEmail.fSender);		
		fEmail.fAttributes.put(DESCRIPTION_TITLE, 	fEmail.fDescription);
		
		if(!fEmail.fAttributes.containsKey(SUMMARY_TITLE)) {
			fEmail.fAttributes.put(SUMMARY_TITLE, 	fEmail.fSubject);		
		}
		
		if(!fEmail.fAttributes.containsKey(TYPE_TITLE)) {
			fEmail.fAttributes.put(TYPE_TITLE,		DEFAULT_WORKITEM_TYPE);
		}		
	}
	
	/***
	 * Class to store additional workitem specific parameters coming over the request from the email receiver
	 * 
	 */
	public static class FetchedEMailWorkItem extends EMailWorkItem { 
		public Map<String, String> fReturnHeaders;
		public int fWorkItemId;
		public String fProjectAreaUuid;
		
		/**
		 * Passing null to the superclass skips addFixAttributes, so methods that read the e-mail's
		 * attributes, such as getProjectArea, would throw on this item.
		 */
		public FetchedEMailWorkItem(Map<String, String> returnHeaders, int workItemId, String projectAreaUuid) {
			super(null);
			this.fReturnHeaders = returnHeaders;
			this.fWorkItemId = workItemId;
			this.fProjectAreaUuid = projectAreaUuid;
		}
		
		public FetchedEMailWorkItem(String projectArea) {
			super(null);
			this.fProjectAreaUuid = projectArea;
		}
	}
}
