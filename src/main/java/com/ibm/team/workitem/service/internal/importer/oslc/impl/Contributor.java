package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;
import com.ibm.team.workitem.service.internal.importer.oslc.Identifiers;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a Contributor (user) in the repository.
 */
public class Contributor implements IContributor {

	private String fUrl;
	private String fUserId;
	private String fName;
	private String fEmailAddress;
	
	/**
	 * Constructor.
	 * @param url The contributor's URL.
	 * @param userId The contributor's user id.
	 * @param name The contributor's name.
	 * @param emailAddress The contributor's email address.
	 */
	public Contributor(String url, String userId, String name, String emailAddress) {
		fUrl = url;
		fUserId = userId;
		fName = name;
		fEmailAddress = emailAddress;
	}
	
	/**
	 * Constructor.
	 * Reads the first OSLC-CM User element of the given DOM document; the fields stay null if there is none.
	 * @param document The DOM document containing an OSLC-CM contributor.
	 */
	public Contributor(Document document) {
		NodeList contributors = document.getElementsByTagNameNS("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.USER);
		// Only the first User element is read; extra users in the document are ignored.
		if (contributors != null && contributors.getLength() != 0) {
			Element contributor = (Element) contributors.item(0);
			String userId = XMLHelper.getTextContent(contributor, "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.USER_ID);
			String name = XMLHelper.getTextContent(contributor, DublinCoreIdentifiers.TITLE);
			String emailAddress = XMLHelper.getTextContent(contributor, "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", Identifiers.EMAIL_ADDRESS);
			// When rdf:resource is absent, getAttributeNS gives an empty string, so getUuid then
			// returns an empty string rather than null.
			String contributorURL = contributor.getAttributeNS(
					RDFIdentifiers.RESOURCE.getNamespaceURI(),
					RDFIdentifiers.RESOURCE.getName());
			
			fUrl = contributorURL;
			fUserId = userId;
			fName = name;
			fEmailAddress = emailAddress;
		}
	}
	
	public String getURL() {
		return fUrl;
	}

	public String getUserId() {
		return fUserId;
	}
	
	public String getName() {
		return fName;
	}
	
	public String getEmailAddress() {
		return fEmailAddress;
	}

	public String getUuid() {
		String url = getURL();
		if (url == null){
			return null;
		} else {
			// Returns the text after the last "/", e.g. ".../users/_u1" gives "_u1"; a URL without
			// a slash gives null, and one ending in "/" gives an empty string.
			int pos = url.lastIndexOf("/");
			if (pos != -1) {
				return url.substring(pos+1);
			} else {
				return null;
			}
		}
	}
}
