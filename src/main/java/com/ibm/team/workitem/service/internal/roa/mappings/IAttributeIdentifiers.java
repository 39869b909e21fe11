/*
 * Shared string keys, all camelCase, naming attribute values exchanged by this service. Blank
 * lines split them into groups. Interface fields are implicitly public, static and final, so
 * classes use them by name or by implementing the interface. Several values match text used
 * elsewhere in this package, noted below, so a search by value can turn up unrelated uses.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

public interface IAttributeIdentifiers {

	/**
	 * Same text as the element AttributeRegistry reads for an attribute's identifier. NAME below
	 * likewise matches its display-name element.
	 */
	public static final String IDENTIFIER = "identifier"; //$NON-NLS-1$
	/**
	 * A different key from IDENTIFIER. The text id is also the XML attribute AttributeRegistry
	 * reads from each type element.
	 */
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String ITEM_ID = "itemId"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String MODIFIED = "modified"; //$NON-NLS-1$
	public static final String MODIFIED_BY = "modifiedBy"; //$NON-NLS-1$
	public static final String CREATED = "created"; //$NON-NLS-1$
	public static final String CREATED_BY = "createdBy"; //$NON-NLS-1$
	public static final String PROJECT_AREA = "projectArea"; //$NON-NLS-1$
	public static final String TEAM_AREA = "teamArea"; //$NON-NLS-1$
	public static final String ARCHIVED = "archived"; //$NON-NLS-1$
	public static final String ICON_URL = "iconUrl"; //$NON-NLS-1$
	public static final String DIMMED_ICON_URL = "dimmedIconUrl"; //$NON-NLS-1$
	public static final String LINKS = "links"; //$NON-NLS-1$
	public static final String ARTIFACT = "artifact"; //$NON-NLS-1$
	public static final String ATTRIBUTES = "attributes"; //$NON-NLS-1$

	
	public static final String USER_ID = "userId"; //$NON-NLS-1$
	/**
	 * The key is emailAddress, not email, so look it up through this constant.
	 */
	public static final String EMAIL = "emailAddress"; //$NON-NLS-1$
	public static final String PHOTO = "photo"; //$NON-NLS-1$
	
	
	public static final String ATTACHMENTS = "attachments"; //$NON-NLS-1$
	public static final String CONTENT_TYPE = "contentType"; //$NON-NLS-1$
	public static final String CONTENT_LENGTH = "contentLength"; //$NON-NLS-1$
	public static final String CONTENT = "content"; //$NON-NLS-1$
	
	
	public static final String CATEGORY = "category"; //$NON-NLS-1$
	public static final String ALIASES = "aliases"; //$NON-NLS-1$
	public static final String CUSTOM_ATTRIBUTES = "customAttributes"; //$NON-NLS-1$
	public static final String TEXT = "text"; //$NON-NLS-1$
	public static final String FILTERED = "filtered"; //$NON-NLS-1$
	
	public static final String HIERARCHICAL_NAME = "hierarchicalName"; //$NON-NLS-1$
	public static final String DEFAULT_TEAM_AREA = "defaultTeamArea"; //$NON-NLS-1$
	public static final String TEAM_AREAS = "teamAreas"; //$NON-NLS-1$
	public static final String DEPTH = "depth"; //$NON-NLS-1$
	public static final String START_DATE = "startDate"; //$NON-NLS-1$
	public static final String END_DATE = "endDate"; //$NON-NLS-1$
	public static final String PARENT = "parent"; //$NON-NLS-1$
	public static final String INITIALIZED = "initialized"; //$NON-NLS-1$
	public static final String PROCESS_NAME = "processName"; //$NON-NLS-1$
	public static final String PROCESS_SUMMARY = "processSummary"; //$NON-NLS-1$
	public static final String MEMBERS = "members"; //$NON-NLS-1$
	public static final String ADMINISTRATORS = "administrators"; //$NON-NLS-1$
	
	public static final String DETAILED_DESCRIPTION = "detailedDescription"; //$NON-NLS-1$
	/**
	 * The key readOnly differs from the isReadOnly element AttributeRegistry reads from its
	 * definitions, so the two cannot stand in for each other.
	 */
	public static final String READ_ONLY = "readOnly"; //$NON-NLS-1$
	/**
	 * Same text as the XML element AttributeRegistry uses both for an attribute's value type and
	 * for a type definition.
	 */
	public static final String TYPE = "type"; //$NON-NLS-1$
	public static final String INTERNAL = "internal"; //$NON-NLS-1$
	public static final String ENUMERATION = "enumeration"; //$NON-NLS-1$
	public static final String VALUE_SET = "valueSet"; //$NON-NLS-1$
	public static final String FULL_TEXT_TYPE = "fullTextType"; //$NON-NLS-1$
	public static final String DEFAULT_VALUE = "defaultValue"; //$NON-NLS-1$
	public static final String NULL_VALUE = "nullValue"; //$NON-NLS-1$
	/**
	 * Equal to IAttributeTypeIdentifiers.COMMENT. One is used as an attribute key, the other as an
	 * attribute type id, so keep them apart when tracing uses.
	 */
	public static final String COMMENT = "comment"; //$NON-NLS-1$
	
	
	public static final String EXTRAINFO = "extraInfo"; //$NON-NLS-1$
	
	/**
	 * Equal to IAttributeTypeIdentifiers.LINK_TYPE as well.
	 */
	public static final String LINK_TYPE = "linkType"; //$NON-NLS-1$
	public static final String URI = "uri"; //$NON-NLS-1$
	public static final String SOURCE = "source"; //$NON-NLS-1$
	public static final String SOURCE_END_POINT = "sourceEndPoint"; //$NON-NLS-1$
	public static final String TARGET_END_POINT = "targetEndPoint"; //$NON-NLS-1$
	public static final String USER_WRITEABLE = "userWriteable"; //$NON-NLS-1$
	
	public static final String SYMMETRIC = "symmetric"; //$NON-NLS-1$
	public static final String GROUP = "group"; //$NON-NLS-1$
	
	public static final String RESULT_STATE = "resultState"; //$NON-NLS-1$
	
	/**
	 * The key authenticatedUser is longer than the constant's name, so search by constant rather
	 * than by text.
	 */
	public static final String AUTH_USER = "authenticatedUser"; //$NON-NLS-1$
	
	

}
