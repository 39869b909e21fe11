/*
 * Serves a read-only collection of work items picked out by one of three named filters (open,
 * resolved or ready for testing) within a project area taken from the request path. A request
 * names the work items of interest as repeated item parameters. getChildResources dispatches on
 * the filter id. Each create*Query method builds a state predicate, plus a resolution predicate
 * for ready for testing, and createIterator narrows it to the requested items and runs it. The
 * matching handles are then resolved and wrapped as work item resources. Each query fills one list
 * of placeholder values, and that list must stay in the same order in which the placeholders are
 * created on the query.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.StateGroups;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CALMFilterCollectionResource extends Resource implements ICollectionResource {

	/**
	 * Registry id under which this collection's variable path is registered; createResource looks
	 * the path up by it.
	 */
	private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.calm-filter"; //$NON-NLS-1$
	/**
	 * Path variables that createResource binds and that getChildResources, getTitle and
	 * getProjectAreaHandle read back.
	 */
	private static final String VAR_PROJECT_AREA_ID = "projectAreaId";  //$NON-NLS-1$
	private static final String VAR_FILTER_ID = "id";//$NON-NLS-1$
	/**
	 * Requested items, split by how their location names them: handles for item-id locations and
	 * numbers for named locations. createIterator turns each non-empty list into its own _in
	 * predicate.
	 */
	private static class Filters {
		List<IItemHandle> handles = new ArrayList();
		List<Integer> ids = new ArrayList();
	}
	/**
	 * Repeatable request parameter; each value is a location URI of one work item to test against
	 * the filter.
	 */
	private static final Property PARAM_ITEM = new Property("item"); //$NON-NLS-1$
	
	/**
	 * Filter ids accepted in the path; getQuery throws ItemNotFoundException for any other value.
	 */
	public static final String FILTER_RESOLVED = "resolvedItems"; //$NON-NLS-1$
	public static final String FILTER_OPEN = "openItems"; //$NON-NLS-1$
	public static final String FILTER_READY_FOR_TESTING = "readyForTesting"; //$NON-NLS-1$
	
	private final IQueryCommon fQueryService;
	private final IWorkItemCommon fWorkItemService;
	
	/**
	 * The query service also supplies the auditable service that runs the queries and resolves the
	 * items.
	 */
	public CALMFilterCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon, IQueryCommon queryCommon) {
		super(context, "workItem"); //$NON-NLS-1$
		fQueryService = queryCommon;
	    fWorkItemService = workItemCommon;
	}
	
	
	/**
	 * Binds the project area UUID and the filter id into the handler's registered path and asks
	 * the registry to resolve it. For example, openItems for a project area gives a path that
	 * carries the area's UUID and the literal openItems. The result is cast, so the registry must
	 * map this path to this class.
	 */
	public static CALMFilterCollectionResource createResource(IProjectAreaHandle projectArea, String filterId) {
		Map<String,String> bindings = new HashMap();
		bindings.put(VAR_PROJECT_AREA_ID, projectArea.getItemId().getUuidValue());
		bindings.put(VAR_FILTER_ID, filterId);
		VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath path = variablePath.bind(bindings);
		return (CALMFilterCollectionResource) ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);		
	}

	/**
	 * Runs the filter named in the path against the items listed in parameters. It fetches each
	 * matching work item with the full profile and wraps it as a workItem resource from the
	 * registry. With no item parameters the list is empty.
	 */
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		IProjectAreaHandle projectAreaHandle = getProjectAreaHandle();
		String identifier = getContext().getPathVariable(VAR_FILTER_ID);
		List<IResource> resources = new ArrayList();
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		List<IWorkItemHandle> workItemHandles = getQuery(projectAreaHandle, identifier, parameters);
		List<IWorkItem> workItems = getAuditableCommon().resolveAuditables(workItemHandles, IWorkItem.FULL_PROFILE, null);
		for (IWorkItem workItem : workItems) {
			WorkItemResource resource = (WorkItemResource) registry.getResource("workItem", workItem); //$NON-NLS-1$
			resources.add(resource);
		}
		return new CollectionResult(resources);
	} 
	
	/**
	 * Dispatches on an exact, case-sensitive match of the filter id.
	 */
	private List<IWorkItemHandle> getQuery(IProjectAreaHandle projectAreaHandle, String identifier, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		if (FILTER_OPEN.equals(identifier)) {
			return createOpenQuery(projectAreaHandle, parameters);
		}
		if (FILTER_RESOLVED.equals(identifier)) {
			return createResolvedQuery(projectAreaHandle, parameters);
		}
		if (FILTER_READY_FOR_TESTING.equals(identifier)) {
			return createReadyForTestingQuery(projectAreaHandle, parameters);
		}
		throw new ItemNotFoundException(NLS.bind(Messages.getClientString("CALMFilterCollectionResource.UNKNOWN_FILTER"), identifier)); //$NON-NLS-1$
	}

	private List<IWorkItemHandle> createOpenQuery(IProjectAreaHandle projectAreaHandle, RequestParameters parameters) throws TeamRepositoryException, BadRequestException{
		BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(workItemQueryModel);
		List<Object> queryParameters = new ArrayList();
		// state group 5: open states
		IString [] openStates = getStates(projectAreaHandle, 5, query, queryParameters);
		// States are read before the filters, so their placeholder values come first in
		// queryParameters.
		IPredicate workItemPredicate = workItemQueryModel.internalState()._in(openStates);
		Filters filters = createFilterList(parameters, query);
		// Without any item parameter no query runs and the result is empty, even though the state
		// placeholders were already created.
		if (filters.handles.isEmpty() && filters.ids.isEmpty()) {
			return Collections.emptyList();
		}
		QueryIterator<IWorkItemHandle> resultIterator = createIterator(workItemPredicate, query, filters, queryParameters);		
		return resultIterator.toList(null);
	}
	
	/**
	 * Same steps as createOpenQuery, but using the closed state group.
	 */
	private List<IWorkItemHandle> createResolvedQuery(IProjectAreaHandle projectAreaHandle, RequestParameters parameters) throws TeamRepositoryException, BadRequestException{
		BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(workItemQueryModel);
		List<Object> queryParameters = new ArrayList();
		// state group 2: closed states
		IString [] closedStates = getStates(projectAreaHandle, 2, query, queryParameters);
		IPredicate workItemPredicate = workItemQueryModel.internalState()._in(closedStates);
		Filters filters = createFilterList(parameters, query);
		if (filters.handles.isEmpty() && filters.ids.isEmpty()) {
			return Collections.emptyList();
		}
		QueryIterator<IWorkItemHandle> resultIterator = createIterator(workItemPredicate, query, filters, queryParameters);		
		return resultIterator.toList(null);
	}

	private List<IWorkItemHandle> createReadyForTestingQuery(IProjectAreaHandle projectAreaHandle, RequestParameters parameters) throws TeamRepositoryException, BadRequestException{
		BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(workItemQueryModel);
		List<Object> queryParameters = new ArrayList();
		// Ready for testing means (states of the general group) OR (states AND resolutions of the
		// defect group), and any empty part drops out. For example, 2 general states, 1 defect
		// state and no defect resolutions give state in (a,b) OR state in (c), with parameters
		// starting [a,b,c].
		IString [] readyForTestingStates1 = getCustomStates(projectAreaHandle, "com.ibm.team.rqm.stateGroup.readyForTesting", query, queryParameters); //$NON-NLS-1$
		IPredicate workItemPredicate1 = readyForTestingStates1.length > 0 ? workItemQueryModel.internalState()._in(readyForTestingStates1) : null;
		IString [] readyForTestingStates2 = getCustomStates(projectAreaHandle, "com.ibm.team.rqm.stateGroup.readyForTesting.defect", query, queryParameters); //$NON-NLS-1$
		// Resolution placeholders are created after the defect-state placeholders, so their values
		// follow them in queryParameters.
		IString [] readyForTestingResolutions2 = getCustomResolutions(projectAreaHandle, "com.ibm.team.rqm.stateGroup.readyForTesting.defect", query, queryParameters); //$NON-NLS-1$
		IPredicate statePredicate2 =  (readyForTestingStates2.length > 0) ? workItemQueryModel.internalState()._in(readyForTestingStates2) : null;
		IPredicate resolutionPredicate2 = (readyForTestingResolutions2.length > 0) ? workItemQueryModel.internalResolution()._in(readyForTestingResolutions2) : null;
		// Falls back to whichever defect part exists; it stays null when the defect group has
		// neither states nor resolutions.
		IPredicate workItemPredicate2;
		if (statePredicate2 != null && resolutionPredicate2 != null) {
			workItemPredicate2 = statePredicate2._and(resolutionPredicate2);
		} else if (statePredicate2 != null) {
			workItemPredicate2 = statePredicate2;
		} else {
			workItemPredicate2 = resolutionPredicate2;
		}
		IPredicate workItemPredicate;
		if (workItemPredicate1 != null && workItemPredicate2 != null) {
			workItemPredicate = workItemPredicate1._or(workItemPredicate2);
		} else if (workItemPredicate1 != null ) {
			workItemPredicate = workItemPredicate1;
		} else {
			workItemPredicate = workItemPredicate2;
		}
		// Fails when no group yields any state or resolution. This check runs before the filter
		// list is read, so it fails even for requests that name no items.
		if (workItemPredicate == null) {
			throw new TeamRepositoryException(StateGroups.getMissingConfigurationMessage("com.ibm.team.rqm.stateGroup.readyForTesting")); //$NON-NLS-1$
		}
		Filters filters = createFilterList(parameters, query);
		if (filters.handles.isEmpty() && filters.ids.isEmpty()) {
			return Collections.emptyList();
		}
		QueryIterator<IWorkItemHandle> resultIterator = createIterator(workItemPredicate, query, filters, queryParameters);		
		return resultIterator.toList(null);
	}


	/**
	 * Adds the item restriction: requested handles through an item _in, requested ids through id
	 * _in, joined by OR, and the result is ANDed with the state predicate. Handle values are
	 * appended before id values, matching the order in which their placeholders are made. For
	 * example, states [s1,s2], handles [h1] and ids [7,9] give [s1,s2,h1,7,9].
	 */
	private QueryIterator<IWorkItemHandle> createIterator(
			IPredicate workItemPredicate, IItemQuery query, Filters filters,
			List<Object> queryParameters) throws BadRequestException {
		BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IPredicate filterPredicate = null;
		if (!filters.handles.isEmpty()) {
			IPredicate predicate = workItemQueryModel._in(createHandleArgs(filters.handles.size(), query));
			filterPredicate = predicate;
			queryParameters.addAll(filters.handles);
		}
		if (!filters.ids.isEmpty()) {
			IPredicate predicate = workItemQueryModel.id()._in(createIntArgs(filters.ids.size(), query));
			queryParameters.addAll(filters.ids);
			filterPredicate = (filterPredicate == null) ? predicate : filterPredicate._or(predicate);
		}
		// With both lists empty only the state predicate would be used, but every caller returns
		// early before that case.
		IPredicate queryPredicate = (filterPredicate != null) ? workItemPredicate._and(filterPredicate) : workItemPredicate;
		query.filter(queryPredicate);
		// The values array follows the order built up in queryParameters, so it lines up with the
		// placeholders created on the query.
		return getAuditableCommon().getItemQueryIterator(query, queryParameters.toArray(), null, null);
	}

	/**
	 * Creates one fresh integer placeholder per requested id; the count must equal the number of
	 * ids added to queryParameters.
	 */
	private INumericInputArg[] createIntArgs(int size, IItemQuery query) {
		INumericInputArg [] args = new INumericInputArg[size];
		for (int i = 0; i < size; i++) {
			args[i] = query.newIntegerArg();
		}
		return args;
	}

	/**
	 * Creates one fresh handle placeholder per requested handle, matching the handles appended to
	 * queryParameters.
	 */
	private IItemHandleInputArg[] createHandleArgs(int size, IItemQuery query) {
		IItemHandleInputArg [] args = new IItemHandleInputArg[size];
		for (int i = 0; i < size; i++) {
			args[i] = query.newItemHandleArg();
		}
		return args;
	}

	/**
	 * Reads the state ids of a numbered group from the project area's combined workflow info. For
	 * each state it creates a string placeholder and appends the state's string id at the same
	 * position.
	 */
	private IString[] getStates(IProjectAreaHandle projectArea, int stateGroup, IQuery query, List<Object> queryParameters) throws TeamRepositoryException {
		Identifier[] states = fWorkItemService.findCombinedWorkflowInfos(projectArea, null).getStateIds(stateGroup);
		IString [] parameters = new IString[states.length];
		for (int i = 0; i < states.length; i++) {
			parameters[i] = query.newStringArg();
			queryParameters.add(states[i].getStringIdentifier());
		}
		return parameters;
	}
	
	/**
	 * Same pattern for a state group configured by id. An unknown group yields no placeholders and
	 * no values, which callers treat as an absent predicate.
	 */
	private IString[] getCustomStates(IProjectAreaHandle projectArea, String stateGroupId, IQuery query, List<Object> queryParameters) throws TeamRepositoryException {
		StateGroups stateGroups = fWorkItemService.getWorkItemConfiguration().getStateGroups(projectArea, null);
		StateGroups.StateGroup stateGroup = stateGroups.getStateGroup(stateGroupId);
		List<Identifier<IState>> states = stateGroup != null ? stateGroup.getRepositoryStateIds(): Collections.emptyList();
		IString [] parameters = new IString[states.size()];
		for (int i = 0; i < states.size(); i++) {
			parameters[i] = query.newStringArg();
			queryParameters.add(states.get(i).getStringIdentifier());
		}
		return parameters;
	}

	/**
	 * Resolution counterpart of getCustomStates, reading the group's repository resolution ids
	 * instead of its states.
	 */
	private IString[] getCustomResolutions(IProjectAreaHandle projectArea, String stateGroupId, IQuery query, List<Object> queryParameters) throws TeamRepositoryException {
		StateGroups stateGroups = fWorkItemService.getWorkItemConfiguration().getStateGroups(projectArea, null);
		StateGroups.StateGroup stateGroup = stateGroups.getStateGroup(stateGroupId);
		List<Identifier<IResolution>> resolutions = stateGroup != null ? stateGroup.getRepositoryResolutionIds() : Collections.emptyList();
		IString [] parameters = new IString[resolutions.size()];
		for (int i = 0; i < resolutions.size(); i++) {
			parameters[i] = query.newStringArg();
			queryParameters.add(resolutions.get(i).getStringIdentifier());
		}
		return parameters;
	}
	
	/**
	 * Classifies each item URI: an item-id location contributes its handle, a named location
	 * contributes its id parsed as an int, and anything else is rejected. A non-numeric named id
	 * raises NumberFormatException, an IllegalArgumentException, so it also ends as a
	 * BadRequestException.
	 */
	private Filters createFilterList(RequestParameters requestParams, IQuery query) throws BadRequestException {
		Filters filtersAST = new Filters();
		List<IRequestParameter> items = requestParams.getParameters(PARAM_ITEM);
		for (IRequestParameter item : items) {
			try {
				// A malformed URI string maps to the illegal-URI message; location errors and
				// illegal arguments map to the illegal-location message.
				Location location = Location.location(new URI(item.getValue()));
				if (location.isItemOid()) {
					IItemHandle handle = location.getItemHandle();
					if (handle == null) {
						throw new BadRequestException(Messages.getClientString("CALMFilterCollectionResource.NO_ITEM_LOCATION")); //$NON-NLS-1$
					}
					filtersAST.handles.add(handle);
				} else if (location.isNamed()) {
					Integer id = Integer.parseInt(location.getNamedId());
					filtersAST.ids.add(id);
				} else {
					throw new BadRequestException(NLS.bind(Messages.getClientString("CALMFilterCollectionResource.UNSUPPORTED_LOC"), location.toString())); //$NON-NLS-1$
				}
			} catch (TeamRepositoryException e) {
				throw new BadRequestException(Messages.getClientString("CALMFilterCollectionResource.ILLEGAL_LOCATION"), e); //$NON-NLS-1$
			} catch (URISyntaxException e) {
				throw new BadRequestException(Messages.getClientString("CALMFilterCollectionResource.ILLEGAL_URI"), e); //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				throw new BadRequestException(Messages.getClientString("CALMFilterCollectionResource.ILLEGAL_LOCATION"), e); //$NON-NLS-1$
			}
		}
		return filtersAST;
	}

	/**
	 * Children are not looked up by identifier here; callers receive null.
	 */
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * The title is the filter id from the path, for example openItems.
	 */
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return getContext().getPathVariable(VAR_FILTER_ID);
	}

	/**
	 * No location is reported for this collection; returns null.
	 */
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * The collection is read-only: creating and updating both throw UnsupportedOperationException.
	 */
	public IResource createResource(List<RequestParameters> parameters, boolean store) {
		throw new UnsupportedOperationException();
	}

	public ICollectionResource update(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the projectAreaId path variable to a project area handle; returns null when the
	 * path has no such variable.
	 */
	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		String pathVariable = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
		if (pathVariable == null)
			return null;
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, pathVariable);
	}
	
	/**
	 * The auditable service comes from the query service passed to the constructor; it runs the
	 * queries and resolves the work items.
	 */
	private IAuditableCommon getAuditableCommon() {
		return fQueryService.getAuditableCommon();
	}

}
