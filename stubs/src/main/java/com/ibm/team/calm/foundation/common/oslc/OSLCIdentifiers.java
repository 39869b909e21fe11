// Stand-in for the host platform's OSLCIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class OSLCIdentifiers {
	private static final String NS = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	public static final Property FACTORY = new Property(NS, "factory"); //$NON-NLS-1$
	public static final Property SIMPLE_QUERY = new Property(NS, "simpleQuery"); //$NON-NLS-1$
	public static final Property SELECTION_DIALOG = new Property(NS, "selectionDialog"); //$NON-NLS-1$
	public static final Property CREATION_DIALOG = new Property(NS, "creationDialog"); //$NON-NLS-1$
	public static final Property DEFAULT = new Property(NS, "default"); //$NON-NLS-1$
	public static final Property HINT_WIDTH = new Property(NS, "hintWidth"); //$NON-NLS-1$
	public static final Property HINT_HEIGHT = new Property(NS, "hintHeight"); //$NON-NLS-1$
	public static final Property HOME = new Property(NS, "home"); //$NON-NLS-1$
	public static final Property SERVICES = new Property(NS, "services"); //$NON-NLS-1$
	public static final Property DETAILS = new Property(NS, "details"); //$NON-NLS-1$
	public static final Property URL = new Property(NS, "url"); //$NON-NLS-1$
	public static final Property ENTRY = new Property(NS, "entry"); //$NON-NLS-1$
	public static final Property SERVICE_PROVIDER = new Property(NS, "ServiceProvider"); //$NON-NLS-1$
	public static final Property COLLECTION_PROPERTY = new Property(NS, "Collection"); //$NON-NLS-1$
	public static final Property TOTAL_COUNT = new Property(NS, "totalCount"); //$NON-NLS-1$

	public static final Property PARAM_PROPERTIES = new Property("oslc_cm.properties"); //$NON-NLS-1$
	public static final Property LABEL = new Property(NS, "label"); //$NON-NLS-1$
	public static final Property COLLREF_PROPERTY = new Property(NS, "collref"); //$NON-NLS-1$
	public static final Property SCORE_PROPERTY = new Property(NS, "score"); //$NON-NLS-1$
	public static final Property PARAM_QUERY = new Property("oslc_cm.query"); //$NON-NLS-1$
	public static final Property PARAM_PAGE_SIZE = new Property("oslc_cm.pageSize"); //$NON-NLS-1$
	public static final Property CONSUMER_REGISTRY = new Property(NS, "consumerRegistry"); //$NON-NLS-1$
	public static final Property ERROR_PROPERTY = new Property(NS, "error"); //$NON-NLS-1$
	public static final Property STATUS_PROPERTY = new Property(NS, "status"); //$NON-NLS-1$
	public static final Property MESSAGE_PROPERTY = new Property(NS, "message"); //$NON-NLS-1$
	public static final Property RESULTS_PROPERTY = new Property(NS, "results"); //$NON-NLS-1$
	public static final Property NEXT_PROPERTY = new Property(NS, "next"); //$NON-NLS-1$
	public static final Property PREVIOUS_PROPERTY = new Property(NS, "previous"); //$NON-NLS-1$
	public static final Property ICON = new Property(NS, "icon"); //$NON-NLS-1$
	public static final Property VERSION = new Property(NS, "version"); //$NON-NLS-1$
	public static final Property SERVICE_DESCRIPTOR = new Property(NS, "ServiceDescriptor"); //$NON-NLS-1$
	public static final Property SERVICE_PROVIDER_CATALOG = new Property(NS, "ServiceProviderCatalog"); //$NON-NLS-1$
	public static final Property SEARCH_TERMS = new Property(NS, "searchTerms"); //$NON-NLS-1$
	public static final Property GLOBAL_CONFIGURATION_AWARE = new Property("http://galbenia.net/ns/config#", "globalConfigurationAware"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Property SUPPORT_CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER = new Property("http://galbenia.net/ns/ui#", "supportContributionsToLinkIndexProvider"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Property SUPPORT_LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER = new Property("http://galbenia.net/ns/ui#", "supportLinkDiscoveryViaLinkIndexProvider"); //$NON-NLS-1$ //$NON-NLS-2$
}
