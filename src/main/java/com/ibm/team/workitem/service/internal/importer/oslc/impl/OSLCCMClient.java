/*
 * Talks to a work item server over HTTP using OSLC change-management XML. It reads the root
 * services document to find the service provider catalog, looks up a provider by name, fetches
 * that provider's services document and posts new work items to its default factory. Category,
 * attribute and user lookups send GET requests with an oslc_cm.query string built from a key/value
 * map, and each response is parsed into a DOM for Category, Attribute or Contributor. All calls
 * share one lazily built HttpClient, the cached catalog and a per-project-area category cache, and
 * every provider-based request goes through getCatalog first. A non-success status becomes a
 * RestClientException carrying the server's error message, and other failures are wrapped in the
 * same exception type.
 */
package com.ibm.team.workitem.service.internal.importer.oslc.impl;

import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.workitem.service.internal.importer.RestClientException;
import com.ibm.team.workitem.service.internal.importer.oslc.IAttribute;
import com.ibm.team.workitem.service.internal.importer.oslc.ICatalog;
import com.ibm.team.workitem.service.internal.importer.oslc.ICategory;
import com.ibm.team.workitem.service.internal.importer.oslc.IContributor;
import com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient;
import com.ibm.team.workitem.service.internal.importer.oslc.IServiceProvider;
import com.ibm.team.workitem.service.internal.importer.oslc.IServices;
import com.ibm.team.workitem.service.internal.importer.util.HttpClient;
import com.ibm.team.workitem.service.internal.importer.util.HttpConstants;
import com.ibm.team.workitem.service.internal.importer.util.HttpMethod;
import com.ibm.team.workitem.service.internal.importer.util.URLUtils;
import com.ibm.team.workitem.service.internal.importer.util.XMLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OSLCCMClient implements IOSLCCMClient {
	
	/**
	 * Adds a trailing slash when it is missing, so "server/ccm" becomes "server/ccm/". Relative
	 * names such as "rootservices" can then be appended directly.
	 */
	public OSLCCMClient(String repositoryURL, String userName, String password){
		if(!repositoryURL.endsWith("/")){
			this.fRepositoryURL = repositoryURL + "/"; //$NON-NLS-1$
		}else{
			this.fRepositoryURL = repositoryURL;
		}
		
		this.fUserName = userName;
		this.fPassword = password;
	}
	
	/**
	 * Retrieves the OSLC CM catalog.
	 * The catalog URL is read from the server's root services document at
	 * repositoryURL + "rootservices".
	 */
	public ICatalog getCatalog() throws RestClientException{
		try {
			// The catalog is fetched once per client and reused. A null result is not cached, so
			// the next call tries again.
			if(this.fCatalog == null){
				String rootServiceURL = fRepositoryURL + "rootservices"; //$NON-NLS-1$
				// The status of this first request is not checked, so an error page reaches the
				// XML parser and any failure is wrapped below.
				HttpURLConnection resp = getHttpClient().get(new URL(rootServiceURL)); // assuming no error
				Document doc = XMLHelper.createDocument(resp.getInputStream());
				NodeList cmSPRefs = doc.getElementsByTagNameNS("http://open-services.net/xmlns/cm/1.0/", "cmServiceProviders"); //$NON-NLS-1$ //$NON-NLS-2$
				// Returns null rather than throwing when the root services document has no
				// cmServiceProviders reference or has more than one.
				if(cmSPRefs == null || cmSPRefs.getLength() != 1){
					return null;
				}
				Element cmSPRef = (Element)cmSPRefs.item(0);
				// The catalog location is the rdf:resource attribute of the single
				// cmServiceProviders element.
				String catalogURL = cmSPRef.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());
				if(catalogURL == null){
					return null;
				}
				resp = getHttpClient().get(new URL(catalogURL));
				if(resp.getResponseCode() != HttpConstants.RESPONSE_OK){
					throw new RestClientException(getErrorMessage(resp));
				}
				doc = XMLHelper.createDocument(resp.getInputStream());
				this.fCatalog =  new Catalog(doc);
			}
		}catch(RestClientException rce){
			throw rce;
		}catch (Exception e) {
			throw new RestClientException(e.getMessage(), e);
		}
		return this.fCatalog;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#getServicesForServiceProvider(java.lang.String)
	 */
	public IServices getServicesForServiceProvider(String serviceProviderName) throws RestClientException{
		try {
			// If no provider has this name, the null provider causes a NullPointerException, which
			// the generic handler wraps as a RestClientException.
			IServiceProvider sp =getCatalog().getServiceProviderByName(serviceProviderName);
			HttpURLConnection resp = getHttpClient().get(new URL(sp.getServiceURL()));
			if(resp.getResponseCode() != HttpConstants.RESPONSE_OK){
				throw new RestClientException(getErrorMessage(resp));
			}
			Document doc = XMLHelper.createDocument(resp.getInputStream());
			// The services document is fetched again on every call, and it replaces whatever
			// fServices held before.
			this.fServices = new Services(doc);
		}catch(RestClientException rce){
			throw rce;
		}catch (Exception e) {
			throw new RestClientException(e.getMessage(), e);
		}
		return this.fServices;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#getFactoryForServiceProvider(java.lang.String)
	 */
	public Services.Factory getFactoryForServiceProvider(String serviceProviderName) throws RestClientException{
		IServices services = getServicesForServiceProvider(serviceProviderName);
		// Returns the first factory flagged as default, otherwise the last one, or null when the
		// provider lists no factory.
		return services.getDefaultFactory();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#createWorkItem(java.lang.String, java.util.Map)
	 */
	public void createWorkItem(String serviceProviderName, Map<String, List<String>> data) throws RestClientException{
		try {
			// Resolves the catalog, the provider and its services document first, which costs up
			// to three GETs before the POST.
			Services.Factory factory = getFactoryForServiceProvider(serviceProviderName);
			Map<String, String> reqHeaders = new HashMap<String, String>();
			reqHeaders.put("ContentType", "application/x-oslc-cm-change-request+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// Sends the configured user name in a custom header alongside the credentials held by
			// the HttpClient.
			reqHeaders.put("X-com-ibm-team-userid", this.fUserName); //$NON-NLS-1$
			
			String postData = buildPostString(data);
			
			HttpURLConnection resp = getHttpClient().connect(HttpMethod.POST, new URL(factory.getURL()), postData, reqHeaders);
			// Only 201 Created counts as success; any other status, including 200, is reported as
			// an error.
			if(resp.getResponseCode() != HttpConstants.RESPONSE_CREATED){
				throw new RestClientException(getErrorMessage(resp));
			}
		}catch(RestClientException rce){
			throw rce;
		}catch (Exception e) {
			throw new RestClientException(e.getMessage(), e);
		}
	}
	
	/**
	 * Parses the response's error stream and returns the text of the cm:message child of the first
	 * cm:error element. Any parse failure is raised as a RestClientException, which replaces the
	 * server message the caller was about to throw.
	 */
	private static String getErrorMessage(HttpURLConnection resp) throws RestClientException {
		try{
			Document doc = XMLHelper.createDocument(resp.getErrorStream());
			NodeList errorElements = doc.getElementsByTagNameNS("http://open-services.net/xmlns/cm/1.0/", "error"); //$NON-NLS-1$ //$NON-NLS-2$
			Element errorElement = (Element)errorElements.item(0);
			String errorMsg = XMLHelper.getTextContent(errorElement, "http://open-services.net/xmlns/cm/1.0/", "message"); //$NON-NLS-1$ //$NON-NLS-2$
			return errorMsg;
		}catch(Exception e){
			throw new RestClientException(e);
		}
	}
	
	private HttpClient getHttpClient(){
		// Built on first use and then shared by every request. Every request asks for text/xml
		// responses.
		if(fHttpClient == null){
			fHttpClient = new HttpClient(fRepositoryURL, "", fUserName, fPassword); //$NON-NLS-1$
			fHttpClient.setAccept("text/xml"); //$NON-NLS-1$
		}
		return fHttpClient;
	}
	
	/**
	 * Reads the stream line by line with the platform charset and appends "\n" after each line.
	 * Mixed line endings therefore come out as "\n", and even the last line gets a trailing
	 * newline.
	 */
	private static String getContents(InputStream is) throws IOException{
		
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String aLine = br.readLine();
		while(aLine != null){
			sb.append(aLine);
			sb.append("\n"); //$NON-NLS-1$
			aLine = br.readLine();
		}
		return sb.toString();
	}
	

	public ICategory getCategory(String projectAreaName, String categoryHierarchicalName) throws RestClientException {
		// The cache maps a project area name to every category fetched for it so far. Matching on
		// the full hierarchical name ignores case.
		List<ICategory> list = this.projectAreaCategories.get(projectAreaName);

		if (list != null) {
			for (ICategory aCategory : list) {
				if (aCategory.getHierarchicalName().equalsIgnoreCase(
						categoryHierarchicalName)) {
					return aCategory;
				}
			}
		}
		// not cached yet: query by the last path segment and cache the results
		int firstIndex = categoryHierarchicalName.lastIndexOf("/"); //$NON-NLS-1$
		// Only the last path segment is sent to the server: "Root/Sub/Leaf" queries "Leaf". A name
		// without "/" gives lastIndexOf -1 and is sent whole.
		String categoryName = categoryHierarchicalName.substring(firstIndex + 1);	
		List<ICategory> categories = findCategoriesByName(projectAreaName, categoryName);
		ICategory retValue =null;
		if(list == null){
			list = new ArrayList<ICategory>();
		}
		
		// Every result is added to the cache, not just the match, so sibling categories with the
		// same last segment can later be found without a request.
		for(ICategory aCategory : categories){
			list.add(aCategory);
			if (aCategory.getHierarchicalName().equalsIgnoreCase(
					categoryHierarchicalName)) {
				retValue = aCategory;
			}
			this.projectAreaCategories.put(projectAreaName, list);
		}
		
		// Null when no returned category has the exact hierarchical name. When the query returns
		// nothing, nothing is cached for the project area.
		return retValue;

	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#getAllCategories(java.lang.String)
	 */
	public List<ICategory> getAllCategories(String projectAreaName) throws RestClientException{
		try {
			IServiceProvider sp = getCatalog().getServiceProviderByName(projectAreaName);
			String projectAreaId = sp.getId();
			Map<String, String> queryMap = new HashMap<String, String>();
			// The provider's id identifies the project area in the query. Only this single
			// condition is sent, so every category of the area is returned.
			queryMap.put("rtc_cm:projectArea", projectAreaId); //$NON-NLS-1$
			String queryStr = buildQueryString(queryMap);
			HttpURLConnection resp = getHttpClient().connect(HttpMethod.GET, "oslc/categories.xml", queryStr, null); //$NON-NLS-1$
			if(resp.getResponseCode() != HttpConstants.RESPONSE_OK){
				throw new RestClientException(getErrorMessage(resp));
			}
			Document doc = XMLHelper.createDocument(resp.getInputStream());
			return Category.createCategories(doc);
		}catch(RestClientException rerce){
			throw rerce;
		}catch(Exception e){
			throw new RestClientException(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#findCategoriesByName(java.lang.String, java.lang.String)
	 */
	public List<ICategory> findCategoriesByName(String projectAreaName, String categoryName) throws RestClientException{
		try {
			IServiceProvider sp = getCatalog().getServiceProviderByName(projectAreaName);
			String projectAreaId = sp.getId();
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put("rtc_cm:projectArea", projectAreaId); //$NON-NLS-1$
			// Adds a title condition, and buildQueryString joins it to the project area condition
			// with " and ".
			queryMap.put("dc:title", categoryName); //$NON-NLS-1$
			String queryStr = buildQueryString(queryMap);
			HttpURLConnection resp = getHttpClient().connect(HttpMethod.GET, "oslc/categories.xml", queryStr, null); //$NON-NLS-1$
			int responseCode = resp.getResponseCode();
			if(responseCode != HttpConstants.RESPONSE_OK){
				throw new RestClientException(getErrorMessage(resp));
			}
			Document doc = XMLHelper.createDocument(resp.getInputStream());
			return Category.createCategories(doc);
		}catch(RestClientException rerce){
			throw rerce;
		}catch(Exception e){
			throw new RestClientException(e);
		}
	}
	
	public List<IAttribute> getAttributes(String projectAreaName) throws RestClientException{
		try {
			IServiceProvider sp = getCatalog().getServiceProviderByName(projectAreaName);
			String projectAreaId = sp.getId();
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put("rtc_cm:projectArea", projectAreaId); //$NON-NLS-1$
			String queryStr = buildQueryString(queryMap);
			// Asks the server to return only the title, type and qualified name of each attribute.
			// This parameter is appended after the encoded query.
			String selectiveProperties = "&oslc_cm.properties=dc:title,rtc_cm:type,rtc_cm:qName"; //$NON-NLS-1$
			queryStr = queryStr + selectiveProperties;
			HttpURLConnection resp = getHttpClient().connect(HttpMethod.GET, "oslc/attributes/workitem.xml", queryStr, null); //$NON-NLS-1$
			if(resp.getResponseCode() != HttpConstants.RESPONSE_OK){
				throw new RestClientException(getErrorMessage(resp));
			}
			Document doc = XMLHelper.createDocument(resp.getInputStream());
			return Attribute.createAttributes(doc);
		}catch(Exception e){
			throw new RestClientException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.importer.oslc.IOSLCCMClient#findContributorByEmailAddress(java.lang.String)
	 */
	public IContributor findContributorByEmailAddress(String emailAddress) throws RestClientException{
		return findContributorByAttribute("rtc_cm:emailAddress", emailAddress); //$NON-NLS-1$
	}
	
	private IContributor findContributorByAttribute(String attribute, String value) throws RestClientException{
		try {
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put(attribute, value);
			
			String queryStr = buildQueryString(queryMap);
			HttpURLConnection resp = getHttpClient().connect(HttpMethod.GET, "oslc/users.xml", queryStr, null); //$NON-NLS-1$
			int responseCode = resp.getResponseCode();
			if(responseCode != HttpConstants.RESPONSE_OK){
				throw new RestClientException(getErrorMessage(resp));
			}
			Document doc = XMLHelper.createDocument(resp.getInputStream());
			int totalCount = getTotalCount(doc);
			// A result count of zero yields null instead of an empty Contributor. getTotalCount
			// also reports zero when the response has no single Collection element.
			if(totalCount == 0){
				return null;
			}
			return new Contributor(doc);
		}catch(RestClientException rce){
			throw rce;
		}catch(Exception e){
			throw new RestClientException(e);
		}
	}
	
	/**
	 * Builds form-style data in which each value of a multi-valued key becomes its own pair. For
	 * example, {"a": ["x", "y"]} gives "&a=x&a=y", and substring(1) drops the leading "&". Only
	 * values are URL-encoded, keys are sent as given, and at least one value overall is needed for
	 * substring(1) to succeed.
	 */
	private static String buildPostString(Map<String, List<String>> data) {
		StringBuilder sb = new StringBuilder();
		Set<String> keys = data.keySet();
		for (String aKey : keys) {
			List<String> values = data.get(aKey);
			for (String aValue : values) {
				sb.append("&"); //$NON-NLS-1$
				sb.append(aKey);
				sb.append("="); //$NON-NLS-1$
				sb.append(URLUtils.urlEncode(aValue));
			}
		}
		return sb.toString().substring(1);
	}

	/**
	 * Builds one oslc_cm.query parameter in which keys, quoted values and the " and " separators
	 * are all URL-encoded. For example, {"dc:title": "Web"} becomes oslc_cm.query= +
	 * encode("dc:title") + "=" + encode("\"Web\""). HashMap iteration sets the order of the
	 * conditions.
	 */
	private static String buildQueryString(Map<String, String> data) {
		StringBuilder sb = new StringBuilder();
		sb.append("oslc_cm.query="); //$NON-NLS-1$
		Set<String> keys = data.keySet();
		boolean first = true;
		for (String aKey : keys) {
			String value = data.get(aKey);
			if (!first) {
				sb.append(URLUtils.urlEncode(" and ")); //$NON-NLS-1$
			} else {
				first = false;
			}
			sb.append(URLUtils.urlEncode(aKey));
			sb.append("="); //$NON-NLS-1$
			// A null value leaves "key=" with nothing after it.
			if(value != null){
				sb.append(URLUtils.urlEncode(QUOTE + value + QUOTE));
			}
		}
		return sb.toString();
	}
	
	private static int getTotalCount(Document doc){
		NodeList collections = doc.getElementsByTagNameNS("http://open-services.net/xmlns/cm/1.0/", "Collection"); //$NON-NLS-1$ //$NON-NLS-2$
		if(collections != null && collections.getLength() == 1){
			Element collection = (Element)collections.item(0);
			String countStr = collection.getAttributeNS("http://open-services.net/xmlns/cm/1.0/", "totalCount"); //$NON-NLS-1$ //$NON-NLS-2$
			// A Collection without totalCount yields an empty string, which makes parseInt throw a
			// NumberFormatException.
			return Integer.parseInt(countStr);
		}
		return 0;
	}
	
	private HttpClient fHttpClient = null;
	private ICatalog fCatalog;
	/**
	 * Holds the services document most recently fetched by getServicesForServiceProvider, whatever
	 * the provider.
	 */
	private IServices fServices;
	/**
	 * Always ends with "/" after construction.
	 */
	private String fRepositoryURL;
	private final String fUserName;
	private final String fPassword;
	/**
	 * Category cache used only by getCategory, keyed by project area name.
	 */
	private final Map<String, List<ICategory>> projectAreaCategories = new HashMap<String, List<ICategory>>();
	/**
	 * Wraps query values in double quotes before they are encoded.
	 */
	private static final String QUOTE = "\""; //$NON-NLS-1$
}
