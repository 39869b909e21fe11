package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.workitem.service.internal.importer.EMailWorkItem.FetchedEMailWorkItem;
import com.ibm.team.workitem.service.internal.importer.Mapping.AttributeMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.EmailContributorMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaAttributeMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ServiceMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ValueMapping;
import com.ibm.team.workitem.service.internal.importer.oslc.Identifiers;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the OSLC documents that {@link OslcRtcEmailConnection} receives from the server into
 * the mappings of the email importer. Error messages and the mail importer configuration are
 * read as {@link XmlParser} reads them.
 */
public class XMLParser extends XmlParser {

	/**
	 * Elements are matched on this exact namespace URI, so a document that uses another URI yields
	 * no entries.
	 */
	private static final String RTC_CM = "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/"; //$NON-NLS-1$
	private static final String OSLC_CM = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	private static final String PROJECT_AREA = "projectArea"; //$NON-NLS-1$
	private static final String VALUE_SET = "valueSet"; //$NON-NLS-1$
	/**
	 * The marker is read from the message bundle, so the check follows the bundle's language.
	 */
	private static final String REQUIRED = Messages.getString("WorkItemImporter.REQUIRED"); //$NON-NLS-1$

	/**
	 * Reads the work item attributes (rtc_cm:Attribute with dc:title, rtc_cm:qName,
	 * rtc_cm:projectArea and rtc_cm:valueSet), grouped by project area UUID and keyed by title.
	 */
	public ProjectAreaAttributeMapping parseAttributeMap(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		ProjectAreaAttributeMapping result = new ProjectAreaAttributeMapping();
		NodeList entries = parseDocument(inputStream).getElementsByTagNameNS(RTC_CM, Identifiers.ATTRIBUTE);
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			String title = XMLHelper.getTextContent(entry, DublinCoreIdentifiers.TITLE);
			String qName = XMLHelper.getTextContent(entry, RTC_CM, Identifiers.QNAME);
			// Entries without a title or qualified name are skipped, since the title is the key
			// and the qualified name gives the attribute's name.
			if (title == null || qName == null) {
				continue;
			}
			// With a prefix, the namespace is the one bound to it at the entry (null if unbound).
			// Without a prefix (colon at -1), or with a leading colon (colon at 0), rtc_cm is
			// used. The local name is what follows the colon, e.g. "rtc_cm:severity" gives
			// "severity".
			int colon = qName.indexOf(':');
			String nsUri = colon > 0 ? entry.lookupNamespaceURI(qName.substring(0, colon)) : RTC_CM;
			// Without rtc_cm:projectArea the UUID is null, and null is used as the group key.
			String projectArea = lastSegment(getResource(entry, RTC_CM, PROJECT_AREA));
			// An empty value set reference counts as none.
			Attribute attribute = new Attribute(title, qName.substring(colon + 1), nsUri, emptyToNull(getResource(entry, RTC_CM, VALUE_SET)), null);
			attribute.fProjectArea = projectArea;
			AttributeMapping attributes = result.get(projectArea);
			if (attributes == null) {
				attributes = new AttributeMapping();
				result.put(projectArea, attributes);
			}
			attributes.put(title, attribute);
		}
		return result;
	}

	/**
	 * Reads a value set: each element with a dc:title gives the title mapped to its resource URL.
	 */
	public ValueMapping parseValueSet(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		ValueMapping result = new ValueMapping();
		NodeList titles = parseDocument(inputStream).getElementsByTagNameNS(DublinCoreIdentifiers.TITLE.getNamespaceURI(), DublinCoreIdentifiers.TITLE.getName());
		for (int i = 0; i < titles.getLength(); i++) {
			// A dc:title names its parent element, so the URL is read from the parent.
			Element value = (Element) titles.item(i).getParentNode();
			String url = value.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());
			// getAttributeNS answers an empty string for a missing attribute, so rdf:about is
			// tried only when rdf:resource is absent, and values with neither are skipped.
			if (url.length() == 0) {
				url = value.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), "about"); //$NON-NLS-1$
			}
			if (url.length() != 0) {
				result.put(titles.item(i).getTextContent(), url);
			}
		}
		return result;
	}

	/**
	 * Reads the service provider catalog into project area title -> project area UUID, the UUID
	 * being the last segment of the provider's details URL.
	 */
	public ProjectAreaMapping parseProjectAreaMap(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		ProjectAreaMapping result = new ProjectAreaMapping();
		for (Element provider : serviceProviders(inputStream)) {
			// A provider without an oslc details element gets a null UUID.
			result.put(XMLHelper.getTextContent(provider, DublinCoreIdentifiers.TITLE), lastSegment(XMLHelper.getRDFResource(provider, OSLCIdentifiers.DETAILS)));
		}
		return result;
	}

	/**
	 * Reads the service provider catalog into project area UUID -> services document URL.
	 */
	public ServiceMapping parseServiceMap(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		ServiceMapping result = new ServiceMapping();
		for (Element provider : serviceProviders(inputStream)) {
			// Keyed by the same details segment as parseProjectAreaMap, so the two maps join on
			// the UUID.
			result.put(lastSegment(XMLHelper.getRDFResource(provider, OSLCIdentifiers.DETAILS)), XMLHelper.getRDFResource(provider, OSLCIdentifiers.SERVICES));
		}
		return result;
	}

	/**
	 * Reads the catalog URL (oslc_cm:cmServiceProviders) from the root services document, or
	 * <code>null</code> if it has none.
	 */
	public String parseCatalogURL(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		Document document = parseDocument(inputStream);
		// An empty rdf:resource falls back to the element's text, and empty text becomes null.
		return emptyToNull(getResource(document.getDocumentElement(), OSLC_CM, Identifiers.CM_SERVICE_PROVIDERS));
	}

	/**
	 * Reads the URL of the default work item factory of a services document; without a factory
	 * marked as default the first one is taken.
	 */
	public String parseDefaultFactory(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		NodeList factories = parseDocument(inputStream).getElementsByTagNameNS(OSLCIdentifiers.FACTORY.getNamespaceURI(), OSLCIdentifiers.FACTORY.getName());
		String first = null;
		for (int i = 0; i < factories.getLength(); i++) {
			Element factory = (Element) factories.item(i);
			String url = XMLHelper.getTextContent(factory, OSLCIdentifiers.URL);
			// parseBoolean treats only "true" (in any case) as true, so a missing attribute, which
			// comes back as an empty string, means not default.
			if (Boolean.parseBoolean(factory.getAttributeNS(OSLCIdentifiers.DEFAULT.getNamespaceURI(), OSLCIdentifiers.DEFAULT.getName()))) {
				return url;
			}
			// A factory without a URL leaves first null, so the fallback is the first non null URL
			// in document order.
			if (first == null) {
				first = url;
			}
		}
		// Null when there is no factory or none has a URL.
		return first;
	}

	/**
	 * Reads the users document (rtc_cm:User with rtc_cm:emailAddress) into email address ->
	 * contributor URI.
	 */
	public EmailContributorMapping parseEmailContributeMap(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		EmailContributorMapping result = new EmailContributorMapping();
		NodeList users = parseDocument(inputStream).getElementsByTagNameNS(RTC_CM, Identifiers.USER);
		for (int i = 0; i < users.getLength(); i++) {
			Element user = (Element) users.item(i);
			String emailAddress = XMLHelper.getTextContent(user, RTC_CM, Identifiers.EMAIL_ADDRESS);
			if (emailAddress != null) {
				// The contributor URI is the user element's own rdf:resource, an empty string if
				// it has none.
				result.put(emailAddress, user.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName()));
			}
		}
		return result;
	}

	/**
	 * Delegates to the inherited mail permission check.
	 */
	public boolean isAllowedToImportEmails(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		return isAllowedToImportMails(inputStream);
	}

	/**
	 * Reads a work item (dc:identifier and rtc_cm:projectArea) into a fetched work item.
	 */
	public FetchedEMailWorkItem parseWorkItem(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		Element root = parseDocument(inputStream).getDocumentElement();
		String id = XMLHelper.getTextContent(root, DublinCoreIdentifiers.IDENTIFIER);
		String projectArea = lastSegment(getResource(root, RTC_CM, PROJECT_AREA));
		// The id is trimmed before parsing. A missing identifier gives -1, and a non-numeric one
		// throws NumberFormatException.
		return new FetchedEMailWorkItem(null, id != null ? Integer.parseInt(id.trim()) : -1, projectArea);
	}

	/**
	 * Reads the titles of the required attributes that a failed save names: each line of the
	 * error message that says "required" names one attribute before its first colon.
	 */
	public List<String> parseWorkItemSaveErrorMessageForMissingRequiredFields(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		List<String> result = new ArrayList<String>();
		NodeList messages = parseDocument(inputStream).getElementsByTagNameNS(OSLC_CM, Identifiers.MESSAGE);
		for (int i = 0; i < messages.getLength(); i++) {
			// A message can name several fields, one per line.
			for (String line : messages.item(i).getTextContent().split("\n")) { //$NON-NLS-1$
				int colon = line.indexOf(':');
				// colon > 0 skips lines with nothing before the colon; e.g. "Priority: " followed
				// by the marker gives "Priority".
				if (colon > 0 && line.contains(REQUIRED)) {
					result.add(line.substring(0, colon).trim());
				}
			}
		}
		return result;
	}

	/**
	 * Every public method parses a whole new document from its stream.
	 */
	private Document parseDocument(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		return XMLHelper.createDocument(inputStream);
	}

	private List<Element> serviceProviders(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		NodeList providers = parseDocument(inputStream).getElementsByTagNameNS(OSLCIdentifiers.SERVICE_PROVIDER.getNamespaceURI(), OSLCIdentifiers.SERVICE_PROVIDER.getName());
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < providers.getLength(); i++) {
			result.add((Element) providers.item(i));
		}
		return result;
	}

	/**
	 * Only the first matching descendant is read. Its rdf:resource is preferred, and its text is
	 * used when that attribute is empty or missing. Null only when no such element exists.
	 */
	private static String getResource(Element element, String nsUri, String localName) {
		NodeList elements = element.getElementsByTagNameNS(nsUri, localName);
		if (elements.getLength() == 0) {
			return null;
		}
		Element child = (Element) elements.item(0);
		String resource = child.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());
		return resource.length() != 0 ? resource : child.getTextContent();
	}

	/**
	 * E.g. "a/b/_x1" gives "_x1". split drops trailing empty strings, so "a/b/" gives "b".
	 */
	private static String lastSegment(String url) {
		if (url == null) {
			return null;
		}
		String[] segments = url.split("/"); //$NON-NLS-1$
		return segments[segments.length - 1];
	}

	private static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}
}
