package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAccessControlledCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the workflow-related resources of a Rational Team Concert project area.
 * The workflow resources are
 * <dl>
 * <dt>States</dt><dd>A state.</dd>
 * <dt>Resolutions</dt><dd>A resolution.</dd>
 * <dt>Actions</dt><dd>An action.</dd>
 * </dl>
 * Workflow resources do not provide create/update operations.
 * Therefore, some methods inherited from {@link Resource} are overridden to either
 * return nothing or throw {@link UnsupportedOperationException}.
 */
@SuppressWarnings("restriction")
public abstract class WorkflowCollectionResource extends Resource implements ICollectionResource, IAccessControlledCollectionResource {
    /** The identifier of the path handler for this class of resources. */
    private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workflow.collection"; //$NON-NLS-1$

    /** The name of the variable in the URL path that identifies the project area. */
    private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

    /** The name of the variable in the URL path that identifies the workflow. */
    private static final String VAR_WORKFLOW_ID = "workflowId"; //$NON-NLS-1$

    /** The name of the variable in the URL path that identifies the collection */
    private static final String VAR_COLLECTION = "coll"; //$NON-NLS-1$
    
    /** The value of the collection part of the path if the resource represents the collection of states. */
    private static final String COLL_STATES = "states"; //$NON-NLS-1$
    
    /** The value of the collection part of the path if the resource represents the collection of resolutions. */
    private static final String COLL_RESOLUTIONS = "resolutions"; //$NON-NLS-1$
    
    /** The value of the collection part of the path if the resource represents the collection of actions. */
    private static final String COLL_ACTIONS = "actions"; //$NON-NLS-1$

    /**
     * The base class for a single workflow resource.
     */
    private static abstract class WorkflowResource extends CompositeResource {
        /** Information about the workflow providing data to this resource. */
        private final IWorkflowInfo fWorkflowInfo;
        
        /** The parent resource. */
        private final WorkflowCollectionResource fParent;
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param parent  the parent resource
         * @param info  workflow information
         * @param attributeType  an attribute type from the appropriate shape factory
         */
        public WorkflowResource(ResourceContext context, WorkflowCollectionResource parent, IWorkflowInfo info, String attributeType) {
            super(context, attributeType);
            fWorkflowInfo = info;
            fParent = parent;
        }
        
        @Override
        public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // Attributes other than identifier, title and iconUrl have no value here and return
            // null.
            final String identifier = attribute.getDescriptor().getPublicIdentifier();
            if ("identifier".equals(identifier)) {  //$NON-NLS-1$
                return getResource(attribute, getIdentifier());
            } else if ("title".equals(identifier)) {  //$NON-NLS-1$
                return getResource(attribute, getName());
            } else if ("iconUrl".equals(identifier)) {  //$NON-NLS-1$
                return getResource(attribute, getIconURL());
            } else {
                return null;
            }
        }
        
        /** @return the unique identifier of this resource */
        protected abstract String getIdentifier() throws TeamRepositoryException, BadRequestException ;

        /** @return the human-readable name of this resource */
        protected abstract String getName() throws TeamRepositoryException, BadRequestException;

        /** @return the URL pointing to the icon for this workflow resource */
        protected abstract URL getIconURL() throws TeamRepositoryException, BadRequestException;

        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return getName();
        }
        
        protected IWorkflowInfo getWorkflowInfo() throws BadRequestException, TeamRepositoryException {
            return fWorkflowInfo;
        }

        /**
         * A workflow element has no timestamp of its own. It reports the project area's
         * modification time, so any change to the project area also changes each element.
         */
        @Override
        public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
            return fParent.getLastModified();
        }
        
        /**
         * The entity tag is shared with the parent, which derives it from the project area's state
         * id, so every element changes tag together with the project area.
         */
        @Override
        public String getETag() throws TeamRepositoryException, BadRequestException {
            return fParent.getETag();
        }
    }
    
    /**
     * Represents a workflow state.
     * 
     */
    private static class StateResource extends WorkflowResource {
        /** An identifier of the state. */
        private final Identifier<IState> fIdentifier;
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param parent  the parent resource
         * @param info  workflow information
         * @param identifier  a workflow state identifier
         */
        public StateResource(ResourceContext context, WorkflowCollectionResource parent, IWorkflowInfo info, Identifier<IState> identifier) {
            super(context, parent, info, "state");  //$NON-NLS-1$
            fIdentifier = identifier;
        }
        
        @Override
        public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            // The "group" attribute is handled here. Every other attribute falls through to the
            // shared identifier, title and icon handling.
            if ("group".equals(attribute.getDescriptor().getPublicIdentifier())) { //$NON-NLS-1$
                final int stateGroup = getWorkflowInfo().getStateGroup(fIdentifier);
                final String group = getGroup(stateGroup);
                return getResource(attribute, group);
            } else {
                return super.getChildResource(attribute, parameters);
            }
        }
        
        /** Maps a workflow state group to its public name. */
        private String getGroup(int stateGroup) {
            // Only the three state-group codes listed below have a public name. Any other code
            // maps to null, which is then passed through as the group value.
            switch (stateGroup) {
                case 1 :
                    return "open"; //$NON-NLS-1$
                    
                case 2 :
                    return "closed"; //$NON-NLS-1$
                    
                case 4 : 
                    return "inprogress"; //$NON-NLS-1$
                    
                default :
                    return null;
            }
        }

        @Override
        protected URL getIconURL() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getStateIconName(fIdentifier);
        }

        @Override
        protected String getIdentifier() {
            return fIdentifier.getStringIdentifier();
        }

        @Override
        protected String getName() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getStateName(fIdentifier);
        }
    }

    /**
     * Represents a workflow resolution.
     * 
     */
    private static class ResolutionResource extends WorkflowResource {
        /** An identifier of the resolution. */
        private final Identifier<IResolution> fIdentifier;

        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param parent  the parent resource  
         * @param info  workflow information
         * @param identifier  a resolution identifier
         */
        public ResolutionResource(ResourceContext context, WorkflowCollectionResource parent, IWorkflowInfo info, Identifier<IResolution> identifier) {
            super(context, parent, info, "resolution");  //$NON-NLS-1$
            fIdentifier = identifier;
        }

        @Override
        protected URL getIconURL() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getResolutionIconName(fIdentifier);
        }

        @Override
        protected String getIdentifier() {
            return fIdentifier.getStringIdentifier();
        }

        @Override
        protected String getName() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getResolutionName(fIdentifier);
        }
    }

    /**
     * Represents a workflow action.
     * 
     */
    private static class ActionResource extends WorkflowResource {
        /** An identifier of an action. */
        private final Identifier<IWorkflowAction> fIdentifier;
        
        /** The parent top-level resource */
        private final WorkflowCollectionResource fParent;
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param parent  the parent resource 
         * @param info  workflow information
         * @param identifier  an action identifier
         */
        public ActionResource(ResourceContext context, WorkflowCollectionResource parent, IWorkflowInfo info, Identifier<IWorkflowAction> identifier) {
            super(context, parent, info, "action");  //$NON-NLS-1$
            fIdentifier = identifier;
            fParent = parent;
        }
        
        @Override
        public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            if ("resultState".equals(attribute.getDescriptor().getPublicIdentifier())) { //$NON-NLS-1$
                // The result state is mapped back to the plain identifier form that the state
                // collection knows, so the child resource gets the same path as one listed under
                // the states collection.
                final Identifier<IState> resultState = stripOffPrefix(getWorkflowInfo().getActionResultState(fIdentifier));
                // A new state collection is built for the same project area and workflow. Its path
                // comes from the workflow's own identifier rather than from this action's path, so
                // the result state resolves under the states collection and not under the actions
                // collection.
                final StateCollectionResource collection = createStateCollectionResource(fParent.getProjectAreaHandle(), getWorkflowInfo(), fParent.getWorkItemCommon(),fParent.getProcessServerService());
                return collection.createStateResource(getWorkflowInfo(), resultState);
            } else {
                return super.getChildResource(attribute, parameters);
            }
        }

        /**
         * Checks if the given identifier is made exclusively of digits
         * prefixed by the character 's'.
         * If so, takes out this prefix and returns the remaining numerical identifier
         * as an {@link IState} identifier. Otherwise, just returns 
         * the given identifier.
         */
        private static Identifier<IState> stripOffPrefix(Identifier<IState> state) {
            if (state != null) {
                final String s = state.getStringIdentifier();
                final int l = s.length();
                // Only an 's' followed by one or more digits is stripped: "s12" becomes "12",
                // while "s", "s1a" and "start" come back unchanged. A null identifier is also
                // returned as is.
                if (l > 1 && s.charAt(0) == 's') {
                    for (int i = 1; i < l; ++i) {
                        if (!Character.isDigit(s.charAt(i))) return state;
                    }
                    return Identifier.create(IState.class, s.substring(1));
                }
            }
            return state;
        }
        
        @Override
        protected URL getIconURL() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getActionIconName(fIdentifier);
        }

        @Override
        protected String getIdentifier() {
            return fIdentifier.getStringIdentifier();
        }

        @Override
        protected String getName() throws TeamRepositoryException, BadRequestException {
            return getWorkflowInfo().getActionName(fIdentifier);
        }
    }
    
    /**
     * Represents a collection of workflow states.
     * 
     */
    public static class StateCollectionResource extends WorkflowCollectionResource {
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private StateCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            this(context, null, workItemCommon, processServerService);
        }
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param info  workflow information
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private StateCollectionResource(ResourceContext context, IWorkflowInfo info, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            super(context, "state", info, workItemCommon, processServerService); //$NON-NLS-1$
        }
        
        @Override
        public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            final List<IResource> resources = new ArrayList<IResource>();
            
            final IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);
            final Identifier<IState>[] allStateIds = workflowInfo.getAllStateIds();
            for (Identifier<IState> stateId : allStateIds) {
                resources.add(createStateResource(workflowInfo, stateId));
            }
            
            return new CollectionResult(resources);
        }
        
        @Override
        public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
            // A null or empty identifier names no member, so null is returned without looking up
            // the workflow.
            if (identifier == null || identifier.length() == 0) return null;
            
            // Single-member lookups pass no request parameters, so they only work when the
            // workflow is already known or the path carries a workflow id. Otherwise the
            // type/category lookup raises a BadRequestException.
            final IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
            final Identifier<IState> stateId = Identifier.create(IState.class, identifier);
            validate(info, stateId);
            
            return createStateResource(info, stateId);
        }
        
        /**
         * Checks whether a given state identifier is valid.
         * 
         * @param info  a workflow
         * @param stateId  a state identifier
         * @throws ItemNotFoundException if {@code stateId} is not a valid identifier for a state in {@code info}
         * @throws TeamRepositoryException  in case of failure during the communication with the server
         */
        protected void validate(IWorkflowInfo info, Identifier<IState> stateId) throws BadRequestException, TeamRepositoryException {
            // The full state list is rebuilt into a set on every call. Identifiers are compared by
            // equality, so an id that does not exist is reported as not found instead of producing
            // a resource with empty data.
            final Set<Identifier<IState>> identifiers = new HashSet<Identifier<IState>>(Arrays.asList(info.getAllStateIds()));
            if (! identifiers.contains(stateId)) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(stateId.getStringIdentifier()));
            }
        }
        
        /**
         * Creates a resource representing a state of a given workflow.
         * 
         * @param info  a workflow
         * @param stateId  an identifier of a workflow state
         * @return  a new resource
         */
        public IResource createStateResource(IWorkflowInfo info, Identifier<IState> stateId) {
            final ResourceContext childContext = createChildContext(info, stateId.getStringIdentifier());
            final StateResource state = new StateResource(childContext, this, info, stateId);
            return state;
        }

        @Override
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return Messages.getClientString("WorkflowCollectionResource.TITLE_STATUS"); //$NON-NLS-1$
        }
    }
    
    /**
     * Represents a collection of workflow resolutions.
     * 
     */
    public static class ResolutionCollectionResource extends WorkflowCollectionResource {
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private ResolutionCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            this(context, null, workItemCommon, processServerService);
        }
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param info  workflow information
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private ResolutionCollectionResource(ResourceContext context, IWorkflowInfo info, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            super(context, "resolution", info, workItemCommon, processServerService); //$NON-NLS-1$
        }
        
        @Override
        public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            final IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);

            final IRequestParameter stateParameter = parameters.getParameter(URL_PARAM_STATE);
            // The selectors are checked in a fixed order: state, then action, then all
            // resolutions. A request carrying both uses only the state. A selector whose path
            // gives an empty id yields an empty collection instead of every resolution.
            if (stateParameter != null) {
                final String stateId = ResourceUtils.getIdFromPath(stateParameter.getValue());
                if (stateId.length() > 0) {
                    final Identifier<IState> stateIdentifier = Identifier.create(IState.class, stateId);
                    final Identifier<IResolution>[] resolutionIds = workflowInfo.getStateResolutionIds(stateIdentifier);
                    return createResolutionResources(workflowInfo, resolutionIds);
                } else {
                    return new CollectionResult(Collections.<IResource>emptyList());
                }
            }
            
            final IRequestParameter actionParameter = parameters.getParameter(URL_PARAM_ACTION);
            if (actionParameter != null) {
                final String actionId = ResourceUtils.getIdFromPath(actionParameter.getValue());
                if (actionId.length() > 0) {
                    final Identifier<IWorkflowAction> actionIdentifier = Identifier.create(IWorkflowAction.class, actionId);
                    final Identifier<IResolution>[] resolutionIds = workflowInfo.getResolutionIds(actionIdentifier);
                    return createResolutionResources(workflowInfo, resolutionIds);
                } else {
                    return new CollectionResult(Collections.<IResource>emptyList());
                }
            }
                    
            return createResolutionResources(workflowInfo, workflowInfo.getAllResolutionIds());
        }

        private ICollectionResult createResolutionResources(IWorkflowInfo workflowInfo, final Identifier<IResolution>[] resolutionIds) throws BadRequestException, TeamRepositoryException {
            final List<IResource> resources = new ArrayList<IResource>();
            for (Identifier<IResolution> resolutionId : resolutionIds) {
                resources.add(createResolutionResource(workflowInfo, resolutionId));
            }
            
            return new CollectionResult(resources);
        }
        
        @Override
        public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
            if (identifier == null || identifier.length() == 0) return null;
            
            final IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
            final Identifier<IResolution> resolutionId = Identifier.create(IResolution.class, identifier);
            validate(info, resolutionId);
            
            return createResolutionResource(info, resolutionId);
        }
        
        /**
         * Checks whether a given resolution identifier is valid.
         * 
         * @param info  a workflow
         * @param resolutionId  a resolution identifier
         * @throws ItemNotFoundException if {@code resolutionId} is not a valid identifier for a resolution in {@code info}
         * @throws TeamRepositoryException  in case of failure during the communication with the server
         */
        protected void validate(IWorkflowInfo info, Identifier<IResolution> resolutionId) throws BadRequestException, TeamRepositoryException {
            final Set<Identifier<IResolution>> identifiers = new HashSet<Identifier<IResolution>>(Arrays.asList(info.getAllResolutionIds()));
            if (! identifiers.contains(resolutionId)) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(resolutionId.getStringIdentifier()));
            }
        }
        
        /**
         * Creates a resource representing a resolution of a given workflow.
         * 
         * @param info  a workflow
         * @param resolutionId  an identifier of a workflow resolution
         * @return  a new resource
         */
        public ResolutionResource createResolutionResource(IWorkflowInfo info, Identifier<IResolution> resolutionId) {
            final ResourceContext childContext = createChildContext(info, resolutionId.getStringIdentifier());
            final ResolutionResource resolution = new ResolutionResource(childContext, this, info, resolutionId);
            return resolution;
        }

        @Override
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return Messages.getClientString("WorkflowCollectionResource.TITLE_RESOLUTION"); //$NON-NLS-1$
        }
    }
    
    /**
     * Represents a collection of workflow actions.
     * 
     */
    public static class ActionCollectionResource extends WorkflowCollectionResource {
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private ActionCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            this(context, null, workItemCommon, processServerService);
        }
        
        /**
         * Creates a new instance.
         * 
         * @param context  the context of the resource
         * @param info  workflow information
         * @param workItemCommon work item common service
         * @param processServerService  the process server service
         */
        private ActionCollectionResource(ResourceContext context, IWorkflowInfo info, IWorkItemCommon workItemCommon, IProcessServerService processServerService) {
            super(context, "action", info, workItemCommon, processServerService); //$NON-NLS-1$
        }
        
        @Override
        public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            final IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);

            // The selectors are checked in a fixed order: state, then alias, then all actions. If
            // both are given, the alias is ignored.
            final IRequestParameter stateParameter = parameters.getParameter(URL_PARAM_STATE);
            if (stateParameter != null) {
                final String stateId = ResourceUtils.getIdFromPath(stateParameter.getValue());
                if (stateId.length() > 0) {
                    final Identifier<IState> stateIdentifier = Identifier.create(IState.class, stateId);
                    final Identifier<IWorkflowAction>[] actionIds = workflowInfo.getActionIds(stateIdentifier);
                    return createActionResources(workflowInfo, actionIds);
                } else {
                    return new CollectionResult(Collections.<IResource>emptyList());
                }
            }
            
            final IRequestParameter aliasParameter = parameters.getParameter(URL_PARAM_ALIAS);
            if (aliasParameter != null) {
                final String alias = aliasParameter.getValue();
                
                // Only the "resolve" and "reopen" aliases are recognised. Any other value yields
                // an empty collection, not an error.
                if (ALIAS_REOPEN.equals(alias)) {
                    final Identifier<IWorkflowAction> reopenActionId = workflowInfo.getReopenActionId();
                    return createActionResources(workflowInfo, reopenActionId);
                }
                
                if (ALIAS_RESOLVE.equals(alias)) {
                    final Identifier<IWorkflowAction> resolveActionId = workflowInfo.getResolveActionId();
                    return createActionResources(workflowInfo, resolveActionId);
                }
                
                return new CollectionResult(Collections.<IResource>emptyList());
            }
            
            return createActionResources(workflowInfo, workflowInfo.getAllActionIds());
        }

        /**
         * This wraps a single action id, such as the reopen or resolve action, in a one-element
         * collection. A null id yields an empty collection.
         */
        private ICollectionResult createActionResources(IWorkflowInfo workflowInfo, final Identifier<IWorkflowAction> actionId) {
            if (actionId == null) {
                return new CollectionResult(Collections.<IResource>emptyList());
            }
            final IResource actionResource = createActionResource(workflowInfo, actionId);
            return new CollectionResult(Collections.<IResource>singletonList(actionResource));
        }

        private ICollectionResult createActionResources(IWorkflowInfo info, Identifier<IWorkflowAction>[] actionIds) {
            final List<IResource> resources = new ArrayList<IResource>();
            
            for (Identifier<IWorkflowAction> actionId : actionIds) {
                resources.add(createActionResource(info, actionId));
            }
            
            return new CollectionResult(resources);
        }
        
        @Override
        public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
            if (identifier == null || identifier.length() == 0) return null;
            
            final IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
            final Identifier<IWorkflowAction> actionId = Identifier.create(IWorkflowAction.class, identifier);
            validate(info, actionId);
            
            return createActionResource(info, actionId);
        }
        
        /**
         * Checks whether a given action identifier is valid.
         * 
         * @param info  a workflow
         * @param actionId  an action identifier
         * @throws ItemNotFoundException if {@code actionId} is not a valid identifier for an action in {@code info}
         * @throws TeamRepositoryException  in case of failure during the communication with the server
         */
        protected void validate(IWorkflowInfo info, Identifier<IWorkflowAction> actionId) throws BadRequestException, TeamRepositoryException {
            final Set<Identifier<IWorkflowAction>> identifiers = new HashSet<Identifier<IWorkflowAction>>(Arrays.asList(info.getAllActionIds()));
            if (! identifiers.contains(actionId)) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(actionId.getStringIdentifier()));
            }
        }
        
        /**
         * Creates a resource representing an action of a given workflow.
         * 
         * @param info  a workflow
         * @param actionId  an identifier of a workflow action
         * @return  a new resource
         */
        public ActionResource createActionResource(IWorkflowInfo info, Identifier<IWorkflowAction> actionId) {
            final ResourceContext childContext = createChildContext(info, actionId.getStringIdentifier());
            final ActionResource action = new ActionResource(childContext, this, info, actionId);
            return action;
        }

        @Override
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return Messages.getClientString("WorkflowCollectionResource.TITLE_ACTION"); //$NON-NLS-1$
        }
    }

    /* URL parameters of a RESTful service to identify a work item type */
    private static final Property URL_PARAM_TYPE = new Property("type"); //$NON-NLS-1$
    private static final Property URL_PARAM_TYPE_CATEGORY = new Property("typeCategory"); //$NON-NLS-1$
    
    /* Possible selectors for the members of a collection */
    private final static Property URL_PARAM_STATE = new Property("state"); //$NON-NLS-1$
    private final static Property URL_PARAM_ACTION = new Property("action"); //$NON-NLS-1$
    
    private final static Property URL_PARAM_ALIAS = new Property("alias"); //$NON-NLS-1$
    private final static String ALIAS_RESOLVE = "resolve"; //$NON-NLS-1$
    private final static String ALIAS_REOPEN = "reopen"; //$NON-NLS-1$

    protected final IWorkItemCommon fWorkItemCommon;
    
    /** Information about the workflow providing data to this resource. */
    private IWorkflowInfo fWorkflowInfo;
    
    /** The containing project area. */
    private IProjectArea fProjectArea;
	private IProcessServerService fProcessServerService;

	private IProcessServerService getProcessServerService() {
    	return fProcessServerService;
    }
    /**
     * Creates a new instance.
     * 
     * @param context  the context of the resource
     * @param attributeType  an attribute type from the appropriate shape factory
     * @param info  workflow information, or {@code null} to look it up on demand
     * @param workItemCommon  work item common service
     * @param proc  the process server service
     */
    private WorkflowCollectionResource(ResourceContext context, String attributeType, IWorkflowInfo info, IWorkItemCommon workItemCommon, final IProcessServerService proc) {
        super(context, attributeType);
        fWorkItemCommon = workItemCommon;
        fWorkflowInfo = info;
        fProcessServerService = proc;
    }
    
    /**
     * @return information about the workflow providing data to this resource.
     */
    protected IWorkflowInfo findWorkflowInfo(RequestParameters parameters) throws BadRequestException, TeamRepositoryException {
        // The workflow is looked up once and cached for the life of this resource. Later calls
        // ignore their parameters, so a resource built with a given workflow, or one already
        // resolved, never switches to another workflow for different type parameters.
        if (fWorkflowInfo == null) {
            final WorkflowManager workflowManager = (WorkflowManager) getWorkItemCommon().getWorkflowManager();
            final IProjectAreaHandle projectAreaHandle = getProjectAreaHandle();
            final String workflowId = getContext().getPathVariable(VAR_WORKFLOW_ID);
            
            // A workflow id in the path takes precedence. Without one, the request must name a
            // work item type or type category, or the lookup fails with a BadRequestException.
            if (workflowId == null) {
                fWorkflowInfo = findWorkflowInfo(workflowManager, projectAreaHandle, parameters);
            } else {
                fWorkflowInfo = findWorkflowInfoById(workflowManager, projectAreaHandle, workflowId);
            }
        }
        return fWorkflowInfo;
    }
    
    /**
     * 
     * @param workflowManager the current workflow manager
     * @param projectAreaHandle handle to the project area
     * @param workflowId the provided workflow ID
     * @return IWorkflowInfo the identified workflow
     * @throws ItemNotFoundException if the workflow could not be identified
     */
    private IWorkflowInfo findWorkflowInfoById(
            final WorkflowManager workflowManager,
            final IProjectAreaHandle projectAreaHandle, 
			final String workflowId) throws ItemNotFoundException {
	final IWorkflowInfo info = workflowManager.getWorkflowInfo(projectAreaHandle, workflowId, false, null);
	if (info == null) throw new ItemNotFoundException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.UNKNOWN_WORKFLOW"), workflowId)); //$NON-NLS-1$
	return info;
}

	private IWorkflowInfo findWorkflowInfo(final WorkflowManager workflowManager, final IProjectAreaHandle projectArea, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
	    // The type parameter is checked before the category parameter, so when both are present
	    // the category is ignored. The type's value may be a path, and only its trailing id is
	    // used.
	    if (parameters.hasParameter(URL_PARAM_TYPE)) {
	        final IRequestParameter parameter = parameters.getParameter(URL_PARAM_TYPE);
	        final String typeId = ResourceUtils.getIdFromPath(parameter.getValue());
            final IWorkItemType type = getWorkItemCommon().findWorkItemType(projectArea, typeId, null);
			if (type == null) {
				throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.UNKNOWN_TYPE"), parameter.getValue())); //$NON-NLS-1$
			}
            return findWorkflowInfo(workflowManager, projectArea, type.getCategory());
        }
        
        if (parameters.hasParameter(URL_PARAM_TYPE_CATEGORY)) {
            final IRequestParameter parameter = parameters.getParameter(URL_PARAM_TYPE_CATEGORY);
            return findWorkflowInfo(workflowManager, projectArea, parameter.getValue());
        }
        
        throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.MISSING_PARAMS"), URL_PARAM_TYPE, new Object[] { URL_PARAM_TYPE_CATEGORY })); //$NON-NLS-1$
    }
    
    /**
     * A category with no workflow bound to it is reported as a bad request. A bound workflow id
     * that cannot be found is reported as not found.
     */
    private IWorkflowInfo findWorkflowInfo(final WorkflowManager workflowManager, final IProjectAreaHandle projectArea, final String category) throws BadRequestException, ItemNotFoundException {
		final String workflowId = workflowManager.getWorkflowIdForCategory(projectArea, category, false, null);
		if (workflowId == null) {
		    throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.NO_BINDING"), category)); //$NON-NLS-1$
		}
		    
		return findWorkflowInfoById(workflowManager, projectArea, workflowId);
    }

    /**
     * Freshness is tied to the project area, where the process and workflow definitions live, so
     * caches are invalidated on any project area change.
     */
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
         return new Timestamp(getProjectArea().modified().getTime());
    }

    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        return getProjectArea().getStateId().getUuidValue();
    }

    /**
     * Creates a new instance of {@link StateCollectionResource}.
     * 
     * @param projectArea  a project area
     * @param info  workflow information
     * @param workItemCommon  work item common service
     * @param proc  the process server service
     * @return  a new instance
     */
    public static StateCollectionResource createStateCollectionResource(IProjectAreaHandle projectArea, IWorkflowInfo info, IWorkItemCommon workItemCommon, IProcessServerService proc) {
        // Uses the workflow's own identifier in the path, so the collection and its children have
        // canonical locations.
        final ResourceContext context = createContext(projectArea, info.getIdentifier(), "states"); //$NON-NLS-1$
        return new StateCollectionResource(context, info, workItemCommon, proc);
    }
    
    /**
     * Creates a new instance of {@link ResolutionCollectionResource}.
     * 
     * @param projectArea  a project area
     * @param info  workflow information
     * @param workItemCommon  work item common service
     * @param proc  the process server service
     * @return  a new instance
     */
    public static ResolutionCollectionResource createResolutionCollectionResource(IProjectAreaHandle projectArea, IWorkflowInfo info, IWorkItemCommon workItemCommon, IProcessServerService proc) {
        final ResourceContext context = createContext(projectArea, info.getIdentifier(), "resolutions"); //$NON-NLS-1$
        return new ResolutionCollectionResource(context, info, workItemCommon, proc);
    }
    
    protected ResourceContext createChildContext(IWorkflowInfo info, String identifier) {
        // When the workflow id is already in this path, children are nested directly under it.
        // Otherwise a canonical path is rebuilt with the workflow's own identifier, so a child
        // reached through type parameters gets the same location as one reached through an
        // explicit workflow id.
        if (getContext().getPathVariable(VAR_WORKFLOW_ID) != null) {
            return getContext().createChildContext(identifier);
        }
        
        final String projectArea = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
        final String collection = getContext().getPathVariable(VAR_COLLECTION);
        return createContext(projectArea, info.getIdentifier(), collection).createChildContext(identifier);
    }

    private static ResourceContext createContext(IProjectAreaHandle projectArea, String workflowId, String collection) {
        return createContext(projectArea.getItemId().getUuidValue(), workflowId, collection);
    }

    /**
     * This binds the project area, workflow and collection variables into the registered handler
     * path, giving the canonical location of a workflow collection.
     */
    private static ResourceContext createContext(String projectAreaItemId, String workflowId, String collection) {
        final Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, projectAreaItemId);
        bindings.put(VAR_WORKFLOW_ID, workflowId);
        bindings.put(VAR_COLLECTION, collection);
        final VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        final IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(actualPath, variablePath.getVariablePath());
    }

    /**
     * The collection segment of the path picks the concrete subclass. Any value other than
     * "states", "resolutions" or "actions" returns null. These resources start without workflow
     * information, which is looked up on first use.
     */
    public static IComplexResource createResource(ResourceContext context, IWorkItemCommon workItemCommon, final IProcessServerService proc) {
        final String collection = context.getPathVariable(VAR_COLLECTION);
        if (COLL_STATES.equals(collection)) {
            return new StateCollectionResource(context, workItemCommon, proc);
        }
        if (COLL_RESOLUTIONS.equals(collection)) {
            return new ResolutionCollectionResource(context, workItemCommon, proc);
        }
        if (COLL_ACTIONS.equals(collection)) {
            return new ActionCollectionResource(context, workItemCommon, proc);
        }
        
        return null;
    }

    /**
     * The project area comes from the path variable. An unparsable id is reported as a bad
     * request.
     */
    private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
    	return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
    }

    /**
     * The project area is resolved once per resource instance and reused for the last-modified
     * time, the ETag and the access context.
     */
    private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
        if (fProjectArea == null) {
        	fProjectArea = (IProjectArea) getWorkItemCommon().getAuditableCommon().resolveAuditable(getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
        }
        return fProjectArea;
    }

    private IWorkItemCommon getWorkItemCommon() {
        return fWorkItemCommon;
    }

    /**
     * Workflow collections have no separate location, so null is returned.
     */
    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    /**
     * Workflow resources are read-only, so creation is rejected.
     */
    public IResource createResource(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

    /**
     * Workflow resources are read-only, so updates are rejected.
     */
    public ICollectionResource update(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

   
    /**
     * @return a ACC Resource for this resource
     */
    public IResource getAccessContext() throws TeamRepositoryException, BadRequestException {
        // Access control for every workflow resource is taken from the owning project area.
        URI accUri = URI.create(fProcessServerService.getAccUriForProject(getProjectArea().getItemId().getUuidValue()));
        return new URIResource(accUri);
    }


}
