package com.ibm.team.workitem.service.internal.oslc.mappings;

public interface IAttributeIdentifiers {
	// Generic identifiers for any structure
	String IDENTIFIER = "identifier"; //$NON-NLS-1$
	String ID = "id"; //$NON-NLS-1$
	String ITEM_ID = "itemId"; //$NON-NLS-1$
	String NAME = "title"; //$NON-NLS-1$
	String DESCRIPTION = "description"; //$NON-NLS-1$
	String MODIFIED = "modified"; //$NON-NLS-1$
	String MODIFIED_BY = "modifiedBy"; //$NON-NLS-1$
	String CREATED = "created"; //$NON-NLS-1$
	String CREATED_BY = "createdBy"; //$NON-NLS-1$
	String PROJECT_AREA = "projectArea";
	String TEAM_AREA = "teamArea";
	String ARCHIVED = "archived";
	
	String ICON_URL = "iconUrl"; //$NON-NLS-1$
	String DIMMED_ICON_URL = "dimmedIconUrl"; //$NON-NLS-1$
	
	// Work Item specific
	String ARTIFACT = "artifact"; //$NON-NLS-1$
	String ATTRIBUTES = "attributes"; //$NON-NLS-1$
	
	// Contributor specific
	String USER_ID = "userId"; //$NON-NLS-1$
	String EMAIL = "emailAddress";//$NON-NLS-1$
	String PHOTO = "photo";//$NON-NLS-1$
	
	// Content specific
	String CONTENT_TYPE = "contentType"; //$NON-NLS-1$
	String CONTENT_LENGTH = "contentLength"; //$NON-NLS-1$
	String CONTENT = "content"; //$NON-NLS-1$
	
	String CATEGORY = "category";//$NON-NLS-1$
	
	String ALIASES = "aliases";//$NON-NLS-1$
	
	// Attribute specific
	String CUSTOM_ATTRIBUTES = "customAttributes"; //$NON-NLS-1$
	
	// Team Area specific
	String FILTERED = "filtered";
	String HIERARCHICAL_NAME = "hierarchicalName";
	String DEFAULT_TEAM_AREA = "defaultTeamArea";
	String TEAM_AREAS = "teamAreas";
	String DEPTH = "depth";
	String START_DATE = "startDate";
	String END_DATE = "endDate";
	String PARENT = "parent";
	
	// Process Area specific
	String INITIALIZED = "initialized";
	String PROCESS_NAME = "processName";
	String PROCESS_SUMMARY = "processSummary";
	String MEMBERS = "members";
	String ADMINISTRATORS = "administrators";
	
	// Attribute descriptor identifiers
	String DETAILED_DESCRIPTION = "detailedDescription";
	String READ_ONLY = "readOnly";
	String TYPE = "type";
	String INTERNAL = "internal";
	String ENUMERATION = "enumeration";
	String VALUE_SET = "valueSet";
	String FULL_TEXT_TYPE = "fullTextType";
	String DEFAULT_VALUE = "defaultValue";
	String NULL_VALUE = "nullValue";
	String LOCAL_NAME = "localName";
	String QNAME = "qName";
	String NAMESPACE = "namespaceUri";
	String GROUP = "group";
	
	// Query Result specific
	String RESULT_STATE = "resultState";
	
	/**
	 * Groups of constants are shared across several resource kinds, so renaming a value changes
	 * every mapping that uses it.
	 */
	String AUTH_USER = "authenticatedUser";
	String RESULTS = "results";
}
