/*
 * Serves one workflow of a project area as three collections (states, resolutions and actions),
 * each member of which is a small composite resource answering identifier, name and icon URL. A
 * collection is built either by createResource from a request context whose coll path variable
 * picks the subclass, or by the static factories from a workflow info already in hand. When no
 * info is supplied, the workflow is looked up lazily: by the workflowId path variable if present,
 * otherwise from a type or typeCategory request parameter. The result is cached in the collection.
 * Members keep a reference to their parent collection and take last-modified and ETag from it, and
 * the parent derives both from the project area, which it resolves once and caches.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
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
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IComplexResource;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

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

import org.eclipse.core.runtime.IPath;

/**
 * The constructor is private, so only the three nested collection classes can extend this class;
 * each fixes the attribute type it passes to the superclass.
 */
public abstract class WorkflowCollectionResource extends Resource implements ICollectionResource {

  /**
   * Key under which ResourceHandlerRegistry holds the variable path template; createContext binds
   * the three VAR_ names below into that template.
   */
  private static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workflow.collection"; //$NON-NLS-1$
  
  /**
   * Path variable names; they must match the variables of the registered template, or bind and
   * getPathVariable will not find them.
   */
  private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
  private static final String VAR_WORKFLOW_ID = "workflowId"; //$NON-NLS-1$
  private static final String VAR_COLLECTION = "coll"; //$NON-NLS-1$

  /**
   * Values of the coll path variable; createResource maps each one to its collection subclass and
   * the factories bind them back into new contexts.
   */
  private static final String COLL_STATES = "states"; //$NON-NLS-1$
  private static final String COLL_RESOLUTIONS = "resolutions"; //$NON-NLS-1$
  private static final String COLL_ACTIONS = "actions"; //$NON-NLS-1$

  /**
   * Request parameter names: type and typeCategory select the workflow, while state and action
   * filter the resolution and action lists.
   */
  private static final String URL_PARAM_TYPE = "type"; //$NON-NLS-1$
  private static final String URL_PARAM_TYPE_CATEGORY = "typeCategory"; //$NON-NLS-1$
  private static final String URL_PARAM_STATE = "state"; //$NON-NLS-1$
  private static final String URL_PARAM_ACTION = "action"; //$NON-NLS-1$

  /**
   * The alias parameter is read only by the action collection, which answers either alias with at
   * most one action.
   */
  private static final String URL_PARAM_ALIAS = "alias"; //$NON-NLS-1$
  private static final String ALIAS_RESOLVE = "resolve"; //$NON-NLS-1$
  private static final String ALIAS_REOPEN = "reopen"; //$NON-NLS-1$

  private final IWorkItemCommon fWorkItemCommon;
  /**
   * Null until findWorkflowInfo resolves it, unless a factory supplied it; once set, it is reused
   * for every later call whatever parameters arrive.
   */
  private IWorkflowInfo fWorkflowInfo;
  /**
   * Filled on first use by getProjectArea and then shared by getLastModified and getETag.
   */
  private IProjectArea fProjectArea;

  /**
   * Base for a single state, resolution or action; answers the identifier, name and iconUrl
   * attributes itself and passes any other attribute on to CompositeResource.
   */
  private static abstract class WorkflowResource extends CompositeResource {
    private final IWorkflowInfo fWorkflowInfo;
    private final WorkflowCollectionResource fParent;
    
    public WorkflowResource(ResourceContext context, WorkflowCollectionResource parent, IWorkflowInfo info, String attributeType) {
      super(context, attributeType);
      this.fWorkflowInfo = info;
      this.fParent = parent;
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
      String identifier = attribute.getIdentifier();
      // Each branch wraps the value from the matching abstract getter; the subclass decides which
      // workflow lookup supplies it.
      if ("identifier".equals(identifier)) { //$NON-NLS-1$
        return getResource(attribute, getIdentifier());
      } else if ("name".equals(identifier)) { //$NON-NLS-1$
        return getResource(attribute, getName());
      } else if ("iconUrl".equals(identifier)) { //$NON-NLS-1$
        return getResource(attribute, getIconURL());
      }
      return super.getChildResource(attribute, parameters);
    }

    protected abstract String getIdentifier() throws TeamRepositoryException, BadRequestException;

    protected abstract String getName() throws TeamRepositoryException, BadRequestException;

    protected abstract URL getIconURL() throws TeamRepositoryException, BadRequestException;
    
    /**
     * A member's title is its display name from the workflow, not a fixed message.
     */
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
      return getName();
    }
    
    protected IWorkflowInfo getWorkflowInfo() throws BadRequestException, TeamRepositoryException {
      return fWorkflowInfo;
    }
    
    /**
     * Caching headers follow the parent collection, so every member of a workflow reports the same
     * value as its collection, taken from the project area.
     */
    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
      return fParent.getLastModified();
    }

    @Override
    protected String getETag() throws TeamRepositoryException, BadRequestException {
      return fParent.getETag();
    }
    
    @Override
    public IPath getStatePath() throws TeamRepositoryException, BadRequestException {
      return null;
    }
  }
  
  /**
   * State member; adds a group attribute on top of the shared identifier, name and icon.
   */
  private static class StateResource extends WorkflowResource {
    private final Identifier<IState> fIdentifier;

    public StateResource(ResourceContext context, WorkflowCollectionResource parent,
        IWorkflowInfo info, Identifier<IState> identifier) {
      super(context, parent, info, "state"); //$NON-NLS-1$
      fIdentifier = identifier;
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
      if ("group".equals(attribute.getIdentifier())) {
        // The workflow reports the state's group as an int, which getGroup turns into the text
        // value of the attribute.
        String group = getGroup(getWorkflowInfo().getStateGroup(fIdentifier));
        return getResource(attribute, group);
      }
      return super.getChildResource(attribute, parameters);
    }

    /**
     * Maps the group code to its text: 1 gives "open", 2 "closed" and 4 "inprogress". Any other
     * code gives null, which is still passed to getResource as the attribute value.
     */
    private String getGroup(int stateGroup) {
      switch (stateGroup) {
      case 1:
        return "open"; //$NON-NLS-1$
      case 2:
        return "closed"; //$NON-NLS-1$
      case 4:
        return "inprogress"; //$NON-NLS-1$
      default:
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
   * Resolution member; exposes only the shared identifier, name and icon attributes.
   */
  private static class ResolutionResource extends WorkflowResource {
    private final Identifier<IResolution> fIdentifier;

    public ResolutionResource(ResourceContext context, WorkflowCollectionResource parent,
        IWorkflowInfo info, Identifier<IResolution> identifier) {
      super(context, parent, info, "resolution"); //$NON-NLS-1$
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
   * Action member; keeps its own parent reference because the one in WorkflowResource is private,
   * and it needs the parent to build a state collection.
   */
  private static class ActionResource extends WorkflowResource {
    private final Identifier<IWorkflowAction> fIdentifier;
    private final WorkflowCollectionResource fParent;

    public ActionResource(ResourceContext context, WorkflowCollectionResource parent,
        IWorkflowInfo info, Identifier<IWorkflowAction> identifier) {
      super(context, parent, info, "action"); //$NON-NLS-1$
      fIdentifier = identifier;
      fParent = parent;
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
      // The result state is returned as a full state member: a state collection for the same
      // workflow is built through the factory, so its path binds the workflow id and the member's
      // path sits under that states collection.
      if ("resultState".equals(attribute.getIdentifier())) {
        Identifier<IState> resultState = getWorkflowInfo().getActionResultState(fIdentifier);
        StateCollectionResource collection = createStateCollectionResource(getContext().getRepositoryURL(), 
            fParent.getProjectAreaHandle(), getWorkflowInfo(), fParent.getWorkItemCommon());
        return collection.createStateResource(getWorkflowInfo(), stripOffPrefix(resultState));
      }
      return super.getChildResource(attribute, parameters);
    }
    
    /*
     * A result state identifier of the form 's' followed only by digits is returned without
     * the leading 's'; any other identifier is returned unchanged.
     */
    private static Identifier<IState> stripOffPrefix(Identifier<IState> state) {
      if (state != null) {
        String s = state.getStringIdentifier();
        int l = s.length(); 
        // For example "s12" becomes "12", while "s", "sx1" and "12" come back unchanged; a null
        // identifier also comes back as null.
        if ((l > 1) && (s.charAt(0) == 's')) {
          for (int i = 1; i < l; i++) {
            if (!Character.isDigit(s.charAt(i))) {
              return state;
            }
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
   * Collection of every state in the workflow; its members are StateResource instances whose
   * parent is this collection.
   */
  public static class StateCollectionResource extends WorkflowCollectionResource {
    
    /**
     * Used by createResource with no workflow info, so the first request that needs the workflow
     * looks it up through findWorkflowInfo.
     */
    private StateCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon) {
      this(context, null, workItemCommon);
    }

    private StateCollectionResource(ResourceContext context, IWorkflowInfo info,
        IWorkItemCommon workItemCommon) {
      super(context, "state", info, workItemCommon); //$NON-NLS-1$
    }

    @Override
    public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
      List<IResource> resources = new ArrayList<IResource>();
      IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);
      for (Identifier<IState> stateId : workflowInfo.getAllStateIds()) {
        resources.add(createStateResource(workflowInfo, stateId));
      }
      return resources;
    }
    
    @Override
    public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
      // A null or empty identifier yields null rather than an error.
      if (identifier == null || identifier.length() == 0) {
        return null;
      }
      // With EMPTY parameters the lookup succeeds only when the workflow is already cached or
      // named by the workflowId path variable; otherwise the missing-parameter BadRequestException
      // is thrown.
      IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
      Identifier<IState> stateId = Identifier.create(IState.class, identifier);
      validate(info, stateId);
      return createStateResource(info, stateId);
    }
    
    /**
     * Copies all state ids into a HashSet and relies on Identifier equality; an id not in the
     * workflow raises ItemNotFoundException carrying the requested string.
     */
    protected void validate(IWorkflowInfo info, Identifier<IState> stateId) throws BadRequestException, TeamRepositoryException {
      Set<Identifier<IState>> identifiers = new HashSet<Identifier<IState>>(Arrays.asList(info.getAllStateIds()));
      if (!identifiers.contains(stateId)) {
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(stateId.getStringIdentifier()));
      }
    }

    /**
     * The child context puts the member's path under a path that names the workflow, whichever way
     * the workflow was found.
     */
    public IResource createStateResource(IWorkflowInfo info, Identifier<IState> stateId) {
      ResourceContext childContext = createChildContext(info, stateId.getStringIdentifier());
      return new StateResource(childContext, this, info, stateId);
    }
    
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
      return Messages.getClientString("WorkflowCollectionResource.TITLE_STATUS"); //$NON-NLS-1$
    }
  }

  /**
   * Collection of resolutions, optionally narrowed to those of one state or one action.
   */
  public static class ResolutionCollectionResource extends WorkflowCollectionResource {
    
    private ResolutionCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon) {
      this(context, null, workItemCommon);
    }

    private ResolutionCollectionResource(ResourceContext context, IWorkflowInfo info,
        IWorkItemCommon workItemCommon) {
      super(context, "resolution", info, workItemCommon); //$NON-NLS-1$
    }

    /**
     * Filters are tried in order: state first, then action, else all resolutions. With both
     * present only state is used. A filter whose value reduces to an empty id through
     * getIdFromPath yields an empty list, not the full list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<IResource> getChildResources(RequestParameters parameters)
        throws TeamRepositoryException, BadRequestException {
      IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);
      IRequestParameter stateParameter = parameters.getParameter(URL_PARAM_STATE);
      if (stateParameter != null) {
        String stateId = ResourceUtils.getIdFromPath(stateParameter.getValue());
        if (stateId.length() > 0) {
          Identifier<IState> stateIdentifier = Identifier.create(IState.class, stateId);
          return createResolutionResources(workflowInfo, workflowInfo.getStateResolutionIds(stateIdentifier));
        }
        return Collections.emptyList();
      }
      IRequestParameter actionParameter = parameters.getParameter(URL_PARAM_ACTION);
      if (actionParameter != null) {
        String actionId = ResourceUtils.getIdFromPath(actionParameter.getValue());
        if (actionId.length() > 0) {
          Identifier<IWorkflowAction> actionIdentifier = Identifier.create(IWorkflowAction.class, actionId);
          return createResolutionResources(workflowInfo, workflowInfo.getResolutionIds(actionIdentifier));
        }
        return Collections.emptyList();
      }
      return createResolutionResources(workflowInfo, workflowInfo.getAllResolutionIds());
    }

    /**
     * Builds one member per id, keeping the order of the array the workflow returned.
     */
    private List<IResource> createResolutionResources(IWorkflowInfo workflowInfo, 
        Identifier<IResolution>[] resolutionIds) throws BadRequestException, TeamRepositoryException {
      List<IResource> resources = new ArrayList<IResource>();
      for (Identifier<IResolution> resolutionId : resolutionIds) {
        resources.add(createResolutionResource(workflowInfo, resolutionId));
      }
      return resources;
    }
    
    @Override
    public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
      if (identifier == null || identifier.length() == 0) {
        return null;
      }
      IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
      Identifier<IResolution> resolutionId = Identifier.create(IResolution.class, identifier);
      validate(info, resolutionId);
      return createResolutionResource(info, resolutionId);
    }
    
    /**
     * Membership test against all resolutions of the workflow, not only those of a given state or
     * action.
     */
    protected void validate(IWorkflowInfo info, Identifier<IResolution> resolutionId) throws BadRequestException, TeamRepositoryException {
      Set<Identifier<IResolution>> identifiers = new HashSet<Identifier<IResolution>>(Arrays.asList(info.getAllResolutionIds()));
      if (!identifiers.contains(resolutionId)) {
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(resolutionId.getStringIdentifier()));
      }
    }
 
    public ResolutionResource createResolutionResource(IWorkflowInfo info, Identifier<IResolution> resolutionId) {
      ResourceContext childContext = createChildContext(info, resolutionId.getStringIdentifier());
      return new ResolutionResource(childContext, this, info, resolutionId);
    }
    
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
      return Messages.getClientString("WorkflowCollectionResource.TITLE_RESOLUTION"); //$NON-NLS-1$
    }
  }

  /**
   * Collection of actions, optionally narrowed to those available from a state or to the single
   * resolve or reopen action.
   */
  public static class ActionCollectionResource extends WorkflowCollectionResource {
    
    private ActionCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon) {
      this(context, null, workItemCommon);
    }

    private ActionCollectionResource(ResourceContext context,
        IWorkflowInfo info, IWorkItemCommon workItemCommon) {
      super(context, "action", info, workItemCommon); //$NON-NLS-1$
    }

    @Override
    public List<IResource> getChildResources(RequestParameters parameters)
      throws TeamRepositoryException, BadRequestException {
      IWorkflowInfo workflowInfo = findWorkflowInfo(parameters);
      IRequestParameter stateParameter = parameters.getParameter(URL_PARAM_STATE);
      if (stateParameter != null) {
        String stateId = ResourceUtils.getIdFromPath(stateParameter.getValue());
        if (stateId.length() > 0) {
          Identifier<IState> stateIdentifier = Identifier.create(IState.class, stateId);
          return createActionResources(workflowInfo, workflowInfo.getActionIds(stateIdentifier));
        }
        return Collections.emptyList();
      }
      IRequestParameter aliasParameter = parameters.getParameter(URL_PARAM_ALIAS);
      if (aliasParameter != null) {
        String alias = aliasParameter.getValue();
        if (ALIAS_REOPEN.equals(alias)) {
          // The reopen and resolve aliases each name at most a single action id, so a list of at
          // most one element is returned.
          return createActionResources(workflowInfo, workflowInfo.getReopenActionId());
        } else if (ALIAS_RESOLVE.equals(alias)) {
          // The workflow's resolve action, if it has one; a null id becomes an empty list in the
          // single-id overload.
          return createActionResources(workflowInfo, workflowInfo.getResolveActionId());
        }
        return Collections.emptyList();
      }
      return createActionResources(workflowInfo, workflowInfo.getAllActionIds());
    }

    /**
     * Wraps one action id in a single-element list. A null id yields an empty list.
     */
    private List<IResource> createActionResources(IWorkflowInfo workflowInfo, Identifier<IWorkflowAction> actionId) {
      if (actionId == null) {
        return Collections.emptyList();
      }
      IResource actionResource = createActionResource(workflowInfo, actionId);
      return Collections.singletonList(actionResource);
    }

    /**
     * Array overload: one member per action id, in the order the workflow returned them.
     */
    private List<IResource> createActionResources(IWorkflowInfo info,
        Identifier<IWorkflowAction>[] actionIds) {
      List<IResource> resources = new ArrayList<IResource>();
      for (Identifier<IWorkflowAction> actionId : actionIds) {
        resources.add(createActionResource(info, actionId));
      }
      return resources;
    }
    
    @Override
    public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
      if (identifier == null || identifier.length() == 0) {
        return null;
      }
      IWorkflowInfo info = findWorkflowInfo(RequestParameters.EMPTY);
      Identifier<IWorkflowAction> actionId = Identifier.create(IWorkflowAction.class, identifier);
      validate(info, actionId);
      return createActionResource(info, actionId);
    }
    
    /**
     * Same HashSet membership check as the other collections, against getAllActionIds.
     */
    protected void validate(IWorkflowInfo info, Identifier<IWorkflowAction> actionId)
        throws BadRequestException, TeamRepositoryException {
      Set<Identifier<IWorkflowAction>> identifiers = new HashSet<Identifier<IWorkflowAction>>(Arrays.asList(info.getAllActionIds()));
      if (!identifiers.contains(actionId)) {
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(actionId.getStringIdentifier()));
      }
    }

    public ActionResource createActionResource(IWorkflowInfo info, Identifier<IWorkflowAction> actionId) {
      ResourceContext childContext = createChildContext(info, actionId.getStringIdentifier());
      return new ActionResource(childContext, this, info, actionId);
    }
    
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
      return Messages.getClientString("WorkflowCollectionResource.TITLE_ACTION"); //$NON-NLS-1$
    }
  }

  /**
   * info may be null; findWorkflowInfo then fills fWorkflowInfo on first use.
   */
  private WorkflowCollectionResource(ResourceContext context, String attributeType,
      IWorkflowInfo info, IWorkItemCommon workItemCommon) {
    super(context, attributeType);
    fWorkItemCommon = workItemCommon;
    fWorkflowInfo = info;
  }

  /**
   * Parameters matter only on the first call when no info is cached. A later call with a different
   * type still gets the cached workflow. The workflowId path variable, when present, takes
   * precedence over any request parameter.
   */
  protected IWorkflowInfo findWorkflowInfo(RequestParameters parameters) throws BadRequestException, TeamRepositoryException {
    if (fWorkflowInfo == null) {
      WorkflowManager workflowManager = (WorkflowManager) getWorkItemCommon().getWorkflowManager();
      IProjectAreaHandle projectAreaHandle = getProjectAreaHandle();
      String workflowId = getContext().getPathVariable(VAR_WORKFLOW_ID);
      if (workflowId == null) {
        fWorkflowInfo = findWorkflowInfo(workflowManager, projectAreaHandle, parameters);
      } else {
        fWorkflowInfo = findWorkflowInfoById(workflowManager, projectAreaHandle, workflowId);
      }
    }
    return fWorkflowInfo;
  }

  /**
   * A workflow id the manager does not know raises ItemNotFoundException with that id in the
   * message.
   */
  private IWorkflowInfo findWorkflowInfoById(WorkflowManager workflowManager,
      IProjectAreaHandle projectAreaHandle, String workflowId) throws ItemNotFoundException {
    IWorkflowInfo info = workflowManager.getWorkflowInfo(projectAreaHandle, workflowId, false, null);
    if (info == null) {
      throw new ItemNotFoundException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.UNKNOWN_WORKFLOW"), workflowId)); //$NON-NLS-1$
    }
    return info;
  }

  /**
   * type wins over typeCategory. The type id is taken from the parameter's path value and resolved
   * to a work item type, whose category then picks the workflow. An unknown type raises
   * BadRequestException naming the raw parameter value, and with neither parameter the exception
   * names both.
   */
  private IWorkflowInfo findWorkflowInfo(WorkflowManager workflowManager, 
      IProjectAreaHandle projectArea, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
    if (parameters.hasParameter(URL_PARAM_TYPE)) {
      IRequestParameter parameter = parameters.getParameter(URL_PARAM_TYPE);
      String typeId = ResourceUtils.getIdFromPath(parameter.getValue());
      IWorkItemType type = getWorkItemCommon().findWorkItemType(projectArea, typeId, null);
      if (type == null) {
        throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.UNKNOWN_TYPE"), parameter.getValue())); //$NON-NLS-1$
      }
      return findWorkflowInfo(workflowManager, projectArea, type.getCategory());
    } else if (parameters.hasParameter(URL_PARAM_TYPE_CATEGORY)) {
      IRequestParameter parameter = parameters.getParameter(URL_PARAM_TYPE_CATEGORY);
      return findWorkflowInfo(workflowManager, projectArea, parameter.getValue());
    } else {
      throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.MISSING_PARAMS"), //$NON-NLS-1$
          URL_PARAM_TYPE, URL_PARAM_TYPE_CATEGORY));
    }
  }

  /**
   * A category with no workflow binding is a BadRequestException. A bound id whose workflow cannot
   * be found surfaces as ItemNotFoundException from findWorkflowInfoById.
   */
  private IWorkflowInfo findWorkflowInfo(WorkflowManager workflowManager,
      IProjectAreaHandle projectArea, String category) throws BadRequestException, ItemNotFoundException {
    String workflowId = workflowManager.getWorkflowIdForCategory(projectArea, category, false, null);
    if (workflowId == null) {
      throw new BadRequestException(NLS.bind(Messages.getClientString("WorkflowCollectionResource.NO_BINDING"), category)); //$NON-NLS-1$
    }
    return findWorkflowInfoById(workflowManager, projectArea, workflowId);
  }

  @Override
  public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
    // Uses the project area's modification time, so any change to the project area updates the
    // value for the collection and all its members.
    return new Timestamp(getProjectArea().modified().getTime());
  }

  @Override
  protected String getETag() throws TeamRepositoryException, BadRequestException {
    // The ETag is the UUID of the project area's current state id, so each saved state of the
    // project area gives a new ETag.
    return getProjectArea().getStateId().getUuidValue();
  }
  
  /**
   * Factories bind the workflow id into the new context, so createChildContext later takes its
   * short branch and appends member ids directly.
   */
  public static StateCollectionResource createStateCollectionResource(String repositoryURL, IProjectAreaHandle projectArea,
      IWorkflowInfo info, IWorkItemCommon workItemCommon) {
    ResourceContext context = createContext(repositoryURL, projectArea, info.getIdentifier(), COLL_STATES);
    return new StateCollectionResource(context, info, workItemCommon);
  }

  public static ResolutionCollectionResource createResolutionCollectionResource(String repositoryURL, IProjectAreaHandle projectArea,
      IWorkflowInfo info, IWorkItemCommon workItemCommon) {
    ResourceContext context = createContext(repositoryURL, projectArea, info.getIdentifier(), COLL_RESOLUTIONS);
    return new ResolutionCollectionResource(context, info, workItemCommon);
  }

  /**
   * With workflowId bound, the child path is appended to the current one. Otherwise a new context
   * is built that keeps the current project area id and collection name and adds the workflow id
   * from info. As a result, member paths name the workflow even when the request chose it by type
   * or category.
   */
  protected ResourceContext createChildContext(IWorkflowInfo info, String identifier) {
    if (getContext().getPathVariable(VAR_WORKFLOW_ID) != null) {
      return getContext().createChildContext(identifier);
    }
    String projectArea = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
    String collection = getContext().getPathVariable(VAR_COLLECTION);
    return createContext(getContext().getRepositoryURL(), projectArea, info.getIdentifier(), collection).createChildContext(identifier);
  }
  
  /**
   * Converts the handle to its UUID string before binding.
   */
  private static ResourceContext createContext(String repositoryURL, IProjectAreaHandle projectArea, String workflowId, String collection) {
    return createContext(repositoryURL, projectArea.getItemId().getUuidValue(), workflowId, collection);
  }

  /**
   * Binds the three variables into the registered template; the context keeps both the bound path
   * and the template, so its path variables can later be read back by name.
   */
  private static ResourceContext createContext(String repositoryURL, 
      String projectAreaItemId, String workflowId, String collection) {
    Map<String,String> bindings = new HashMap<String, String>();
    bindings.put(VAR_PROJECT_AREA_ID, projectAreaItemId);
    bindings.put(VAR_WORKFLOW_ID,workflowId);
    bindings.put(VAR_COLLECTION, collection);
    VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
    IPath actualPath = variablePath.bind(bindings);
    return new ResourceContext(repositoryURL, actualPath, variablePath.getVariablePath());
  }
  
  /**
   * A coll value that is missing or is not one of the three collection names yields null.
   */
  public static IComplexResource createResource(ResourceContext context, IWorkItemCommon workItemCommon) {
    String collection = context.getPathVariable(VAR_COLLECTION);
    if (COLL_STATES.equals(collection)) {
      return new StateCollectionResource(context, workItemCommon);
    } else if (COLL_RESOLUTIONS.equals(collection)) {
      return new ResolutionCollectionResource(context, workItemCommon);
    } else if (COLL_ACTIONS.equals(collection)) {
      return new ActionCollectionResource(context, workItemCommon);
    }
    return null;
  }
  
  /**
   * Builds the handle from the projectAreaId path variable on each call; unlike the project area
   * itself, it is not cached.
   */
  private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
    return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
  }

  /**
   * Resolves the project area with the default profile on first use and caches it, so
   * last-modified and ETag read the same item for the life of this collection.
   */
  private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
    if (fProjectArea == null) {
      fProjectArea = (IProjectArea) getWorkItemCommon().getAuditableCommon().resolveAuditable(
          getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
    }
    return fProjectArea;
  }

  private IWorkItemCommon getWorkItemCommon() {
    return fWorkItemCommon;
  }
}
