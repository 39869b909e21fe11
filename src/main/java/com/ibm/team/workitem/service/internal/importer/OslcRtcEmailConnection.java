package com.ibm.team.workitem.service.internal.importer;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.IHttpClient.IResponse;
import com.ibm.team.calm.foundation.common.Namespaces;
import com.ibm.team.calm.foundation.common.XMLHelper;
import com.ibm.team.calm.foundation.common.XMLHelper.XMLSerializeException;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.importer.EMailWorkItem.FetchedEMailWorkItem;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.RequestException;
import com.ibm.team.workitem.service.internal.importer.EmailImporterException.WrongAttributeValueException;
import com.ibm.team.workitem.service.internal.importer.Mapping.DefaultWorkItemFactoryMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.EmailContributorMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaAttributeMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ProjectAreaMapping;
import com.ibm.team.workitem.service.internal.importer.Mapping.ServiceMapping;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Represents the OSLC communication with the Jazz server. Fetches work item factories for work item
 * creation, value sets to map attributes from email, information about work item and modifies
 * work items.
 */
public class OslcRtcEmailConnection {
	

	private static final String RTC_CM_COMMENTS_URL_PART = "/rtc_cm:comments"; //$NON-NLS-1$

	/**
	 * Used to create the URL to get information about work items. Has to be added to the server
	 * address.
	 */
	private static final String OSLC_WORKITEM_URL_PART= "/oslc/workitems/"; //$NON-NLS-1$

	/**
	 * Local name of the OSLC-CM comments element.
	 */
	private static final String COMMENTS_LOCALNAME = "comments"; //$NON-NLS-1$

	/**
	 * Separates several properties in the oslc_cm.properties selector.
	 */
	private static final String COMMA = ","; //$NON-NLS-1$

	/**
	 * Connects the namespace prefix and the local name of an OSLC element.
	 */
	private static final String OSLC_ELEMENT_CONNECTOR = ":"; //$NON-NLS-1$

	/**
	 * Query part selecting the properties that are sent when modifying a work item.
	 */
	private static final String OSLC_CM_PROPERTIES_SELECTOR = "?oslc_cm.properties="; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address, followed by
	 * the work item id, to address a work item resource.
	 */
	private static final String WORKITEM_URL_PART = "/resource/itemName/com.ibm.team.workitem.WorkItem/"; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address to
	 * fetch the work item profile.
	 */
	private static final String WORKITEM_ATTRIBUTES_URL_PART =
			"/oslc/attributes/workitem.xml"; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address to
	 * fetch all users.
	 */
	private static final String USERS_URL_PART = "/oslc/users.xml"; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address to 
	 * get the user permission to create work items. The UUID of the 
	 * user has to be added to the URI query.
	 */
	private static final String UUID_SELECTOR = "?uuid="; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address to 
	 * get the user permission to create work items. Users UUID has to be added
	 * as query part.
	 */
	private static final String MAIL_CONFIG_URL_PART = "/service/com.ibm.team.workitem.common." //$NON-NLS-1$
			+ "internal.rest.IWorkItemRestService/contributorMailConfigDTO"; //$NON-NLS-1$

	/**
	 * This is the URL part that has to be attached to the server address to
	 * fetch the catalog root services.
	 */
	private static final String ROOTSERVICES_URL_PART= "/rootservices"; //$NON-NLS-1$

	/**
	 * Provides access to http and https servers.
	 */
	private IHttpClient fHttpAccess;


	/**
	 * Contains the basic url to the Jazz server.
	 */
	private String fRepositoryUrl;

	/**
	 * Helper class to parse XML documents, received by the server
	 */
	private XMLParser fXmlParser;


	/**
	 * Builds a new OslcRtcEmailConnection object.
	 * @param httpAccess is the http client to allow high level access to the
	 * OSLC APIs.
	 * @param repositoryURL is the URL of the RTC server.
	 */
	public OslcRtcEmailConnection(IHttpClient httpAccess, String repositoryURL) {
		this.fHttpAccess = httpAccess;
		this.fRepositoryUrl = HttpUtil.trimTrailingSlash(repositoryURL);
		// The default constructor always creates its own parser; the second constructor lets a
		// caller supply a different one instead.
		fXmlParser = new XMLParser();
	}
	
	/**
	 * Builds a new OslcRtcEmailConnection object that uses the given XML parser.
	 */
	public OslcRtcEmailConnection(IHttpClient httpAccess, String repositoryURL, XMLParser dummyParser) {
		this.fHttpAccess = httpAccess;
		this.fRepositoryUrl = HttpUtil.trimTrailingSlash(repositoryURL);
		// The given parser is used as it is, with no default put in its place.
		this.fXmlParser = dummyParser;
	}


	/**
	 * This method fetches the attributes directly from the server and creates the matching
	 * to resolve email attribute names to OSLC attribute names.
	 * @return an attribute mapping that contains the OSLC attribute names to the input attribute
	 * name used by the email notification if the attribute exists.
	 * @throws TeamRepositoryException thrown if something goes wrong with the team repository
	 * communication.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws EmailImporterException thrown if the server returns a HTTP response with an 
	 * unexpected error code.
	 * @throws SAXException thrown if something is wrong with the parsing.
	 * @throws ParserConfigurationException thrown if something fundamental is wrong with
	 * the XML parser.
	 */
	public ProjectAreaAttributeMapping fetchAttributeMapping() throws TeamRepositoryException,
	IOException, SAXException, ParserConfigurationException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		// A Content-Type header is set on this GET although no body is sent; the Accept header is
		// not set.
		headers.addHeader("Content-Type", ContentType.RDF.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performGet(fRepositoryUrl
				+ WORKITEM_ATTRIBUTES_URL_PART, headers);
		// Only 200 counts as success. Any other status, including other 2xx codes, is reported
		// with the status code and the error text parsed from the body.
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			ProjectAreaAttributeMapping attributeMap =
					fXmlParser.parseAttributeMap(response.getResponseStream());
			return fetchAndAddValueSets(attributeMap);
		}
		// The error body is parsed as XML too, so a response that is not XML turns into a
		// SAXException instead of a RequestException.
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_ATTRIBUTES"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * This method fetches all project area names and the UUID connected to it. It is used
	 * to map the names used in the notification emails to UUIDs, necessary for the API.
	 * @return a map mapping project area names to UUIDs, or null if no catalog URL is found.
	 * @throws TeamRepositoryException is thrown if the team repository fails.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws EmailImporterException thrown if the server returns a HTTP response with an 
	 * unexpected error code.
	 * @throws SAXException thrown if something is wrong with the parsing.
	 * @throws ParserConfigurationException thrown if something fundamental is wrong with
	 * the XML parser.
	 */
	public ProjectAreaMapping fetchProjectAreaMapping() throws TeamRepositoryException,
	IOException, SAXException, ParserConfigurationException, RequestException {
		// The catalog URL comes from the root services document, so project areas are found
		// through two requests: root services first, then the catalog.
		String catalogUrl = fetchCatalogUrl();
		// A null catalog URL is passed on to the caller as a null mapping rather than as an
		// exception.
		if (catalogUrl == null) {
			return null;
		}

		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performGet(
				catalogUrl, headers);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return fXmlParser.parseProjectAreaMap(response.getResponseStream());
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_PROJECT_MAPPING"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * This method determines a map that translates user email addresses to their
	 * preferred user names in the Jazz server.
	 * @return a mapping that has the users email address as keys and preferred
	 * user names as values.
	 * @throws TeamRepositoryException is thrown if the team repository fails.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws EmailImporterException thrown if the server returns a HTTP response with an 
	 * unexpected error code.
	 * @throws SAXException thrown if something is wrong with the parsing.
	 * @throws ParserConfigurationException thrown if something fundamental is wrong with
	 * the XML parser.
	 */
	public EmailContributorMapping fetchEmailContributorMapping() throws TeamRepositoryException,
	IOException, SAXException, ParserConfigurationException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Content-Type", ContentType.RDF.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performGet(fRepositoryUrl + USERS_URL_PART, headers);
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return fXmlParser.parseEmailContributeMap(response.getResponseStream());
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_EMAIL_CONTRIUBTOR_MAPPING"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * This method checks if a contributor is allowed to import emails.
	 * @param contributorUri is the URI of the contributor.
	 * @return true if the contributor is allowed to import emails.
	 * @throws TeamRepositoryException thrown if something went wrong in the
	 * repository communication.
	 * @throws IOException thrown if something goes wrong reading the response.
	 * @throws EmailImporterException thrown if the status code of the response is not OK.
	 * @throws URISyntaxException thrown if the contributor URL has an illegal format.
	 * @throws ParserConfigurationException thrown if the xml parser is not set up correctly.
	 * @throws SAXException thrown if the xml returned by the server is invalid
	 */
	public boolean isAllowedToImportEmails(final String contributorUri)
			throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException,
			URISyntaxException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Content-Type", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept-Charset", HttpUtil.CharsetEncoding.UTF8.toString()); //$NON-NLS-1$
		// The UUID is taken as the last path segment of the contributor URI. For a URI ending in
		// "/", split drops the trailing empty strings, so the segment before the slash is used; an
		// empty URI yields an empty UUID.
		final String[] uriTokens = contributorUri.split("/"); //$NON-NLS-1$
		final String uuid = uriTokens[uriTokens.length - 1];


		IResponse response = fHttpAccess.performGet(fRepositoryUrl + MAIL_CONFIG_URL_PART
				+ UUID_SELECTOR + uuid, headers);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return fXmlParser.isAllowedToImportEmails(response.getResponseStream());
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_EMAIL_CONFIGURATION"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * Fetches all default work item factory URLs from each project area. 
	 * @return a map with a project area UUID as key and the default work item factory URL 
	 * as value.
	 * @throws TeamRepositoryException thrown if the repository fails.
	 * @throws IOException thrown if there is a problem to reach the server.
	 * @throws SAXException thrown if the returned files cannot be parsed.
	 * @throws EmailImporterException thrown if the server does not return a HTTP ERROR 200.
	 * @throws ParserConfigurationException thrown if the parser is not able to work as expected.
	 */
	public DefaultWorkItemFactoryMapping fetchDefaultWorkItemFactoryMapping()
			throws TeamRepositoryException,
			IOException, SAXException, ParserConfigurationException, RequestException {
		// Unlike fetchProjectAreaMapping, no null check is made here, so a null catalog URL is
		// passed straight to performGet.
		String catalogUrl = fetchCatalogUrl();
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$

		// A failure to fetch any single project area's default factory aborts the whole mapping
		// through the exception, and the partial map is discarded.
		IResponse response = fHttpAccess.performGet(catalogUrl, headers);
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			ServiceMapping servicesMapping = fXmlParser.parseServiceMap(response.getResponseStream());
			DefaultWorkItemFactoryMapping defaultFactoryMapping = new DefaultWorkItemFactoryMapping();
			// One extra request is sent per project area, so the number of calls grows with the
			// size of the catalog.
			for (String projectAreaUuid : servicesMapping.keySet()) {
				defaultFactoryMapping.put(projectAreaUuid, fetchDefaultFactory(
						servicesMapping.get(projectAreaUuid)));
			}
			return defaultFactoryMapping;
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_CATALOG"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));		
	}

	/**
	 * Fetches the default work item factory for one service
	 * @param servicesUrl is the url of the service whose default factory
	 * URL should be fetched.
	 * @return the default work item factory URL.
	 * @throws TeamRepositoryException thrown if the repository fails.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws SAXException thrown if the returned XML is not valid.
	 * @throws EmailImporterException thrown if the server returns a HTTP ERROR != 200.
	 * @throws ParserConfigurationException thrown if the parser is not configured properly.
	 */
	private String fetchDefaultFactory(String servicesUrl) throws TeamRepositoryException,
	IOException, SAXException,
	ParserConfigurationException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performGet(servicesUrl, headers);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return fXmlParser.parseDefaultFactory(response.getResponseStream());
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_DEFAULT_WORKITEM_FACTORY"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));		
	}

	
	/**
	 * This method fetches the catalog url from the root services catalog.
	 * @return the OSLC-CM catalog url.
	 * @throws TeamRepositoryException thrown if the repository fails.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws SAXException is thrown if the XML cannot be parsed.
	 * @throws ParserConfigurationException if the XML parser fails.
	 * @throws EmailImporterException thrown if the server returns a HTTP ERROR != 200.
	 */
	private String fetchCatalogUrl() throws TeamRepositoryException, IOException,
	SAXException, ParserConfigurationException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.RDF.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performGet(
				fRepositoryUrl + ROOTSERVICES_URL_PART, headers);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			return fXmlParser.parseCatalogURL(response.getResponseStream());
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_CATALOG_URL"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * Fetches and adds value sets to the attribute mapping.
	 * @param attributeMap is the attribute mapping, that value sets should be added to.
	 * @return the same map that was passed on as parameter but including the value sets.
	 * @throws TeamRepositoryException is thrown if the repository fails.
	 * @throws IOException thrown if the server cannot be reached.
	 * @throws SAXException thrown if the xml cannot be parsed properly.
	 * @throws ParserConfigurationException thrown if the xml parser is not working as expected.
	 * @throws EmailImporterException thrown if the server returns a HTTP ERROR != 200.
	 */
	private ProjectAreaAttributeMapping fetchAndAddValueSets(ProjectAreaAttributeMapping attributeMap)
			throws TeamRepositoryException,
	IOException, SAXException, ParserConfigurationException, RequestException {
		// One GET is issued per attribute that declares a value set, across all project areas. The
		// first non-200 response throws, which leaves value maps of earlier attributes already
		// filled in the passed map.
		for (String projectAreaUuid : attributeMap.keySet()) {
			for (Attribute attribute : attributeMap.get(projectAreaUuid).values()) {
				// Attributes without a value set URL keep their fValueMap unchanged and cost no
				// request.
				if (attribute.fValueSet != null) {
					HttpHeaders headers = new HttpHeaders();
					headers.addHeader("Accept", ContentType.XML.getValue()); //$NON-NLS-1$

					IResponse response = fHttpAccess.performGet(attribute.fValueSet, headers);
					if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
						attribute.fValueMap = fXmlParser.parseValueSet(response.getResponseStream());
					} else {
						throw new EmailImporterException.RequestException(NLS.bind(
								Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_VALUE_SETS"), //$NON-NLS-1$
								response.getStatusCode(),
								fXmlParser.parseErrorMessage(response.getResponseStream())));
					}
				}
			}
		}
		return attributeMap;
	}

	/**
	 * This method fetches information of a work item from the Jazz server and starts
	 * the parsing of the result.
	 * @param workItemId is the id of the work item.
	 * @return a FetchedEMailWorkItem object, that represents the fetched work item.
	 * @throws TeamRepositoryException thrown if the repository interface fails.
	 * @throws IOException thrown if the server is not reachable.
	 * @throws EmailImporterException thrown if the server returns a HTTP ERROR != 200.
	 * @throws ParserConfigurationException thrown if the parser is not configured properly.
	 * @throws SAXException thrown if the xml cannot be parsed properly.
	 */
	public FetchedEMailWorkItem fetchWorkItem(int workItemId) throws TeamRepositoryException,
	IOException, SAXException, ParserConfigurationException, RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Content-Type", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept", ContentType.OSLC_CHANGE_REQUEST_XML.getValue()); //$NON-NLS-1$
		IResponse response = fHttpAccess.performGet(
				fRepositoryUrl + WORKITEM_URL_PART
				+ workItemId, headers);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			FetchedEMailWorkItem wi = fXmlParser.parseWorkItem(response.getResponseStream());
			// Only the ETag header is kept, in an immutable single-entry map; modifyWorkItem later
			// replays it. If the server sends no ETag, the entry holds whatever getValue returns
			// for a missing header.
			wi.fReturnHeaders = Collections.singletonMap("ETag", response.getResponseHeaders().getValue("ETag")); //$NON-NLS-1$//$NON-NLS-2$
			return wi;
		}
		throw new EmailImporterException.RequestException(NLS.bind(
				Messages.getString("OslcRtcEmailConnection.ERROR_FETCHING_WORKITEM"), //$NON-NLS-1$
				response.getStatusCode(),
				fXmlParser.parseErrorMessage(response.getResponseStream())));
	}

	/**
	 * Creates a work item in the RTC repository using the OSLC API.
	 * @param factoryUrl is the URL of the work item factory.
	 * @param postData is the XML string representing the work item.
	 * @throws TeamRepositoryException thrown if the repository interface fails.
	 * @throws IOException thrown if the Jazz server is unreachable.
	 * @throws SAXException thrown if the response of the Jazz server is no valid XML.
	 * @throws ParserConfigurationException thrown if the parser is not properly configured.
	 * @throws EmailImporterException thrown if the work item wasn't created and the error code
	 * of the http response was unexpected.
	 */
	public void createWorkItem(String factoryUrl, String postData)
			throws TeamRepositoryException, IOException, SAXException, ParserConfigurationException,
			RequestException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Content-Type", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept", ContentType.OSLC_CHANGE_REQUEST_XML.getValue()); //$NON-NLS-1$

		IResponse response = fHttpAccess.performPost(factoryUrl, postData,
				ContentType.XML.getValue(), headers);
		// Creation succeeds only on 201 Created; a 200 reply is treated as a failure.
		if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
			throw new EmailImporterException.RequestException(NLS.bind(
					Messages.getString("OslcRtcEmailConnection.ERROR_CREATING_WORKITEM"), //$NON-NLS-1$
					response.getStatusCode(),
					fXmlParser.parseErrorMessage(response.getResponseStream())));
		}
	}

	/**
	 * This methods modifies an existing work item using OSLC.
	 * @param fetchedWorkItem is the modified work item, that has to be pushed to the repository.
	 * @throws XMLSerializeException if the work item cannot be serialized.
	 * @throws RequestException if the OSLC connection fails.
	 * @throws TeamRepositoryException thrown if the repository interface fails.
	 * @throws IOException thrown if the Jazz server is unreachable.
	 * @throws SAXException thrown if the response of the Jazz server is no valid XML.
	 * @throws ParserConfigurationException thrown if the parser is not properly configured.
	 * @throws WrongAttributeValueException is thrown if the value of an attribute fails.
	 */
	public void modifyWorkItem(final FetchedEMailWorkItem fetchedWorkItem)
			throws XMLHelper.XMLSerializeException,
			RequestException, TeamRepositoryException,
			IOException, SAXException, ParserConfigurationException,
			WrongAttributeValueException {

		HttpHeaders headers = new HttpHeaders();
		// The headers returned by fetchWorkItem, in practice the ETag, are sent back first so the
		// server can tell whether the work item changed since it was fetched. A work item not
		// obtained through fetchWorkItem has no such map, and the loop then fails on null.
		for (Map.Entry<String, String> header: fetchedWorkItem.fReturnHeaders.entrySet()) {
			headers.addHeader(header.getKey(), header.getValue());
		}
		headers.addHeader("Content-Type", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept", ContentType.OSLC_CHANGE_REQUEST_XML.getValue()); //$NON-NLS-1$

		// Only the attributes taken from the email are sent, selected by the
		// oslc_cm.properties query.
		String changedProperties = OSLC_CM_PROPERTIES_SELECTOR;
		EMail email = fetchedWorkItem.getEmail();
		Iterator<String> attributeMapIterator = email.fAttributes.keySet().iterator();
		// email.fAttributes must hold at least one entry; on an empty map next() throws
		// NoSuchElementException before any request is sent.
		String attributeName = attributeMapIterator.next();

		// Each selected property is written as prefix:localName, with the prefix taken as the
		// first value Namespaces returns for the attribute's namespace URI. An attribute name with
		// no entry in the attribute map makes get() return null and fails here.
		changedProperties += Namespaces.getNamespaces(
				fetchedWorkItem.getAttributeMap()
				.get(attributeName).fNameSpaceUri).values().iterator().next()
				+ OSLC_ELEMENT_CONNECTOR
				+ fetchedWorkItem.getAttributeMap()
				.get(attributeName).fLocalName;

		// Every further attribute is appended after a comma, so two attributes give a query
		// like "?oslc_cm.properties=a:x,b:y". Each name is appended once per key in the email's
		// attribute map.
		while (attributeMapIterator.hasNext()) {
			attributeName = attributeMapIterator.next();
			changedProperties += COMMA
					+ Namespaces.getNamespaces(
							fetchedWorkItem.getAttributeMap()
							.get(attributeName).fNameSpaceUri).values().iterator().next()
							+ OSLC_ELEMENT_CONNECTOR
							+ fetchedWorkItem.getAttributeMap()
							.get(attributeName).fLocalName;
		}

		// The selector is appended after the work item id, e.g.
		// ".../com.ibm.team.workitem.WorkItem/42?oslc_cm.properties=a:x".
		String url = fRepositoryUrl + WORKITEM_URL_PART + fetchedWorkItem.fWorkItemId
				+ changedProperties;

		IResponse response = fHttpAccess.performPut(url, fetchedWorkItem.toXml(),
				ContentType.XML.getValue(), headers);
		// A modification must return exactly 200; a 204 with no body would be reported as an
		// error.
		if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
			throw new EmailImporterException.RequestException(NLS.bind(
					Messages.getString("OslcRtcEmailConnection.ERROR_MODIFYING_WORKITEM"), //$NON-NLS-1$
					response.getStatusCode(),
					fXmlParser.parseErrorMessage(response.getResponseStream())));
		}
	}

	/**
	 * This method posts a comment to the Jazz server using the OSLC CM comment API.
	 * @param description of the comment.
	 * @param workItemId of the work item.
	 * @param creatorUuid of the creator of the comment.
	 * @throws TeamRepositoryException thrown if the repository connection fails.
	 * @throws RequestException thrown if the Jazz server returns a HTTP ERROR != 201.
	 * @throws IOException thrown if the Jazz server is unreachable.
	 * @throws SAXException thrown if the response is not a valid XML.
	 * @throws ParserConfigurationException thrown if the XML parsing did not work properly.
	 * @throws XMLSerializeException thrown if the comment cannot be serialized.
	 */
	public void postComment(String description, int workItemId, String creatorUuid)
			throws TeamRepositoryException, RequestException, IOException,
			SAXException, ParserConfigurationException, XMLSerializeException {
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Content-Type", ContentType.XML.getValue()); //$NON-NLS-1$
		headers.addHeader("Accept", ContentType.OSLC_CHANGE_REQUEST_XML.getValue()); //$NON-NLS-1$

		// The comment body is built as UTF-8 XML to match the declared Content-Type.
		XMLHelper xh = new XMLHelper(ContentType.XML, HttpUtil.CharsetEncoding.UTF8.toCharset());

		xh.startDocument();
		// The comment root is written in the RTC CM namespace under the local name "comments", and
		// the creator and description are written as Dublin Core elements inside it.
		xh.startElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", COMMENTS_LOCALNAME); //$NON-NLS-1$
		xh.startElement(DublinCoreIdentifiers.CREATOR);
		// The creator UUID is written as element text, not as a resource reference.
		xh.characters(creatorUuid);

		xh.endElement(DublinCoreIdentifiers.CREATOR);

		xh.startElement(DublinCoreIdentifiers.DESCRIPTION);
		xh.characters(description);
		xh.endElement(DublinCoreIdentifiers.DESCRIPTION);

		xh.endElement("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/", COMMENTS_LOCALNAME); //$NON-NLS-1$
		xh.endDocument();

		// Comments are posted to /oslc/workitems/<id>/rtc_cm:comments, for example
		// ".../oslc/workitems/42/rtc_cm:comments".
		IResponse response = fHttpAccess.performPost(fRepositoryUrl + OSLC_WORKITEM_URL_PART
				+ workItemId + RTC_CM_COMMENTS_URL_PART, xh.getString(), ContentType.XML.getValue(),
				headers);
		// As with creation, only 201 is treated as success.
		if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
			throw new EmailImporterException.RequestException(NLS.bind(
					Messages.getString("OslcRtcEmailConnection.ERROR_ADDING_COMMENT"), //$NON-NLS-1$
					response.getStatusCode(),
					fXmlParser.parseErrorMessage(response.getResponseStream())));
		}
	}
}
