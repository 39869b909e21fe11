/*
 * Checks a project area's compiled process specification for broken work item configuration and
 * rejects the area with the first problem found. validateProcessData decodes the stored XML and
 * finds each known configuration-data section under a data element. It hands each section's
 * elements to a verifier. Verifiers add declared ids to shared sets and to the per-workflow map,
 * and later verifiers look references up in them, so the call order inside the loop matters.
 * Problems are collected as warning strings by postWarning rather than thrown at once, and are
 * reported only after every section has been examined.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.service.AbstractProcessDataValidator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collected ids live in fields, so one validator carries state between its verifier methods during
 * a single validateProcessData call; every field is reset at the start of each call.
 */
public class WorkItemProcessDataValidator extends AbstractProcessDataValidator {

	/**
	 * Ids of declared work item types. verifyWorkItemTypes fills this set and the editor binding
	 * check reads it.
	 */
	private 
	HashSet<String> fWorkItemTypes = new HashSet<String>();

	/**
	 * Category attribute of every type element, which can include null when a type has none;
	 * workflow bindings and custom attribute groups must name one of these.
	 */
	private 
	HashSet<String> fWorkItemCategories = new HashSet<String>();
	
	/**
	 * Categories named by customAttributes elements, compared against fWorkItemCategories in
	 * verifyAll.
	 */
	private
	HashSet<String> fCustomAttributeCategories = new HashSet<String>();
	
	private HashSet<String> fEditorIds = new HashSet<String>();
	private HashSet<String> fTabIds = new HashSet<String>();
	private HashSet<String> fSectionIds = new HashSet<String>();
	/**
	 * Section ids that exist without being declared. They are copied into fSectionIds on each run,
	 * and validateId never reports them as duplicates.
	 */
	private HashSet<String> fPredefinedSectionIds = new HashSet<String>();
	
	/**
	 * Ids declared inside one workflow; actions, resolutions and states are checked only against
	 * the workflow they belong to.
	 */
	class Workflow {
		HashSet<String> actions = new HashSet<String>();
		HashSet<String> resolutions = new HashSet<String>();
		HashSet<String> states = new HashSet<String>();
	}
	
	/**
	 * Maps a workflow id to its declared ids; a second definition with the same id replaces the
	 * first without a warning.
	 */
	private HashMap<String, Workflow> fWorkflowIds = new HashMap<String, Workflow>();
	
	/**
	 * Problems found during one run, in the order found; only the first appears in full in the
	 * thrown message.
	 */
	private List<String> fWarnings = new ArrayList<String>();
	
	public WorkItemProcessDataValidator() {
		fPredefinedSectionIds.add("com.ibm.team.workitem.section.collector_small");
		fPredefinedSectionIds.add("com.ibm.team.workitem.section.collector_wide");
		fPredefinedSectionIds.add("com.ibm.team.workitem.section.history");		
	}
	
	public void validateProcessData(IProjectArea previousArea,
            IProjectArea newArea,
            IRole[] roles)
	                throws ProcessDataValidationException, TeamRepositoryException {
		// Clears everything left from any previous run before reading the new area; the predefined
		// sections are added back because fSectionIds was just cleared.
		fWorkItemTypes.clear();
		fWorkItemCategories.clear();
		fCustomAttributeCategories.clear();
		fWorkflowIds.clear();
		fEditorIds.clear();
		fTabIds.clear();
		fSectionIds.clear();
		fSectionIds.addAll(fPredefinedSectionIds);
		fWarnings.clear();
		Map<String, IContent> processData = newArea.getProcessData();
		// When the area has no compiled specification under this key, no check runs and no
		// warnings exist, so the method returns normally.
		IContent content = processData.get("com.ibm.team.internal.process.40.compiled.xml");
		if (content != null) {
			String xml = createStringFromContent(content);
			ProcessSpecificationModel model = new ProcessSpecificationModel();
			// initialize reports a parse failure by returning the exception instead of throwing
			// it, so it is wrapped here and validation stops.
			Exception exception = model.initialize(xml);
			if (exception != null) {
				throw new ProcessDataValidationException(exception);
			}
			ProjectConfigurationElement pce = model.getProjectConfiguration();
			if (pce != null) {
				for (Iterator i = pce.getChildElements().iterator(); i.hasNext();) {
					Object object = i.next();
					if (object instanceof ModelElement) {
						ModelElement me = (ModelElement)object;
						String name = me.getName();
						// Sets are not cleared between data elements, so ids from an earlier data
						// element still count as declared, and as duplicates, in a later one.
						if("data".equals(name)) {
							// verify each known configuration data section
							ConfigurationDataElement cde = null;
							// Sections are looked up by id in this fixed order because later
							// checks read what earlier ones recorded. Workflow bindings and
							// approval tracking need fWorkflowIds from verifyWorkflow, and the
							// editor binding needs the type and editor ids. A missing section is
							// skipped.
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.enumerations");
							if (cde != null) {
								verifyEnumerations(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workItemTypes");
							if (cde != null) {
								verifyWorkItemTypes(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workflow");
							if (cde != null) {
								verifyWorkflow(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.editor.configuration.presentations");
							if (cde != null) {
								verifyPresentations(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.queries");
							if (cde != null) {
								verifyQueries(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.workflowBinding");
							if (cde != null) {
								verifyWorkflowBinding(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.configuration.approvalTracking");
							if (cde != null) {
								verifyApprovalTracking(cde.getElements());
							}
							cde = getConfigurationDataElement(me, "com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding");
							if (cde != null) {
								verifyWorkitemTypeEditorIdBinding(cde.getElements());
							}
							// Runs once per data element, after all of that element's sections are
							// recorded.
							verifyAll();
						}
					}
				}
			}
		}
		// Example: with 3 warnings the message is the first warning bound with the count 2 for the
		// others; with 1 warning it is that warning alone.
		int n = fWarnings.size();
		if (n > 0) {
			String msg = fWarnings.get(0);
			if (n > 1) {
				msg =  com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.MORE_ERRORS"), msg, n-1);
			}
			throw new ProcessDataValidationException(msg);
		}
	}

	/**
	 * Records each type's id through validateId, which reports a missing, empty or duplicate id,
	 * and records the type's category. customAttributes elements add only their category, which
	 * verifyAll checks later. Elements with other names are ignored.
	 */
	private void verifyWorkItemTypes(IProcessConfigurationElement[] cde) {
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];
			String name = configurationDataElement.getName();
			if ("type".equals(name)) {
				validateId(configurationDataElement,fWorkItemTypes,Messages.getClientString("WorkItemProcessDataValidator.WORKITEM_TYPE"));
				fWorkItemCategories.add(configurationDataElement.getAttribute("category"));
			} else if ("customAttributes".equals(name)) {
				fCustomAttributeCategories.add(configurationDataElement.getAttribute("category"));
			}
		}
	}

	/**
	 * An unknown workflowId gives one warning and skips the action check, since there is no action
	 * set to search; otherwise workflowAction must be one of that workflow's actions.
	 */
	private void verifyApprovalTracking(IProcessConfigurationElement[] cde) {
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];
			String workflow = configurationDataElement.getAttribute("workflowId");
			Workflow wf = fWorkflowIds.get(workflow);
			if (wf == null) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_WORKFLOW"),workflow));
			}
			String action = configurationDataElement.getAttribute("workflowAction");
			if (wf != null && !wf.actions.contains(action)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_ACTION"),action));				
			}
		}
		
	}

	/**
	 * Two passes let an editor refer to a tab, or a tab to a section, declared later in the same
	 * list. The first pass records editor, tab and section ids. The second checks each editor
	 * child's tabId against the tab ids, and each tab child's sectionId against the section ids,
	 * which also hold the predefined sections.
	 */
	private void verifyPresentations(IProcessConfigurationElement[] cde) {
		// first collect definitions
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];
			if ("editor".equals(configurationDataElement.getName())) {
				validateId(configurationDataElement,fEditorIds,Messages.getClientString("WorkItemProcessDataValidator.EDITOR"));
			}
			if ("tab".equals(configurationDataElement.getName())) {
				validateId(configurationDataElement,fTabIds,Messages.getClientString("WorkItemProcessDataValidator.EDITOR_TAB"));
			}
			if ("section".equals(configurationDataElement.getName())) {
				validateId(configurationDataElement,fSectionIds,Messages.getClientString("WorkItemProcessDataValidator.EDITOR_SECTION"));
			}
		}
		// next check bindings
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];
			if ("editor".equals(configurationDataElement.getName())) {
				IProcessConfigurationElement[] tabs = configurationDataElement.getChildren();
				for (int k=0; k<tabs.length; k++) {
					String tab = tabs[k].getAttribute("tabId");
					if (!fTabIds.contains(tab)) {
						postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_TAB"),tab));
					}
				}
			}
			if ("tab".equals(configurationDataElement.getName())) {
				IProcessConfigurationElement[] tabs = configurationDataElement.getChildren();
				for (int k=0; k<tabs.length; k++) {
					String section = tabs[k].getAttribute("sectionId");
					if (!fSectionIds.contains(section)) {
						postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_SECTION"),section));
					}
				}
			}
		}
	}

	/**
	 * Each binding must name a declared work item type and a declared editor; each check can post
	 * its own warning. This relies on verifyWorkItemTypes and verifyPresentations having run
	 * first.
	 */
	private void verifyWorkitemTypeEditorIdBinding(IProcessConfigurationElement[] cde) {
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];

			String workitemType = configurationDataElement.getAttribute("workitemType");
			if (!fWorkItemTypes.contains(workitemType)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_WORKITEM_TYPE"),workitemType));
			}			
			
			String editorId = configurationDataElement.getAttribute("editorId");
			if (!fEditorIds.contains(editorId)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_EDITOR"),editorId));
			}
		}

	}

	/**
	 * Only workflowDefinition elements with exactly one child are examined. When the child count
	 * differs, the definition's id is still registered, so bindings to it pass. Within that child,
	 * the first loop records ids. The second checks that each action's target state exists, that
	 * each action's child ids are resolutions, and that each state's child ids are actions.
	 */
	private void verifyWorkflow(IProcessConfigurationElement[] cde) {
		// first collect all definitions
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement processConfigurationElement = cde[i];
			if ("workflowDefinition".equals(processConfigurationElement.getName())) {
				Workflow wf = new Workflow();
				fWorkflowIds.put(processConfigurationElement.getAttribute("id"), wf);
				IProcessConfigurationElement[] workflowElements = processConfigurationElement.getChildren();
				if (workflowElements.length==1) {
					IProcessConfigurationElement workflow = workflowElements[0];
					IProcessConfigurationElement[] children = workflow.getChildren();
					for (int j=0; j<children.length; j++) {
						IProcessConfigurationElement child = children[j];
						if ("action".equals(child.getName())) {
							validateId(child,wf.actions,Messages.getClientString("WorkItemProcessDataValidator.WORKFLOW_ACTION"));
						}
						if ("resolution".equals(child.getName())) {
							validateId(child,wf.resolutions,Messages.getClientString("WorkItemProcessDataValidator.WORKFLOW_RESOLUTION"));
						}
						if ("state".equals(child.getName())) {
							validateId(child,wf.states,Messages.getClientString("WorkItemProcessDataValidator.WORKFLOW_STATE"));
						}
					}		
					// next check references
					for (int j=0; j<children.length; j++) {
						IProcessConfigurationElement child = children[j];
						if ("action".equals(child.getName())) {						
							String state = child.getAttribute("state");
							if (!wf.states.contains(state)) {
								postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_STATE_IN_WORKFLOW"),state));
							}
							
							IProcessConfigurationElement[] resolutions = child.getChildren();
							for (int k=0; k < resolutions.length; k++) {
								String resolutionId = resolutions[k].getAttribute("id");						
								if (!wf.resolutions.contains(resolutionId)) {
									postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_RESOLUTION_IN_WORKFLOW"),resolutionId));
								}
							}
						}
						if ("state".equals(child.getName())) {
							IProcessConfigurationElement[] actions = child.getChildren();
							for (int k=0; k<actions.length; k++) {
								String actionId = actions[k].getAttribute("id");
								if (!wf.actions.contains(actionId)) {
									postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_ACTION_IN_WORKFLOW"),actionId));
								}
							}
						}
					}
					// The start, reopen and resolve action ids are optional: a null attribute is
					// skipped, but any value given must be an action of this workflow.
					String startAction = workflow.getAttribute("startActionId");
					if (startAction != null && !wf.actions.contains(startAction)) {
						postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_START_ACTION"),startAction));							
					}						
					String reopenAction = workflow.getAttribute("reopenActionId");
					if (reopenAction != null && !wf.actions.contains(reopenAction)) {
						postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_REOPEN_ACTION"),reopenAction));							
					}							
					String resolveAction = workflow.getAttribute("resolveActionId");
					if (resolveAction != null && !wf.actions.contains(resolveAction)) {
						postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_RESOLVE_ACTION"),resolveAction));							
					}								
				}
			}
		}
			
	}

	/**
	 * Each binding is checked against data from earlier sections: its category must come from a
	 * declared type, and its workflow id must be in fWorkflowIds.
	 */
	private void verifyWorkflowBinding(IProcessConfigurationElement[] cde) {
		// check references
		for (int i=0; i<cde.length; i++) {
			IProcessConfigurationElement configurationDataElement = cde[i];
			
			String category = configurationDataElement.getAttribute("workItemCategoryId");
			if (!fWorkItemCategories.contains(category)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_WORKITEM_CATEGORY"),category));
			}
			
			String workflow = configurationDataElement.getAttribute("workflowId");
			if (fWorkflowIds.get(workflow)==null) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_WORKFLOW_IN_WORKFLOW_BINDING"),workflow));
			}

		}
	}

	private void verifyEnumerations(IProcessConfigurationElement[] cde) {
		
	}

	
	private void verifyQueries(IProcessConfigurationElement[] cde) {
		
	}
	
	/**
	 * Example: a customAttributes element with category X, where no type has category X, produces
	 * one warning for X. Because the categories are held in a set, X is reported once however many
	 * such elements name it.
	 */
	private void verifyAll() {
		for (Iterator<String> i = fCustomAttributeCategories.iterator(); i.hasNext();) {
			String name = i.next();
			if (!fWorkItemCategories.contains(name)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.UNDEFINED_WORKITEM_CATEGORY_IN_CUSTOM_ATTRIBUTE"),name));
			}			
		}
	}

	/**
	 * Reports a missing id and an empty id separately, then a duplicate unless the id is a
	 * predefined section id, whichever set is passed. The id is added in every case, so a null id
	 * is stored too, and a second null is also reported as a duplicate. Example: a section
	 * declaring the predefined history id passes, but a second state with the same id in one
	 * workflow is reported.
	 */
	private void validateId(
			IProcessConfigurationElement configurationDataElement, HashSet<String> set, String message) {
			String id = configurationDataElement.getAttribute("id");
			if (id==null) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.ID_UNDEFINED"),message));				
			}
			if (id != null && id.length() == 0) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.ID_IS_EMPTY"),message));
			}
			if (set.contains(id) && !fPredefinedSectionIds.contains(id)) {
				postWarning(com.ibm.team.repository.common.util.NLS.bind(Messages.getClientString("WorkItemProcessDataValidator.ID_ALREADY_DEFINED"),
						message, id));				
			}
			set.add(id);
	}
	
	private void postWarning(String message) {
		fWarnings.add(message);
	}
	
	/**
	 * Returns the first child that is a ConfigurationDataElement named configuration-data whose id
	 * attribute equals the given id, or null when none matches; an absent id attribute fails the
	 * comparison.
	 */
	private ConfigurationDataElement getConfigurationDataElement(ModelElement me, String id) {

		// iterate on objects children
		for (Iterator meIterator = me.getChildElements().iterator(); meIterator.hasNext();) {
			Object object = meIterator.next();
			if (object instanceof ConfigurationDataElement) {
				ConfigurationDataElement cde = (ConfigurationDataElement) object;
				if ("configuration-data".equals(cde.getName())) {
					if (id.equals(cde.getAttribute("id"))) {
						return cde;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the whole stored content into memory through the content service, then decodes the
	 * bytes with the content's own character encoding; an unsupported encoding is rethrown as
	 * TeamRepositoryException.
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		IContentService service = getContext().getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
