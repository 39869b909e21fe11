// Stand-in for the host platform's OSLC core vocabulary: the OSLC core versions, properties, resource types and query parameters.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class OSLCCoreIdentifiers {

	public static final String NAMESPACE_URI = "http://open-services.net/ns/core#"; //$NON-NLS-1$

	public static final Version VERSION_OSLC_CORE_20 = new Version("2.0"); //$NON-NLS-1$

	public static final Version VERSION_DEFAULT = new Version("1.0"); //$NON-NLS-1$

	public static final Version ANY_VERSION = new Version("*"); //$NON-NLS-1$

	public static final Property CREATION = new Property(NAMESPACE_URI, "creation"); //$NON-NLS-1$

	public static final Property CREATION_DIALOG = new Property(NAMESPACE_URI, "creationDialog"); //$NON-NLS-1$

	public static final Property CREATION_FACTORY = new Property(NAMESPACE_URI, "creationFactory"); //$NON-NLS-1$

	public static final Property CREATION_FACTORY_RESOURCE = new Property(NAMESPACE_URI, "CreationFactory"); //$NON-NLS-1$

	public static final Property DETAILS = new Property(NAMESPACE_URI, "details"); //$NON-NLS-1$

	public static final Property DIALOG = new Property(NAMESPACE_URI, "dialog"); //$NON-NLS-1$

	public static final Property DIALOG_RESOURCE = new Property(NAMESPACE_URI, "Dialog"); //$NON-NLS-1$

	public static final Property DOMAIN = new Property(NAMESPACE_URI, "domain"); //$NON-NLS-1$

	public static final Property ERROR_RESOURCE = new Property(NAMESPACE_URI, "Error"); //$NON-NLS-1$

	public static final Property HINT_HEIGHT = new Property(NAMESPACE_URI, "hintHeight"); //$NON-NLS-1$

	public static final Property HINT_WIDTH = new Property(NAMESPACE_URI, "hintWidth"); //$NON-NLS-1$

	public static final Property ICON = new Property(NAMESPACE_URI, "icon"); //$NON-NLS-1$

	public static final Property LABEL = new Property(NAMESPACE_URI, "label"); //$NON-NLS-1$

	public static final Property MESSAGE = new Property(NAMESPACE_URI, "message"); //$NON-NLS-1$

	public static final Property NEXT_PAGE = new Property(NAMESPACE_URI, "nextPage"); //$NON-NLS-1$

	public static final Property PARAM_ORDER_BY = new Property("oslc.orderBy"); //$NON-NLS-1$

	public static final Property PARAM_PAGE_SIZE = new Property("oslc.pageSize"); //$NON-NLS-1$

	public static final Property PARAM_PAGING = new Property("oslc.paging"); //$NON-NLS-1$

	public static final Property PARAM_PREFIX = new Property("oslc.prefix"); //$NON-NLS-1$

	public static final Property PARAM_PROPERTIES = new Property("oslc.properties"); //$NON-NLS-1$

	public static final Property PARAM_SEARCH_TERMS = new Property("oslc.searchTerms"); //$NON-NLS-1$

	public static final Property PARAM_SELECT = new Property("oslc.select"); //$NON-NLS-1$

	public static final Property PARAM_WHERE = new Property("oslc.where"); //$NON-NLS-1$

	public static final Property PREFIXES = new Property(NAMESPACE_URI, "prefixes"); //$NON-NLS-1$

	public static final Property PROPERTY_ACCESS_CONTEXT = new Property(NAMESPACE_URI, "accessContext"); //$NON-NLS-1$

	public static final Property PROPERTY_ACCESS_CONTROL = new Property(NAMESPACE_URI, "accessControl"); //$NON-NLS-1$

	public static final Property PROPERTY_DESCRIBES = new Property(NAMESPACE_URI, "describes"); //$NON-NLS-1$

	public static final Property PROPERTY_DISCUSSED_BY = new Property(NAMESPACE_URI, "discussedBy"); //$NON-NLS-1$

	public static final Property PROPERTY_SCHEDULE = new Property(NAMESPACE_URI, "schedule"); //$NON-NLS-1$

	public static final Property PROPERTY_SHAPE = new Property(NAMESPACE_URI, "property"); //$NON-NLS-1$

	public static final Property PROPERTY_SHORT_ID = new Property(NAMESPACE_URI, "shortId"); //$NON-NLS-1$

	public static final Property PUBLISHER_RESOURCE = new Property(NAMESPACE_URI, "Publisher"); //$NON-NLS-1$

	public static final Property QUERY_BASE = new Property(NAMESPACE_URI, "queryBase"); //$NON-NLS-1$

	public static final Property QUERY_CAPABILITY = new Property(NAMESPACE_URI, "queryCapability"); //$NON-NLS-1$

	public static final Property QUERY_CAPABILITY_RESOURCE = new Property(NAMESPACE_URI, "QueryCapability"); //$NON-NLS-1$

	public static final Property RESOURCE_SHAPE = new Property(NAMESPACE_URI, "resourceShape"); //$NON-NLS-1$

	public static final Property RESOURCE_TYPE = new Property(NAMESPACE_URI, "resourceType"); //$NON-NLS-1$

	public static final Property RESPONSE_INFO = new Property(NAMESPACE_URI, "responseInfo"); //$NON-NLS-1$

	public static final Property RESPONSE_INFO_RESOURCE = new Property(NAMESPACE_URI, "ResponseInfo"); //$NON-NLS-1$

	public static final Property RESULTS = new Property(NAMESPACE_URI, "results"); //$NON-NLS-1$

	public static final Property SELECTION_DIALOG = new Property(NAMESPACE_URI, "selectionDialog"); //$NON-NLS-1$

	public static final Property SERVICE = new Property(NAMESPACE_URI, "service"); //$NON-NLS-1$

	public static final Property SERVICE_PROVIDER = new Property(NAMESPACE_URI, "serviceProvider"); //$NON-NLS-1$

	public static final Property SERVICE_PROVIDER_CATALOG_RESOURCE = new Property(NAMESPACE_URI, "ServiceProviderCatalog"); //$NON-NLS-1$

	public static final Property SERVICE_PROVIDER_RESOURCE = new Property(NAMESPACE_URI, "ServiceProvider"); //$NON-NLS-1$

	public static final Property SERVICE_RESOURCE = new Property(NAMESPACE_URI, "Service"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_ALLOWED_VALUE = new Property(NAMESPACE_URI, "allowedValue"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_ALLOWED_VALUES = new Property(NAMESPACE_URI, "allowedValues"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_DEFAULT_VALUE = new Property(NAMESPACE_URI, "defaultValue"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_DEFINITION = new Property(NAMESPACE_URI, "propertyDefinition"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_HIDDEN = new Property(NAMESPACE_URI, "hidden"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_INSTANCE_SHAPE = new Property(NAMESPACE_URI, "instanceShape"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_IS_MEMBER = new Property(NAMESPACE_URI, "isMemberProperty"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_MAX_SIZE = new Property(NAMESPACE_URI, "maxSize"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_NAME = new Property(NAMESPACE_URI, "name"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_OCCURS = new Property(NAMESPACE_URI, "occurs"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_RANGE = new Property(NAMESPACE_URI, "range"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_READ_ONLY = new Property(NAMESPACE_URI, "readOnly"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_REPRESENTATION = new Property(NAMESPACE_URI, "representation"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_VALUE_SHAPE = new Property(NAMESPACE_URI, "valueShape"); //$NON-NLS-1$

	public static final Property SHAPE_PROPERTY_VALUE_TYPE = new Property(NAMESPACE_URI, "valueType"); //$NON-NLS-1$

	public static final Property SHORT_TITLE = new Property(NAMESPACE_URI, "shortTitle"); //$NON-NLS-1$

	public static final Property STATUS_CODE = new Property(NAMESPACE_URI, "statusCode"); //$NON-NLS-1$

	public static final Property TOTAL_COUNT = new Property(NAMESPACE_URI, "totalCount"); //$NON-NLS-1$

	public static final Property USAGE = new Property(NAMESPACE_URI, "usage"); //$NON-NLS-1$
}
