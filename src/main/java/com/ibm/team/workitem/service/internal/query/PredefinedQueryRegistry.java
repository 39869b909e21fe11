package com.ibm.team.workitem.service.internal.query;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingConfigurationElement;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.SerializationException;
import com.ibm.team.workitem.common.internal.expression.AbstractSerializationContext;
import com.ibm.team.workitem.common.internal.expression.ConfigurationElementWrapper;
import com.ibm.team.workitem.common.internal.expression.IPersistableElement;
import com.ibm.team.workitem.common.internal.expression.ProcessConfigurationElementWrapper;
import com.ibm.team.workitem.common.internal.expression.XMLExpressionSerializer;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A registry for named query descriptors. 
 */
public class PredefinedQueryRegistry {
	//	Our extension point attribute names.
	private static final String
		NAME_ATTRIBUTE = "name", //$NON-NLS-1$
		TAGS_ATTRIBUTE = "tags", //$NON-NLS-1$
		DESCRIPTION_ATTRIBUTE = "description", //$NON-NLS-1$
		TYPE_ATTRIBUTE = "type",  //$NON-NLS-1$
		ID_ATTRIBUTE = "id" //$NON-NLS-1$
				;
	

    private static final String EXTENSION_POINT_PLUGIN_ID="com.ibm.team.workitem.service";
    private static final String PREDEFINED_QUERY_EXTENSION_POINT_ID = EXTENSION_POINT_PLUGIN_ID + ".predefinedQuery"; //$NON-NLS-1$

    private static final String QUERIES_CONFIGURATION_DATA_POINT = "com.ibm.team.workitem.configuration.queries"; //$NON-NLS-1$
	
    private static class SerializationContext extends AbstractSerializationContext {
		private String fQueryTypeIdentifier;

		public SerializationContext(String queryTypeIdentifier) {
			fQueryTypeIdentifier= queryTypeIdentifier;
		}

		protected String getQueryType() {
			return fQueryTypeIdentifier;
		}

		public Object getOrigin() {
			return null;
		}
    	
    }

    /**
     * Synchronize the named queries in the project area with whatever is loaded
     * from the registry. This is a convenience wrapper around synchronizeQueries2()
     * that determines whether or not the project area has been initialized before
     * proceeding.
     * <p>
     * <strong>Note:</strong> This method is synchronized to prevent concurrent 
     * modification of named queries owned by the project area.
     * </p>
     * <p>
     * <strong>Note:</strong> This method assumes that the calling context has appropriate access
     * rights to fetch the current state of the given project area.
     * </p>
     * 
     * @param auditableServer			Auditable that can be used to create and update query descriptors.
     * @param projectAreaHandle			Project area for which queries should be synchronized.
     * @param monitor					Monitor to show progress.
     * @throws TeamRepositoryException	Thrown if an error occurs while synchronizing queries.
     */
    public static synchronized void synchronizeQueries(IAuditableServer auditableServer, IProjectAreaHandle projectAreaHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		IProjectArea projectArea = null;
		try {
			// The full profile is fetched so isInitialized() can be read; an uninitialized or
			// missing project area is skipped silently rather than raising an error.
			projectArea = (IProjectArea) auditableServer.resolveAuditable(projectAreaHandle, ItemProfile.createFullProfile(projectAreaHandle.getItemType()), monitor);
			if (!projectArea.isInitialized())
				return;
		} catch(ItemNotFoundException e) {
			return;
		}
		synchronizeQueries2(auditableServer, projectAreaHandle, monitor);
    }
 
    /**
     * Synchronize the queries that are already present in the given project area with whatever is
     * loaded from the registry. There are three possible outcomes when comparing the state of the
     * queries in the project area with the named queries loaded from the registry.
     * 1) The two agree. Nothing is done.
     * 2) The registry contains a query that is not present in the project area. The query is added.
     * If an existing query has the same identifier, however, that query is simply updated to use 
     * the new name and query expression.
     * 3) The project area contains a query not in the registry. The query is updated if an extension
     * exists matching its identifier.
     * 
     * <p>
     * <strong>Note:</strong> This method assumes that the calling context has appropriate access
     * rights to fetch the current state of the given project area.
     * </p>
     * <p>
     * <strong>Note:</strong> This method further assumes that the caller has already obtained the 
     * appropriate locks to prevent concurrent modification of the set of named queries associated
     * with the project area.
     * </p>
     * 
     * @param auditableServer			Server providing query descriptor CRUD services.
     * @param projectArea				Project area in which to synchronize queries.
     * @param monitor					Monitor to show progress.
     * @throws TeamRepositoryException	Thrown if an error occurs while synchronizing queries.
     */
    public static void synchronizeQueries2(IAuditableServer auditableServer, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		//	Collect the a set of query descriptors representing registered queries.
		List<IQueryDescriptor> definedQueries = findDefinedQueries(auditableServer, projectArea, monitor);
		List<IQueryDescriptor> existingQueries = findExistingQueries(auditableServer, projectArea, monitor);
		
		//	Create a couple of lookup tables for the incoming query descriptors.
		Map<String, IQueryDescriptor> definedQueryNames = createNameMap(definedQueries); 
		// Only non-empty ids are indexed, so queries without an id are matched by name alone.
		Map<String, IQueryDescriptor> definedQueryIdentifiers = createIdentifierMap(definedQueries); 
		
		//	Create comparable tables for the query descriptors already in the project.
		Map<String, IQueryDescriptor> existingQueryNames = createNameMap(existingQueries);
		Map<String, IQueryDescriptor> existingQueryIdentifiers = createIdentifierMap(existingQueries);
    	
		//	Look for any query descriptors that need to be created in the processs.
		for(IQueryDescriptor queryDescriptor : definedQueries) {
			// Neither a query with the defined name or identifier was found. Create a new query with this information.
			if (!existingQueryNames.containsKey(queryDescriptor.getName()) && !existingQueryIdentifiers.containsKey(queryDescriptor.getId()))
				create(auditableServer, queryDescriptor, monitor);
		}
    	
		//	Look for query descriptors in the project that need to be updated.
		for(IQueryDescriptor queryDescriptor : existingQueries) {
			// Identifier matches win over name matches, so a renamed contribution with a stable id
			// updates the existing query instead of being paired by its old name.
			if (definedQueryIdentifiers.containsKey(queryDescriptor.getId()))
				//	Update the query matching *this* identifier
				update(auditableServer, queryDescriptor, definedQueryIdentifiers.get(queryDescriptor.getId()), monitor);
			else if (definedQueryNames.containsKey(queryDescriptor.getName()))
				//	Update the query matching *this* name
				update(auditableServer, queryDescriptor, definedQueryNames.get(queryDescriptor.getName()), monitor);
		}
    }

	/**
	 * Find the defined queries contributed via the process configuration data point or
	 * extensions.
	 * 
	 * @param auditableCommon			Auditable to assist in resolving references.
	 * @param projectArea				Project area in which queries will be found.
	 * @param monitor					Monitor to show progress.
	 * @return							List of query descriptors for the contributed queries.
	 * @throws TeamRepositoryException	If an error occurs while finding queries.
	 */
	private static List<IQueryDescriptor> findDefinedQueries(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		ArrayList<IQueryDescriptor> queries= new ArrayList<IQueryDescriptor>();
    	
		IAuditableCommonProcess process= auditableCommon.getProcess(projectArea, monitor);
		IProcessConfigurationData processConfiguration= process.findProcessConfiguration(QUERIES_CONFIGURATION_DATA_POINT, monitor);
		if (processConfiguration != null)
			createProcessContributions(queries, processConfiguration.getElements(), projectArea, auditableCommon);
		// Process configuration contributions are added before extension point ones; with
		// duplicate names or ids, the later entry replaces the earlier one in the lookup maps, so
		// the extension point version wins.
		createExtensionPointContributions(queries, getConfigurationElements(), projectArea, auditableCommon);
		return queries;
	}
	
	/**
	 * Find the query descriptors that already exist in the project area. Query names and identifiers
	 * are used to map existing query contributions into this list.
	 * 
	 * @param auditableCommon			Auditable to assist in resolving references.
	 * @param projectArea				Project area in which queries will be found.
	 * @param monitor					Monitor to show progress.
	 * @return							List of query descriptors for existing queries.
	 * @throws TeamRepositoryException	If an error occurs while finding queries.
	 */
	private static List<IQueryDescriptor> findExistingQueries(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException {
		IQueryCommon queryCommon = (IQueryCommon)auditableCommon.getPeer(IQueryCommon.class);
		// Only shared queries associated with the project area itself are returned, so private
		// queries never take part in synchronization.
		return queryCommon.findSharedQueries(projectArea, Collections.singletonList((IAuditableHandle)projectArea), null, IQueryDescriptor.FULL_PROFILE, monitor);
	}
	
	/**
	 * Create query descriptors for each extension point contribution.
	 * 
	 * @param queries						List to be populated by extension configurations.
	 * @param extensionConfigurations		Configurations registed at the extension point.
	 * @param projectAreaId					Project in which all contributions will be made.
	 * @param auditableCommon				Auditable reference service.
	 * @throws TeamRepositoryException		If an error occurs fetching the project area.
	 */
	private static void createExtensionPointContributions(List<IQueryDescriptor> queries, IConfigurationElement[] extensionConfigurations, IProjectAreaHandle projectAreaId, IAuditableCommon auditableCommon) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea)auditableCommon.resolveAuditable(projectAreaId, ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
		List<Locale> locales = new ArrayList<Locale>(1);
		// The project area locale, when set, is pushed into localizing elements so translated
		// names match what the project stores; a blank locale leaves the list empty.
		String localeName = ((ProjectArea)projectArea).getLocale();
		if (localeName != null && localeName.trim().length() > 0) {
			ULocale uLocale = new ULocale(localeName);
			locales.add(uLocale.toLocale());
		}
    	for(IConfigurationElement configurationElement : extensionConfigurations) {
    		// Each element gets the locale list before it is read, because the name and
    		// description attributes are read during descriptor creation.
    		if (configurationElement instanceof ClientLocalizingConfigurationElement) {
				((ClientLocalizingConfigurationElement)configurationElement).setLocales(locales);
    		}
    		QueryDescriptor queryDescriptor = createQueryDescriptor(configurationElement, projectArea, auditableCommon);
    		if (queryDescriptor != null)
    			queries.add(queryDescriptor);
    	}
	}
	
	/**
	 * Create query descriptors for each process configuration contribution.
	 * 
	 * @param queries							List to be populated by process configuration elements.
	 * @param processConfigurationElements		Elements in the process configuration data point.
	 * @param projectAreaId						Project in which all contributions will be made.
	 * @param auditableCommon					Auditable reference service.
	 */
	private static void createProcessContributions(List<IQueryDescriptor> queries, IProcessConfigurationElement[] processConfigurationElements, IProjectAreaHandle projectAreaId, IAuditableCommon auditableCommon) {
		for(IProcessConfigurationElement configurationElement : processConfigurationElements) {
			QueryDescriptor queryDescriptor = createQueryDescriptor(configurationElement, projectAreaId, auditableCommon);
			if (queryDescriptor != null)
				queries.add(queryDescriptor);
		}
	}
	
	private static QueryDescriptor createQueryDescriptor(IProcessConfigurationElement configurationElement, IProjectAreaHandle projectAreaId, IAuditableCommon auditableCommon) {
		// Process contributions report errors by the project area UUID, since they have no
		// contributing plug-in.
		return createQueryDescriptor(new ProcessConfigurationElementWrapper(configurationElement), projectAreaId, auditableCommon, projectAreaId.getItemId().getUuidValue());
	}
	
	private static QueryDescriptor createQueryDescriptor(IConfigurationElement configurationElement, IProjectAreaHandle projectAreaId, IAuditableCommon auditableCommon) {
		// The contributing plug-in is reported if the query cannot be created
    	String xmlIdentifier = configurationElement.getContributor().getName();
    	return createQueryDescriptor(new ConfigurationElementWrapper(configurationElement), projectAreaId, auditableCommon, xmlIdentifier);
	}
	
	/**
	 * Create a query descriptor for the configuration element using the given project area identifier.
	 * 
	 * @param configurationElement	Registry contribution describing a pre-defined query.
	 * @param projectAreaId			Project area in which the pre-defined query should be created.
	 * @param auditableCommon		Auditable reference services.
	 * @param ownerItem				Source of the contribution, used when reporting errors.
	 * @return						A query descriptor based on the contents of the configuration element.
	 */
	private static QueryDescriptor createQueryDescriptor(IPersistableElement configurationElement, IProjectAreaHandle projectAreaId, IAuditableCommon auditableCommon, String ownerItem) {
		// Elements other than "query" are ignored and produce no descriptor.
		if (!"query".equals(configurationElement.getName())) //$NON-NLS-1$
			return null;
		
		// The name is declared outside the try so the error message can still include it when
		// deserialization fails; it is null if reading the name itself failed.
		String name = null;
		try {
	    	name = configurationElement.getAttribute(NAME_ATTRIBUTE);
	    	String description = ""; //$NON-NLS-1$
	    	if (configurationElement.hasAttribute(DESCRIPTION_ATTRIBUTE))
	    		description = configurationElement.getAttribute(DESCRIPTION_ATTRIBUTE);
	    	String tags = ""; //$NON-NLS-1$
	    	if (configurationElement.hasAttribute(TAGS_ATTRIBUTE))
	    		tags = configurationElement.getAttribute(TAGS_ATTRIBUTE);
	    	// Queries without a type attribute default to work item queries; the type also drives
	    	// the category restriction added below.
	    	String type = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$
	    	if (configurationElement.hasAttribute(TYPE_ATTRIBUTE))
	    		type = configurationElement.getAttribute(TYPE_ATTRIBUTE);
	    	String id = ""; //$NON-NLS-1$
	    	if (configurationElement.hasAttribute(ID_ATTRIBUTE))
	    		id = configurationElement.getAttribute(ID_ATTRIBUTE);
	    	XMLExpressionSerializer serializer = new XMLExpressionSerializer();
	    	Expression expression = serializer.deserialize(configurationElement, new SerializationContext(type));
	    	// The restriction is added before the expression is stored, so comparisons in
	    	// isUnchanged see the restricted form on both sides.
	    	expression = addRestrictions(auditableCommon, expression, projectAreaId, type);
	    	QueryDescriptor queryDescriptor = (QueryDescriptor)IQueryDescriptor.ITEM_TYPE.createItem();
	    	IAssociation association = queryDescriptor.getAssociations().createAssociation(projectAreaId);
	    	queryDescriptor.setName(name);
	    	queryDescriptor.setExpression(expression);
	    	// The description is shortened to fit the stored property length.
	    	queryDescriptor.setDescription(Utils.shorten(IQueryDescriptor.ITEM_TYPE, IQueryDescriptor.DESCRIPTION_PROPERTY, description));
	    	queryDescriptor.setTags(tags);
	    	queryDescriptor.setQueryType(type);
	    	queryDescriptor.setProjectArea(projectAreaId);
	    	queryDescriptor.setId(id);
	    	queryDescriptor.setCreator(auditableCommon.getUser());
	    	queryDescriptor.getAssociations().associate(association);
	    	// The association is created before any setters run and attached last, tying the query
	    	// to the project area so isPredefined recognizes it.
	    	PermissionContext.setDefault(queryDescriptor);
	    	
	    	return queryDescriptor;
		} catch(SerializationException se) {
			//	The registered query could not be read; report it and skip it.
			log(NLS.bind(Messages.getServerString("PredefinedQueryRegistry.COULD_NOT_CREATE_PREDEFINED_QUERIES"), ownerItem, new Object[] {name}), se); //$NON-NLS-1$
		}
		
		return null;
	}
	
	/**
	 * <strong>Note:</strong> This method assumes that the caller has acquired appropriate locks on the
	 * query before attempting to update it.
	 */
    private static void update(IAuditableServer auditableServer, IQueryDescriptor existingQuery, IQueryDescriptor updatedQuery, IProgressMonitor monitor) {
    	// Skip the update if there have been no changes
    	if (isUnchanged(existingQuery, updatedQuery))
    		return;
		try {
			QueryServer queryServer= getQueryServer(auditableServer);
			// A working copy is required because the stored descriptor is immutable. Tags and
			// creator are left unchanged, but tag differences still force a save.
			IQueryDescriptor workingCopy= (IQueryDescriptor) existingQuery.getWorkingCopy();
			workingCopy.setName(updatedQuery.getName());
			workingCopy.setDescription(updatedQuery.getDescription());
			workingCopy.setExpression(updatedQuery.getExpression());
			workingCopy.setQueryType(updatedQuery.getQueryType());
			workingCopy.setId(updatedQuery.getId());
			// Failures are logged per query so one failed save does not abort the rest of
			// synchronization.
			queryServer.adminSave(workingCopy);
		} catch(TeamRepositoryException tre) {
			log(NLS.bind(Messages.getServerString("PredefinedQueryRegistry.COULD_NOT_UPDATE_QUERY"), existingQuery.getName(), new Object[0]), tre); //$NON-NLS-1$
		}
    }
    
	/**
	 * Test to see whether the properties of the linked query have changed.
	 * 
	 * @param oldDescriptor	The existing query 
	 * @param newDescriptor	The new query descriptor
	 * @return				True if none of the properties have changed.
	 */
	private static boolean isUnchanged(IQueryDescriptor oldDescriptor, IQueryDescriptor newDescriptor) {
		// Both descriptors must be QueryDescriptor instances; the property getters are expected to
		// be non-null, except for the id.
		QueryDescriptor oldQuery = (QueryDescriptor)oldDescriptor, newQuery = (QueryDescriptor)newDescriptor;
		return
			// Both queries have the same internal expression structure.
			oldQuery.getInternalExpression().equals(newQuery.getInternalExpression()) &&
			// Both queries have the same description.
			oldQuery.getDescription().equals(newQuery.getDescription()) &&
			// Both queries have the same query type.
			oldQuery.getQueryType().equals(newQuery.getQueryType()) &&
			// Both queries have the same set of tags.
			oldQuery.getTags().equals(newQuery.getTags()) &&
			// Both queries have the same name.
			oldQuery.getName().equals(newQuery.getName()) &&
			(
				// The existing query has an identifier and both have the same identifier.
				(oldQuery.getId() != null && oldQuery.getId().equals(newQuery.getId())) ||
				// Both queries have no identifiers.
				(oldQuery.getId() == null && newQuery.getId() == null)
			);
	}

    
	/**
	 * <strong>Note:</strong> This method assumes that the caller has acquired appropriate locks on the
	 * query before attempting to create it.
	 */
    private static void create(IAuditableServer auditableServer, IQueryDescriptor queryDescriptor, IProgressMonitor monitor) {
		try {
			QueryServer queryServer= getQueryServer(auditableServer);
			// adminSave is used because synchronization runs on behalf of the process rather than
			// a user.
			queryServer.adminSave(queryDescriptor);
		} catch(TeamRepositoryException tre) {
			log(NLS.bind(Messages.getServerString("PredefinedQueryRegistry.COULD_NOT_CREATE_QUERY"), queryDescriptor.getName(), new Object[0]), tre); //$NON-NLS-1$
		}
    }
	
	/**
	 * Add project area and category restrictions to the raw expression.
	 * 
	 * @param auditableCommon			Auditable instance to assist in resolving references.
	 * @param rawExpression				The expression to be augmented.
	 * @param projectAreaReference		The project area (by reference) in terms of which the query is restricted.
	 * @param categoryIdentifier		The category (by identifier) in terms of which the query is restricted.
	 * @return							A new expression based on the given expression but with the necessary restrictions.
	 */
	private static Expression addRestrictions(IAuditableCommon auditableCommon, Expression rawExpression, IProjectAreaHandle projectAreaReference, String categoryIdentifier) {
		//	Add the project area restriction.
		
		try {
			Expression projectAreaExpression = QueryUtils.createProjectAreaExpression(auditableCommon, projectAreaReference, null);
			Expression categoryExpression = QueryUtils.createTypeCategoryExpression(auditableCommon, projectAreaReference, categoryIdentifier, null);
			return QueryUtils.addRestrictions(rawExpression, projectAreaExpression, categoryExpression);
		} catch(TeamRepositoryException tre) {
			log(Messages.getServerString("PredefinedQueryRegistry.COULD_NOT_ADD_QUERY_RESTRICTION"), tre); //$NON-NLS-1$
		}
		
		// If the restrictions cannot be built, the unrestricted expression is kept so the query is
		// still created.
		return rawExpression;
	}
	
	/**
	 * Create a map of query descriptors indexed by name.
	 */
	private static Map<String, IQueryDescriptor> createNameMap(List<IQueryDescriptor> queries) {
		// With duplicate names, the last descriptor in the list wins.
		HashMap<String, IQueryDescriptor> map = new HashMap<String, IQueryDescriptor>();
		for(IQueryDescriptor queryDescriptor : queries)
			map.put(queryDescriptor.getName(), queryDescriptor);
		return map;
	}
	
	/**
	 * Create a map of query descriptors indexed by identifier.
	 */
	private static Map<String, IQueryDescriptor> createIdentifierMap(List<IQueryDescriptor> queries) {
		HashMap<String, IQueryDescriptor> map = new HashMap<String, IQueryDescriptor>();
		for(IQueryDescriptor queryDescriptor : queries) {
			if (queryDescriptor.getId() != null && queryDescriptor.getId().length() > 0)
				map.put(queryDescriptor.getId(), queryDescriptor);
		}
		return map;
	}
	
    private static QueryServer getQueryServer(IAuditableServer auditableServer) {
    	return (QueryServer)WorkItemServerLibraries.getLibrary(auditableServer, IQueryServer.class);
    }
    
    private static void log(String message, Exception exception) {
    	WorkItemServicePlugin.getDefault().log(message, exception);
    }
	
    private static IConfigurationElement[] getConfigurationElements() {
		return ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor(PREDEFINED_QUERY_EXTENSION_POINT_ID);
	}

	/**
	 * Find out if the given query descriptor is associated with a project area and is 
	 * identical to one of the predefined queries associated with that project area.
	 * <p>
	 * <strong>Note:</strong> Not the fastest way of accomplishing this task but it does reuse
	 * entity definitions and resolution widely across design-time and run-time mechanisms.
	 * </p>
	 * 
	 * @param auditableCommon			Resolution of queries across calling contexts.
	 * @param queryDescriptor			Query being tested.
	 * @return							True if the query descriptor belongs to a project area and it
	 * 									matches one of the predefined queries in that context.
	 * @throws TeamRepositoryException	If there is an error resolving the project area.
	 */
	public static boolean isPredefined(IAuditableCommon auditableCommon, IQueryDescriptor queryDescriptor) throws TeamRepositoryException {
		// Queries not associated with their own project area are never treated as predefined.
		if (!queryDescriptor.getAssociations().containsTarget(queryDescriptor.getProjectArea()))
			return false;
		
		List<IQueryDescriptor> definedQueries = PredefinedQueryRegistry.findDefinedQueries(auditableCommon, queryDescriptor.getProjectArea(), null);
		IQueryDescriptor storedDescriptor = null;
		// For a stored query, the stored name is preferred, so a rename in progress is still
		// matched against its original predefined name.
		if (!queryDescriptor.isNewItem())
			storedDescriptor = (IQueryDescriptor)auditableCommon.resolveAuditable((IAuditableHandle)queryDescriptor.getItemHandle(), ItemProfile.createFullProfile(queryDescriptor.getItemType()), null);
		String name = queryDescriptor.getName();
		if (storedDescriptor != null) {
			String storedName = storedDescriptor.getName();
			name = (storedName == null || storedName.equals(name)) ? name : storedName;
		}
		for(IQueryDescriptor inProcess : definedQueries) {
			// Empty ids are never used for matching, so a query that has no id cannot match every
			// contribution that lacks one.
			if (inProcess.getId() != null && inProcess.getId().length() > 0 && safeEquals(inProcess.getId(), queryDescriptor.getId()))
				return true;
			if (safeEquals(inProcess.getName(), name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Two nulls are treated as equal.
	 */
	private static boolean safeEquals(String str1, String str2) {
		if (str1 == str2)
			return true;
		else if (str1 == null || str2 == null)
			return false;
		
		return str1.equals(str2);
	}
}
