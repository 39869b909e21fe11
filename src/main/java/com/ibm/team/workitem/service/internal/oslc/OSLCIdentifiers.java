/*
 * Collects OSLC change-management string constants in one class: request parameter names and the
 * bare local names of properties and elements. No namespace URI is declared here, so a caller that
 * qualifies one of these names has to pair it with a namespace itself.
 */
package com.ibm.team.workitem.service.internal.oslc;

/**
 * OSLC-CM specific XML elements and attributes for a change request
 */
public class OSLCIdentifiers 
{
	/**
	 * These parameter values carry the dotted oslc_cm prefix inside the string itself, unlike the
	 * property names below, which are bare local names.
	 */
	public static final String PARAM_QUERY      = "oslc_cm.query"; //$NON-NLS-1$
	public static final String PARAM_PROPERTIES = "oslc_cm.properties"; //$NON-NLS-1$
	public static final String PARAM_PAGE_SIZE  = "oslc_cm.pageSize"; //$NON-NLS-1$

	/**
	 * The case of each value is kept exactly as written: Collection and ServiceDescriptor start
	 * with a capital letter, while most of the others are camelCase.
	 */
	public static final String COLLECTION_PROPERTY     = "Collection"; //$NON-NLS-1$
	/**
	 * These two values are the same strings as ATOMIdentifiers.REL_PREV and REL_NEXT, but they are
	 * kept as separate constants.
	 */
	public static final String PREVIOUS_PROPERTY       = "previous"; //$NON-NLS-1$
	public static final String NEXT_PROPERTY           = "next"; //$NON-NLS-1$
	public static final String LABEL                   = "label"; //$NON-NLS-1$
	public static final String COLLREF_PROPERTY        = "collref"; //$NON-NLS-1$
	public static final String TOTAL_COUNT             = "totalCount"; //$NON-NLS-1$
	public static final String RESULTS_PROPERTY        = "results"; //$NON-NLS-1$
	public static final String SCORE_PROPERTY          = "score"; //$NON-NLS-1$
	public static final String ERROR_PROPERTY          = "error"; //$NON-NLS-1$
	public static final String STATUS_PROPERTY         = "status"; //$NON-NLS-1$
	public static final String MESSAGE_PROPERTY        = "message"; //$NON-NLS-1$
	public static final String SERVICE_DESCRIPTOR      = "ServiceDescriptor";  //$NON-NLS-1$
	public static final String URL                     = "url"; //$NON-NLS-1$
	
	public static final String FACTORY                 = "factory";//$NON-NLS-1$
	public static final String SIMPLE_QUERY            = "simpleQuery";//$NON-NLS-1$
	public static final String SELECTION_DIALOG        = "selectionDialog"; //$NON-NLS-1$
	public static final String CREATION_DIALOG         = "creationDialog";//$NON-NLS-1$
	public static final String DEFAULT                 = "default";//$NON-NLS-1$
	public static final String CHANGE_REQUESTS         = "changeRequests";//$NON-NLS-1$
	public static final String VERSION                 = "version";//$NON-NLS-1$
	public static final String HINT_WIDTH              = "hintWidth";//$NON-NLS-1$
	public static final String HINT_HEIGHT             = "hintHeight";//$NON-NLS-1$
	public static final String HOME                    = "home"; //$NON-NLS-1$
	public static final String ICON                    = "icon"; //$NON-NLS-1$
	/**
	 * ServiceProviderCatalog and ServiceProvider are capitalized, while ENTRY has the same value
	 * as ATOMIdentifiers.ENTRY.
	 */
	public static final String SERVICE_PROVIDER_CATALOG  =	 "ServiceProviderCatalog"; //$NON-NLS-1$
	public static final String ENTRY = "entry"; //$NON-NLS-1$
	public static final String SERVICE_PROVIDER = "ServiceProvider"; //$NON-NLS-1$
	public static final String SERVICES = "services"; //$NON-NLS-1$
	public static final String DETAILS                   =	"details"; //$NON-NLS-1$
	public static final String CONSUMER_REGISTRY         =	"consumerRegistry"; //$NON-NLS-1$
}
