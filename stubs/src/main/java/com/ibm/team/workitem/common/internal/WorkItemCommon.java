// Stand-in for the host platform's WorkItemCommon: the work item library over the repository and the project areas' process configuration (work item types, attributes, workflows, categories, attachments).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.ItemProfile;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class WorkItemCommon implements IWorkItemCommon {

	private final ICommonServiceContext fServiceContext;

	public WorkItemCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	/** The auditable library itself: a served library (a proxy of the service) answers it as its own peer. */
	public IAuditableCommon getAuditableCommon() {
		IAuditableCommon common = fServiceContext.getService(IAuditableCommon.class);
		IAuditableCommon peer = common == null || common instanceof AuditableCommon ? null : common.getPeer(IAuditableCommon.class);
		return peer instanceof AuditableCommon ? peer : common;
	}

	public static String getSaveWorkItemName() {
		return "com.ibm.team.workitem.operation.workItemSave"; //$NON-NLS-1$
	}

	public ICategoryHandle findCategoryById2(IProjectAreaHandle arg0, CategoryId arg1, Object arg2) {
		for (ICategory category : findCategories(arg0, null, null))
			if (arg1 != null && arg1.equals(category.getCategoryId()))
				return (ICategoryHandle) category.getItemHandle();
		return null;
	}

	/** All the workflows of the project area's workflow configuration. */
	public com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos findCombinedWorkflowInfos(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		final java.util.List<com.ibm.team.workitem.common.workflow.IWorkflowInfo> infos = new java.util.ArrayList<com.ibm.team.workitem.common.workflow.IWorkflowInfo>();
		for (com.ibm.team.process.common.IProcessConfigurationElement definition : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.workflow")) //$NON-NLS-1$
			for (com.ibm.team.process.common.IProcessConfigurationElement workflow : getChildren(definition, "workflow")) //$NON-NLS-1$
				infos.add(new com.ibm.team.workitem.common.internal.workflow.WorkflowInfo(definition.getAttribute("id"), workflow)); //$NON-NLS-1$
		return new com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos() {
			@SuppressWarnings("unchecked")
			public com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>[] getStateIds(int groups) {
				java.util.Set<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>> states = new java.util.LinkedHashSet<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>>();
				for (com.ibm.team.workitem.common.workflow.IWorkflowInfo info : infos)
					states.addAll(java.util.Arrays.asList(info.getStateIds(groups)));
				return states.toArray(new com.ibm.team.workitem.common.model.Identifier[states.size()]);
			}

			/** The state's name in the first workflow that has it. */
			public String getStateName(com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState> state) {
				for (com.ibm.team.workitem.common.workflow.IWorkflowInfo info : infos)
					if (info.getStateName(state) != null)
						return info.getStateName(state);
				return null;
			}

			public java.util.List<com.ibm.team.workitem.common.workflow.IWorkflowInfo> getWorkflowInfos() {
				return infos;
			}
		};
	}

	private final WorkItemTypeManager fWorkItemTypeManager = new WorkItemTypeManager(this);

	public WorkItemTypeManager getWorkItemTypeManager() {
		return fWorkItemTypeManager;
	}

	/**
	 * The work item configuration of the project areas: an OSLC type is bound to the work item type
	 * of the same identifier where the project area has one; the link type mappings and the custom
	 * state groups are read from its configuration (see linkTypeMappings).
	 */
	public IWorkItemConfiguration getWorkItemConfiguration() {
		return new ProcessConfigurationManager() {
			public String getOSLCTypeBinding(IProjectAreaHandle projectArea, String oslcType, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				com.ibm.team.workitem.common.model.IWorkItemType type = oslcType == null ? null : findWorkItemType(projectArea, oslcType, monitor);
				return type == null ? null : type.getIdentifier();
			}

			public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) {
				return !getCachedOSLCLinkTypeMappings(projectArea).isEmpty();
			}

			public java.util.Map<String, String> getOSLCLinkTypeMappings(IAuditableCommon auditableCommon, IProjectArea projectArea, IProgressMonitor monitor) {
				return linkTypeMappings(projectArea);
			}

			public String getMappedConfigurationManagementAttributeByLinkType(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, String linkType) {
				return getCachedOSLCLinkTypeMappings(projectArea).get(linkType);
			}

			/** The mappings of the project area's current state. */
			public java.util.Map<String, String> getCachedOSLCLinkTypeMappings(IProjectAreaHandle projectArea) {
				return linkTypeMappings((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectArea.getItemId(), null));
			}

			public java.util.Map<String, String> getConfigurationManagementContextMap(IProjectAreaHandle projectArea, java.util.List<String> keys) {
				return new java.util.HashMap<String, String>();
			}

			/** The project area's state groups configuration: "stateGroup" elements with their "id", "state" and "resolution" children with "id". */
			public StateGroups getStateGroups(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				java.util.Map<String, StateGroups.StateGroup> groups = new java.util.HashMap<String, StateGroups.StateGroup>();
				for (com.ibm.team.process.common.IProcessConfigurationElement group : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.stateGroups")) { //$NON-NLS-1$
					java.util.List<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>> states = new java.util.ArrayList<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>>();
					for (com.ibm.team.process.common.IProcessConfigurationElement state : getChildren(group, "state")) //$NON-NLS-1$
						states.add(com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IState.class, state.getAttribute("id"))); //$NON-NLS-1$
					java.util.List<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IResolution>> resolutions = new java.util.ArrayList<com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IResolution>>();
					for (com.ibm.team.process.common.IProcessConfigurationElement resolution : getChildren(group, "resolution")) //$NON-NLS-1$
						resolutions.add(com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IResolution.class, resolution.getAttribute("id"))); //$NON-NLS-1$
					groups.put(group.getAttribute("id"), new StateGroups.StateGroup(states, resolutions)); //$NON-NLS-1$
				}
				return new StateGroups(groups);
			}
		};
	}

	/** Saves the category as a save request of its own (see save); answers the saved state. */
	public ICategory saveCategory(ICategory arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO parameter = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.getSaveParameters().add(com.ibm.team.workitem.common.internal.util.Utils.createSaveParameter(arg0, null, null, java.util.Collections.<String> emptySet()));
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO result = save("saveCategory", parameter, arg1); //$NON-NLS-1$
		com.ibm.team.workitem.common.internal.util.Utils.checkSaveResult(getAuditableCommon().getOrigin(), result);
		return (ICategory) result.getSaveResults().get(0).getUpdatedState();
	}

	/** Stores the built-in (and configured custom) attributes of the project area, where not yet stored. */
	/**
	 * Stores the attributes of the project area: the built-in ones again where the store no longer
	 * holds them (a migration drops them and has them created anew); a dropped custom one is forgotten.
	 */
	public void createBuiltInAttributes(IProjectAreaHandle arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.service.IRepositoryItemService items = getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		synchronized (ATTRIBUTES) {
			java.util.List<com.ibm.team.workitem.common.model.IAttribute> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttribute>();
			for (com.ibm.team.workitem.common.model.IAttribute attribute : attributes(arg0))
				if (items.itemExists(attribute))
					result.add(attribute);
				else if (attribute.isBuiltIn())
					result.add((com.ibm.team.workitem.common.model.IAttribute) items.saveItem(attribute));
			cache(arg0, result);
		}
	}

	public void flushCaches(IProjectAreaHandle arg0) {
		}

	public <T> T getService(Class<T> type) {
		return fServiceContext.getService(type);
	}

	/** The enumeration of that id in the project area; null where there is none. */
	/**
	 * The enumeration of that attribute type that the project area stores (IEnumerationService: a
	 * persisted one, its literals in their order), else the one in its enumerations configuration
	 * ("enumeration" with its "attributeTypeId", "literal" children with "id" and "name", archived ones
	 * marked "archived"); null where it has none.
	 */
	public com.ibm.team.workitem.common.model.IEnumeration<? extends com.ibm.team.workitem.common.model.ILiteral> internalResolveEnumeration(IProjectAreaHandle projectArea, String enumerationId, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		enumerationId = com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(enumerationId); // a list of an enumeration: its enumeration
		IEnumerationService enumerations = getService(IEnumerationService.class);
		for (com.ibm.team.workitem.common.internal.enumeration.Enumeration stored : enumerations == null ? new com.ibm.team.workitem.common.internal.enumeration.Enumeration[0] : enumerations.resolveEnumerations(projectArea)) {
			if (!enumerationId.equals(stored.getIdentifier()))
				continue;
			java.util.List<com.ibm.team.workitem.common.model.ILiteral> literals = new java.util.ArrayList<com.ibm.team.workitem.common.model.ILiteral>();
			java.util.Set<com.ibm.team.workitem.common.model.ILiteral> archived = new java.util.HashSet<com.ibm.team.workitem.common.model.ILiteral>();
			for (com.ibm.team.workitem.common.internal.enumeration.Literal literal : stored.getLiterals()) {
				com.ibm.team.workitem.common.model.ILiteral item = literal(enumerationId, projectArea, literal.getIdentifier(), literal.getName(), literals.size());
				literals.add(item);
				if (literal.isArchived())
					archived.add(item);
			}
			return enumeration(literals, archived, stored.getExternalValue(), true);
		}
		for (com.ibm.team.process.common.IProcessConfigurationElement element : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.enumerations")) { //$NON-NLS-1$
			if (!"enumeration".equals(element.getName()) || !enumerationId.equals(element.getAttribute("attributeTypeId"))) //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			java.util.List<com.ibm.team.workitem.common.model.ILiteral> literals = new java.util.ArrayList<com.ibm.team.workitem.common.model.ILiteral>();
			java.util.Set<com.ibm.team.workitem.common.model.ILiteral> archived = new java.util.HashSet<com.ibm.team.workitem.common.model.ILiteral>();
			for (com.ibm.team.process.common.IProcessConfigurationElement literal : getChildren(element, "literal")) { //$NON-NLS-1$
				com.ibm.team.workitem.common.model.ILiteral item = literal(enumerationId, projectArea, literal.getAttribute("id"), literal.getAttribute("name"), literals.size()); //$NON-NLS-1$ //$NON-NLS-2$
				literals.add(item);
				if ("true".equals(literal.getAttribute("archived"))) { //$NON-NLS-1$ //$NON-NLS-2$
					archived.add(item);
					((com.ibm.team.workitem.common.internal.model.ConfigurationItem) item).setArchived(true);
				}
			}
			return enumeration(literals, archived, element.getAttribute("externalValue"), false); //$NON-NLS-1$
		}
		return null;
	}

	/** An enumeration of the literals, those archived among them, its external value, persisted or configured. */
	private static com.ibm.team.workitem.common.model.IEnumeration<com.ibm.team.workitem.common.model.ILiteral> enumeration(final java.util.List<com.ibm.team.workitem.common.model.ILiteral> literals,
			final java.util.Set<com.ibm.team.workitem.common.model.ILiteral> archived, final String externalValue, final boolean persisted) {
			return new com.ibm.team.workitem.common.model.IEnumeration<com.ibm.team.workitem.common.model.ILiteral>() {
				public com.ibm.team.workitem.common.model.ILiteral findEnumerationLiteral(com.ibm.team.workitem.common.model.Identifier<? extends com.ibm.team.workitem.common.model.ILiteral> id, boolean includeArchived) {
					for (com.ibm.team.workitem.common.model.ILiteral literal : getEnumerationLiterals(includeArchived))
						if (id != null && literal.getIdentifier2().getStringIdentifier().equals(id.getStringIdentifier()))
							return literal;
					return null;
				}
				public boolean isPersisted() {
					return persisted;
				}
				public java.util.List<com.ibm.team.workitem.common.model.ILiteral> getEnumerationLiterals(boolean includeArchived) {
					java.util.List<com.ibm.team.workitem.common.model.ILiteral> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.ILiteral>(literals);
					if (!includeArchived)
						result.removeAll(archived);
					return result;
				}
				/** The literal of the id, archived or not: a work item may still hold an archived literal. */
				public com.ibm.team.workitem.common.model.ILiteral findEnumerationLiteral(com.ibm.team.workitem.common.model.Identifier<? extends com.ibm.team.workitem.common.model.ILiteral> id) {
					return findEnumerationLiteral(id, true);
				}
				/** Every literal, archived or not (a work item may still hold one); callers ask for archived ones left out. */
				public java.util.List<com.ibm.team.workitem.common.model.ILiteral> getEnumerationLiterals() {
					return getEnumerationLiterals(true);
				}
				public String getExternalValue() {
					return externalValue;
				}
			};
	}

	public java.util.List<com.ibm.team.workitem.common.model.IWorkItemHandle> findWorkItemsById(java.util.List<Integer> ids, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.workitem.common.model.IWorkItemHandle> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IWorkItemHandle>();
		for (Integer id : ids) {
			com.ibm.team.workitem.common.model.IWorkItem workItem = findWorkItemById(id.intValue(), com.ibm.team.workitem.common.model.ItemProfile.<com.ibm.team.workitem.common.model.IWorkItem>createFullProfile(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE), monitor);
			if (workItem != null)
				result.add((com.ibm.team.workitem.common.model.IWorkItemHandle) com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE.createItemHandle(workItem.getItemId(), null));
		}
		return result;
	}

	public com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager getQuickInformationConfigurationManager() {
		return new com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager() {
			/**
			 * The "entry" elements (kind, title, "property" children with name and value) of the project area's
			 * "quickInformation" configuration of that id, or of its first one for a null id.
			 */
			@Override
			public java.util.List<QuickInformationConfigurationEntry> getQuickInformationEntries(IProjectAreaHandle projectArea, String configurationId, org.eclipse.core.runtime.IProgressMonitor monitor) {
				java.util.List<QuickInformationConfigurationEntry> result = new java.util.ArrayList<QuickInformationConfigurationEntry>();
				try {
					for (com.ibm.team.process.common.IProcessConfigurationElement configuration : getConfigurationElements(projectArea, "com.ibm.team.workitem.editor.configuration.quickInformation")) { //$NON-NLS-1$
						if (configurationId != null && !configurationId.equals(configuration.getAttribute("id"))) //$NON-NLS-1$
							continue;
						for (com.ibm.team.process.common.IProcessConfigurationElement entry : getChildren(configuration, "entry")) { //$NON-NLS-1$
							java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
							for (com.ibm.team.process.common.IProcessConfigurationElement property : getChildren(entry, "property")) //$NON-NLS-1$
								properties.put(property.getAttribute("name"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
							result.add(new QuickInformationConfigurationEntry(entry.getAttribute("kind"), entry.getAttribute("title"), properties)); //$NON-NLS-1$ //$NON-NLS-2$
						}
						break;
					}
				} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
					throw new IllegalStateException(e);
				}
				return result;
			}
		};
	}

	/** A new attachment of the project area, not yet stored. */
	public com.ibm.team.workitem.common.model.IAttachment createAttachment(IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.model.IAttachment attachment = (com.ibm.team.workitem.common.model.IAttachment) com.ibm.team.workitem.common.model.IAttachment.ITEM_TYPE.createItem();
		((com.ibm.team.workitem.common.internal.model.Attachment) attachment).setProjectArea(projectArea);
		return attachment;
	}

	/** The stored attachment of that id, resolved in the profile; null when there is none. */
	public com.ibm.team.workitem.common.model.IAttachment findAttachmentById(int id, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.IAttachment> profile, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (Object item : ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(getService(com.ibm.team.repository.service.IRepositoryItemService.class))).select(item -> item instanceof com.ibm.team.workitem.common.model.IAttachment && ((com.ibm.team.workitem.common.model.IAttachment) item).getId() == id))
			return getAuditableCommon().resolveAuditable((com.ibm.team.workitem.common.model.IAttachmentHandle) ((com.ibm.team.workitem.common.model.IAttachment) item).getItemHandle(), profile, monitor);
		return null;
	}

	/** Stores the attachment in the repository and answers the stored state. */
	public com.ibm.team.workitem.common.model.IAttachment saveAttachment(com.ibm.team.workitem.common.model.IAttachment attachment, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return saveAttachment(attachment, null, monitor);
	}

	/** The ids of the attributes that must have a value in the work item's current state. */
	public java.util.List<String> findRequiredProperties(com.ibm.team.workitem.common.model.IWorkItem workItem, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return configuredAttributes(workItem, null, "com.ibm.team.workitem.advisor.requiredAttributes"); //$NON-NLS-1$
	}

	/** A new custom attribute of the project area, not yet stored. */
	public com.ibm.team.workitem.common.model.IAttribute createNewAttribute(IProjectAreaHandle projectArea, String identifier, String attributeType, String fullTextKind, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.internal.model.impl.AttributeImpl attribute = new com.ibm.team.workitem.common.internal.model.impl.AttributeImpl(projectArea, identifier, attributeType, identifier, false);
		attribute.setFullTextKind(fullTextKind);
		return attribute;
	}

	/** Stores the attribute: a new one joins the project area's attributes, a stored one takes its place there. */
	public com.ibm.team.workitem.common.model.IAttribute saveAttribute(com.ibm.team.workitem.common.model.IAttribute attribute, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		synchronized (ATTRIBUTES) {
			java.util.List<com.ibm.team.workitem.common.model.IAttribute> attributes = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttribute>(attributes(attribute.getProjectArea()));
			com.ibm.team.workitem.common.model.IAttribute saved = (com.ibm.team.workitem.common.model.IAttribute) getService(com.ibm.team.repository.service.IRepositoryItemService.class).saveItem(attribute);
			attributes.removeIf(each -> each.sameItemId(saved));
			attributes.add(saved);
			cache(attribute.getProjectArea(), attributes);
			return saved;
		}
	}

	public com.ibm.team.workitem.common.internal.WorkItemCommon getInternal() {
		return this;
	}

	/**
	 * The editor presentation bound to the work item's type ("workitemTypeEditorIdBinding"), read from the
	 * "editor", "tab" and "section" elements of the project area's presentations configuration; one with
	 * no tabs where the type has no binding.
	 */
	public com.ibm.team.workitem.common.internal.presentations.EditorPresentation getEditorPresentation(com.ibm.team.workitem.common.model.IWorkItem workItem, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IProcessConfigurationElement binding : getConfigurationElements(workItem.getProjectArea(), "com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding")) //$NON-NLS-1$
			if (workItem.getWorkItemType().equals(binding.getAttribute("workitemType"))) //$NON-NLS-1$
				return readEditorPresentation(workItem.getProjectArea(), binding.getAttribute("editorId")); //$NON-NLS-1$
		return getEditorPresentation(null, workItem.getProjectArea(), null, monitor);
	}

	/** The editor's tabs by editor id, each tab's sections by tab id and each section's presentations by section id. */
	private com.ibm.team.workitem.common.internal.presentations.EditorPresentation readEditorPresentation(IProjectAreaHandle projectArea, final String editorId) throws com.ibm.team.repository.common.TeamRepositoryException {
		final java.util.Map<String, java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>> map = new java.util.HashMap<String, java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>>();
		final java.util.Map<String, String> tabLayouts = new java.util.HashMap<String, String>();
		java.util.Map<String, com.ibm.team.process.common.IProcessConfigurationElement> tabs = new java.util.HashMap<String, com.ibm.team.process.common.IProcessConfigurationElement>();
		java.util.Map<String, com.ibm.team.process.common.IProcessConfigurationElement> sections = new java.util.HashMap<String, com.ibm.team.process.common.IProcessConfigurationElement>();
		com.ibm.team.process.common.IProcessConfigurationElement editor = null;
		for (com.ibm.team.process.common.IProcessConfigurationElement element : getConfigurationElements(projectArea, "com.ibm.team.workitem.editor.configuration.presentations")) { //$NON-NLS-1$
			String id = element.getAttribute("id"); //$NON-NLS-1$
			if ("tab".equals(element.getName())) //$NON-NLS-1$
				tabs.put(id, element);
			else if ("section".equals(element.getName())) //$NON-NLS-1$
				sections.put(id, element);
			else if ("editor".equals(element.getName()) && editorId.equals(id)) //$NON-NLS-1$
				editor = element;
		}
		if (editor == null)
			return null;
		java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor> tabList = new java.util.ArrayList<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>();
		for (com.ibm.team.process.common.IProcessConfigurationElement tabRef : getChildren(editor, "tab")) { //$NON-NLS-1$
			com.ibm.team.process.common.IProcessConfigurationElement tab = tabs.get(tabRef.getAttribute("tabId")); //$NON-NLS-1$
			if (tab == null)
				continue;
			String tabId = tab.getAttribute("id"); //$NON-NLS-1$
			tabList.add(new com.ibm.team.workitem.common.internal.presentations.TabDescriptor(tabId, tab.getAttribute("title"))); //$NON-NLS-1$
			tabLayouts.put(tabId, tabRef.getAttribute("layout") != null ? tabRef.getAttribute("layout") : tab.getAttribute("layout")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor> sectionList = new java.util.ArrayList<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>();
			for (com.ibm.team.process.common.IProcessConfigurationElement sectionRef : getChildren(tab, "section")) { //$NON-NLS-1$
				String sectionId = sectionRef.getAttribute("sectionId"); //$NON-NLS-1$
				com.ibm.team.process.common.IProcessConfigurationElement section = sections.get(sectionId);
				String slot = sectionRef.getAttribute("slot") != null || section == null ? sectionRef.getAttribute("slot") : section.getAttribute("slot"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sectionList.add(new com.ibm.team.workitem.common.internal.presentations.SectionDescriptor(sectionId, section == null ? null : section.getAttribute("title"), slot)); //$NON-NLS-1$
				java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor> presentations = new java.util.ArrayList<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>();
				for (com.ibm.team.process.common.IProcessConfigurationElement presentation : section == null ? new java.util.ArrayList<com.ibm.team.process.common.IProcessConfigurationElement>() : getChildren(section, "presentation")) { //$NON-NLS-1$
					String attributeId = presentation.getAttribute("attributeId"); //$NON-NLS-1$
					String kind = presentation.getAttribute("kind"); //$NON-NLS-1$
					String id = presentation.getAttribute("id") != null ? presentation.getAttribute("id") : attributeId != null ? attributeId : kind; //$NON-NLS-1$ //$NON-NLS-2$
					com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor descriptor = new com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor(id, kind, attributeId == null ? null : com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, attributeId), presentation.getAttribute("title"), presentation.getAttribute("description")); //$NON-NLS-1$ //$NON-NLS-2$
					for (com.ibm.team.process.common.IProcessConfigurationElement property : getChildren(presentation, "property")) // its properties: key and value (e.g. a checkbox list's "enumeration") //$NON-NLS-1$
						descriptor.getProperties().put(property.getAttribute("key"), property.getAttribute("value")); //$NON-NLS-1$ //$NON-NLS-2$
					presentations.add(descriptor);
				}
				map.put(sectionId, presentations);
			}
			map.put(tabId, sectionList);
		}
		map.put(editorId, tabList);
		return new com.ibm.team.workitem.common.internal.presentations.EditorPresentation() {
			public java.util.Map<String, java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>> getPresentationsMap() {
				return map;
			}
			public String getEditorLayout() {
				return editorId;
			}
			public java.util.Map<String, String> getTabLayouts() {
				return tabLayouts;
			}
			public String getPresentationId() {
				return editorId;
			}
		};
	}

	/**
	 * The editor presentation that the project area binds to the work item type for the target ("workitemTypeEditorIdBinding"
	 * with that "target" attribute, none for a null target), with the tab holding each element; without such a binding, one
	 * with no presentations.
	 */
	public com.ibm.team.workitem.common.internal.presentations.EditorPresentation getEditorPresentation(final String presentationId, com.ibm.team.process.common.IProjectAreaHandle projectArea, String workItemTypeId, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IProcessConfigurationElement binding : getConfigurationElements(projectArea, "com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding")) { //$NON-NLS-1$
			final com.ibm.team.workitem.common.internal.presentations.EditorPresentation editor = !java.util.Objects.equals(workItemTypeId, binding.getAttribute("workitemType")) || !java.util.Objects.equals(presentationId, binding.getAttribute("target")) ? null : readEditorPresentation(projectArea, binding.getAttribute("editorId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (editor != null)
				return new com.ibm.team.workitem.common.internal.presentations.EditorPresentation() {
					public java.util.Map<String, java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>> getPresentationsMap() {
						return editor.getPresentationsMap();
					}
					public String getEditorLayout() {
						return editor.getEditorLayout();
					}
					public java.util.Map<String, String> getTabLayouts() {
						return editor.getTabLayouts();
					}
					public String getPresentationId() {
						return editor.getPresentationId();
					}
					public String getBindingElementType() {
						return "editor"; //$NON-NLS-1$
					}
					public String getTabForElementId(String elementId) {
						for (com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor tab : getPresentationsMap().get(getPresentationId()))
							if (holds(tab, elementId))
								return tab.getElementId();
						return null;
					}
					private boolean holds(com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor element, String elementId) {
						if (element.getElementId() != null && element.getElementId().equals(elementId))
							return true;
						java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor> children = element instanceof com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor ? null : getPresentationsMap().get(element.getElementId());
						if (children != null)
							for (com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor child : children)
								if (holds(child, elementId))
									return true;
						return false;
					}
				};
		}
		return new com.ibm.team.workitem.common.internal.presentations.EditorPresentation() {
			public java.util.Map<String, java.util.List<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>> getPresentationsMap() {
				return java.util.Collections.singletonMap(presentationId, new java.util.ArrayList<com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor>());
			}
			public String getEditorLayout() {
				return null;
			}
			public java.util.Map<String, String> getTabLayouts() {
				return java.util.Collections.emptyMap();
			}
			public String getPresentationId() {
				return presentationId;
			}
		};
	}

	public void clearConfigurationCaches(com.ibm.team.process.common.IProjectAreaHandle projectArea) throws com.ibm.team.repository.common.TeamRepositoryException {
	}

	public void internalClearConfigurationCaches(com.ibm.team.process.common.IProjectAreaHandle projectArea) {
	}

	/**
	 * In this stub the body is empty, so the attachment stays stored. The platform's
	 * IWorkItemCommon.deleteAttachment deletes it.
	 */
	public void deleteAttachment(com.ibm.team.workitem.common.model.IAttachmentHandle attachment, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
	}

	public com.ibm.team.workitem.common.ILinkConfigurationContext createLinkConfigurationContext(java.util.Map<String, String> configuration) {
		return null;
	}

	/**
	 * The team area that the category is associated with (the first one; the iteration does not
	 * choose among several here); null without a category or an associated team area.
	 */
	public com.ibm.team.process.common.ITeamAreaHandle findTeamArea(ICategoryHandle category, com.ibm.team.process.common.IIterationHandle iteration, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (category == null)
			return null;
		ICategory resolved = getAuditableCommon().resolveAuditable(category, com.ibm.team.workitem.common.model.ItemProfile.<ICategory>createFullProfile(ICategory.ITEM_TYPE), monitor);
		java.util.List<com.ibm.team.process.common.ITeamAreaHandle> teamAreas = resolved.getAssociatedTeamAreas();
		return teamAreas == null || teamAreas.isEmpty() ? null : teamAreas.get(0);
	}

	/**
	 * Saves the attachment as a save request of its own (see save), so that the save participants
	 * give it its number, creator and creation date; answers the saved state. The team area (the
	 * attachment's access context) is not kept by the stand-in.
	 */
	public com.ibm.team.workitem.common.model.IAttachment saveAttachment(com.ibm.team.workitem.common.model.IAttachment attachment, com.ibm.team.process.common.ITeamAreaHandle teamArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO parameter = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.getSaveParameters().add(com.ibm.team.workitem.common.internal.util.Utils.createSaveParameter(attachment, null, null, java.util.Collections.<String> emptySet()));
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO result = save("saveAttachment", parameter, monitor); //$NON-NLS-1$
		com.ibm.team.workitem.common.internal.util.Utils.checkSaveResult(getAuditableCommon().getOrigin(), result);
		return (com.ibm.team.workitem.common.model.IAttachment) result.getSaveResults().get(0).getUpdatedState();
	}

	/**
	 * The attribute value provider configurations of the project area, by provider type and id: in the stand-in
	 * process's own layout, the elements named by a provider type's id (as "valueSetProvider", with "id") in the
	 * configuration data "com.ibm.team.workitem.configuration.providers".
	 */
	public com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager.ProviderDefinitions getAllProviderConfigurations(IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager.ProviderDefinitions definitions = new com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager.ProviderDefinitions();
		for (com.ibm.team.process.common.IProcessConfigurationElement element : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.providers")) //$NON-NLS-1$
			for (com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType type : com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType.values())
				if (type.getId().equals(element.getName()))
					definitions.add(type, element.getAttribute("id"), new com.ibm.team.workitem.common.internal.util.AttributesAdvisorHelper.ElementConfiguration(element)); //$NON-NLS-1$
		return definitions;
	}

	/** Whether scripts stored as process attachments may run: the work item repository service's setting. */
	public boolean allowProcessScripts(org.eclipse.core.runtime.IProgressMonitor monitor) {
		try {
			return getService(IWorkItemRepositoryService.class).allowProcessScripts();
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The script process attachments of the project area: those whose path ends in ".js". */
	public java.util.Collection<com.ibm.team.process.common.IProcessAttachment> getProcessScripts(IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.service.host.ProcessStore process = (com.ibm.team.repository.service.host.ProcessStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(getService(com.ibm.team.process.service.IProcessServerService.class));
		java.util.List<com.ibm.team.process.common.IProcessAttachment> scripts = new java.util.ArrayList<com.ibm.team.process.common.IProcessAttachment>();
		for (Object attachment : process.getProcessAttachments((com.ibm.team.repository.service.host.HostItem) com.ibm.team.repository.service.host.PlatformProxy.unwrap(getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItem(projectArea, null))))
			if (((com.ibm.team.process.common.IProcessAttachment) attachment).getPath().endsWith(".js")) //$NON-NLS-1$
				scripts.add((com.ibm.team.process.common.IProcessAttachment) attachment);
		return scripts;
	}

	/** The script process attachment of that name (or path) in the project area, or null. */
	public com.ibm.team.process.common.IProcessAttachment getProcessScript(IProjectAreaHandle projectArea, String scriptName, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IProcessAttachment script : getProcessScripts(projectArea, monitor))
			if (scriptName.equals(script.getName()) || scriptName.equals(script.getPath()))
				return script;
		return null;
	}

	/** The stored deliverables of the project area (archived ones too where arg1 is true). */
	public java.util.List<com.ibm.team.workitem.common.model.IDeliverable> findDeliverablesByProjectArea(com.ibm.team.process.common.IProjectAreaHandle arg0, boolean arg1, Object arg2, org.eclipse.core.runtime.IProgressMonitor arg3) {
		java.util.List<com.ibm.team.workitem.common.model.IDeliverable> deliverables = new java.util.ArrayList<com.ibm.team.workitem.common.model.IDeliverable>();
		Object store = com.ibm.team.repository.service.host.PlatformProxy.unwrap(fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class));
		if (store instanceof com.ibm.team.repository.service.host.ItemStore)
			for (Object item : ((com.ibm.team.repository.service.host.ItemStore) store).select(item -> item instanceof com.ibm.team.workitem.common.model.IDeliverable && arg0.sameItemId(((com.ibm.team.workitem.common.model.IDeliverable) item).getProjectArea())))
				if (arg1 || !Boolean.TRUE.equals(((com.ibm.team.workitem.common.model.IDeliverable) item).isArchived()))
					deliverables.add((com.ibm.team.workitem.common.model.IDeliverable) item);
		return deliverables;
	}

	/** The largest attachment size in bytes, as the work item repository service is configured. */
	public long fetchMaxAttachmentSize(Object monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getService(IWorkItemRepositoryService.class).fetchMaxAttachmentSize();
	}

	/**
	 * The work item types of the project area's configuration ("type" elements), each with the
	 * handles of the custom attributes of its category ("customAttributes" beside the types), as far
	 * as they are saved in the project area.
	 */
	public java.util.List<com.ibm.team.workitem.common.model.IWorkItemType> findWorkItemTypes(com.ibm.team.process.common.IProjectAreaHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) {
		java.util.List<com.ibm.team.workitem.common.model.IWorkItemType> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IWorkItemType>();
		com.ibm.team.process.common.IProcessConfigurationElement[] elements;
		try {
			elements = getConfigurationElements(arg0, "com.ibm.team.workitem.configuration.workItemTypes"); //$NON-NLS-1$
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		int order = 0;
		for (com.ibm.team.process.common.IProcessConfigurationElement element : elements) {
			if (!"type".equals(element.getName())) //$NON-NLS-1$
				continue;
			java.util.List<com.ibm.team.workitem.common.model.IAttributeHandle> attributes = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttributeHandle>();
			java.util.List<String> aliases = new java.util.ArrayList<String>();
			for (com.ibm.team.process.common.IProcessConfigurationElement child : element.getChildren())
				if ("alias".equals(child.getName())) //$NON-NLS-1$
					aliases.add(child.getAttribute("id")); //$NON-NLS-1$
			for (com.ibm.team.process.common.IProcessConfigurationElement child : elements)
				if ("customAttributes".equals(child.getName()) && java.util.Objects.equals(child.getAttribute("category"), element.getAttribute("category"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					for (com.ibm.team.process.common.IProcessConfigurationElement custom : getChildren(child, "customAttribute")) { //$NON-NLS-1$
						com.ibm.team.workitem.common.model.IAttribute attribute = findAttribute(arg0, custom.getAttribute("id"), arg1); //$NON-NLS-1$
						if (attribute != null)
							attributes.add(attribute);
					}
			result.add(new com.ibm.team.workitem.common.internal.model.WorkItemType(arg0, element.getAttribute("id"), element.getAttribute("name"), attributes, element.getAttribute("category"), aliases, iconURL(element.getAttribute("icon")), iconURL(element.getAttribute("dimmedIcon")), order++)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		return result;
	}

	/** The URL of an icon that the process configuration names: an absolute URL as it is, a path under the repository's public URL; null for none. */
	private static java.net.URL iconURL(String icon) {
		try {
			return icon == null ? null : new java.net.URL(new java.net.URL(new com.ibm.team.repository.service.AbstractService() {
			}.getPublicRepositoryURL()), icon);
		} catch (java.net.MalformedURLException e) {
			return null;
		}
	}

	/** The stored categories of the project area. */
	public java.util.List<com.ibm.team.workitem.common.model.ICategory> findCategories(com.ibm.team.process.common.IProjectAreaHandle arg0, Object arg1, org.eclipse.core.runtime.IProgressMonitor arg2) {
		java.util.List<com.ibm.team.workitem.common.model.ICategory> categories = new java.util.ArrayList<com.ibm.team.workitem.common.model.ICategory>();
		Object store = com.ibm.team.repository.service.host.PlatformProxy.unwrap(fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class));
		if (store instanceof com.ibm.team.repository.service.host.ItemStore)
			for (Object item : ((com.ibm.team.repository.service.host.ItemStore) store).select(item -> item instanceof com.ibm.team.workitem.common.model.ICategory && arg0.sameItemId(((com.ibm.team.workitem.common.model.ICategory) item).getProjectArea())))
				categories.add((com.ibm.team.workitem.common.model.ICategory) item);
		return categories;
	}

	/** The stored work item of that id, resolved in the profile; null when there is none. */
	public com.ibm.team.workitem.common.model.IWorkItem findWorkItemById(int id, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.IWorkItem> profile, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		Object store = com.ibm.team.repository.service.host.PlatformProxy.unwrap(fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class));
		if (!(store instanceof com.ibm.team.repository.service.host.ItemStore))
			return null;
		for (Object item : ((com.ibm.team.repository.service.host.ItemStore) store).select(item -> item instanceof com.ibm.team.workitem.common.model.IWorkItem && ((com.ibm.team.workitem.common.model.IWorkItem) item).getId() == id))
			return getAuditableCommon().resolveAuditable((com.ibm.team.workitem.common.model.IWorkItemHandle) ((com.ibm.team.workitem.common.model.IWorkItem) item).getItemHandle(), profile, monitor);
		return null;
	}

	/** The next free attachment id, handed out by the work item repository service. */
	public int getNextAttachmentId(org.eclipse.core.runtime.IProgressMonitor arg0) {
		try {
			return ((IWorkItemRepositoryService) fServiceContext.getService(IWorkItemRepositoryService.class)).getNextAttachmentId();
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The built-in or custom attribute of that identifier in the project area, or null. */
	public com.ibm.team.workitem.common.model.IAttribute findAttribute(com.ibm.team.process.common.IProjectAreaHandle arg0, String arg1, org.eclipse.core.runtime.IProgressMonitor arg2) {
		for (com.ibm.team.workitem.common.model.IAttribute attribute : attributes(arg0))
			if (attribute.getIdentifier().equals(arg1))
				return attribute;
		return null;
	}

	public com.ibm.team.workitem.common.workflow.IWorkflowInfo findCachedWorkflowInfo(com.ibm.team.workitem.common.model.IWorkItem arg0) {
		try {
			return findWorkflowInfo(arg0, null);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next free work item id, handed out by the work item repository service. */
	public int getNextWorkItemId(org.eclipse.core.runtime.IProgressMonitor arg0) {
		try {
			return ((IWorkItemRepositoryService) fServiceContext.getService(IWorkItemRepositoryService.class)).getNextWorkItemId();
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The built-in attributes of the project area. */
	public java.util.List<com.ibm.team.workitem.common.model.IAttributeHandle> findBuiltInAttributes(com.ibm.team.process.common.IProjectAreaHandle arg0, Object arg1) {
		java.util.List<com.ibm.team.workitem.common.model.IAttributeHandle> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttributeHandle>();
		for (com.ibm.team.workitem.common.model.IAttribute attribute : attributes(arg0))
			if (attribute.isBuiltIn())
				result.add(attribute);
		return result;
	}

	/**
	 * The time codes of the project area: the "timecode" elements (id, name) of the "timecodes" in the
	 * configuration "timecode" of its time tracking configuration data ("com.ibm.team.tpt.timetracking"),
	 * as the time sheet entry shape's change events read them (none where it has none).
	 */
	public java.util.List<com.ibm.team.workitem.common.IWorkItemCommon.ITimeCode> getTimeCodes(com.ibm.team.process.common.IProjectAreaHandle arg0) {
		java.util.List<com.ibm.team.workitem.common.IWorkItemCommon.ITimeCode> result = new java.util.ArrayList<com.ibm.team.workitem.common.IWorkItemCommon.ITimeCode>();
		try {
			for (com.ibm.team.process.common.IProcessConfigurationElement configuration : getConfigurationElements(arg0, "com.ibm.team.tpt.timetracking")) //$NON-NLS-1$
				if ("configuration".equals(configuration.getName()) && "timecode".equals(configuration.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					for (com.ibm.team.process.common.IProcessConfigurationElement codes : getChildren(configuration, "timecodes")) //$NON-NLS-1$
						for (final com.ibm.team.process.common.IProcessConfigurationElement code : getChildren(codes, "timecode")) //$NON-NLS-1$
							result.add(new com.ibm.team.workitem.common.IWorkItemCommon.ITimeCode() {
								public String getTimeCodeLabel() {
									return code.getAttribute("name"); //$NON-NLS-1$
								}

								public String getTimeCodeId() {
									return code.getAttribute("id"); //$NON-NLS-1$
								}
							});
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	public com.ibm.team.workitem.common.model.IEnumeration<?> findCachedEnumeration(com.ibm.team.workitem.common.model.IAttribute arg0) {
		return null;
	}

	/** As findCombinedWorkflowInfos (the stand-in keeps no cache). */
	public com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos findCachedCombinedWorkflowInfos(com.ibm.team.process.common.IProjectAreaHandle arg0) {
		try {
			return findCombinedWorkflowInfos(arg0, null);
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The category of the project area whose names from the top are those: the category of id "/name1/name2/". */
	public com.ibm.team.workitem.common.model.ICategoryHandle findCategoryByNamePath(com.ibm.team.process.common.IProjectAreaHandle arg0, java.util.List<String> arg1, Object arg2) {
		return findCategoryById2(arg0, CategoryId.createCategoryId("/" + String.join("/", arg1) + "/"), arg2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The names of the work item types that the project area configures. */
	public java.util.Collection<String> fetchAllWorkItemTypesNames(com.ibm.team.process.common.IProjectAreaHandle arg0, Object arg1) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (com.ibm.team.workitem.common.model.IWorkItemType type : findWorkItemTypes(arg0, null))
			names.add(type.getDisplayName());
		return names;
	}

	/** The names of the category and its parents from the top, separated by '/': its category id without the outer slashes (the root category, id "/", its own name). */
	public String resolveHierarchicalName(com.ibm.team.workitem.common.model.ICategoryHandle arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		ICategory category = (ICategory) getAuditableCommon().resolveAuditable(arg0, ICategory.SMALL_PROFILE, null);
		String path = category == null || category.getCategoryId() == null ? null : category.getCategoryId().getInternalRepresentation();
		return path == null ? null : "/".equals(path) ? category.getName() : path.replaceAll("^/+|/+$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The providers of the attribute: the "attribute" element of its id in the configuration data
	 * "com.ibm.team.workitem.configuration.providers" names the ids of its value set provider, value provider and validator
	 * (attributes "valueSetProvider", "valueProvider", "validator"); null where none does.
	 */
	public com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration getProviderConfiguration(com.ibm.team.workitem.common.model.IAttribute arg0, Object arg1) {
		try {
			for (com.ibm.team.process.common.IProcessConfigurationElement element : getConfigurationElements(arg0.getProjectArea(), "com.ibm.team.workitem.configuration.providers")) { //$NON-NLS-1$
				if (!"attribute".equals(element.getName()) || !arg0.getIdentifier().equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderConfigurationManager.ProviderDefinitions definitions = getAllProviderConfigurations(arg0.getProjectArea(), null);
				final com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration valueSetProvider = definitions.getConfiguration(com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType.VALUE_SET_PROVIDER, element.getAttribute("valueSetProvider")); //$NON-NLS-1$
				final com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration valueProvider = definitions.getConfiguration(com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType.VALUE_PROVIDER, element.getAttribute("valueProvider")); //$NON-NLS-1$
				final com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration validator = definitions.getConfiguration(com.ibm.team.workitem.common.internal.attributeValueProviders.ProviderType.VALIDATOR, element.getAttribute("validator")); //$NON-NLS-1$
				return new com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration() {
					public com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration getValueSetProvider() {
						return valueSetProvider;
					}

					public com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration getValueProvider() {
						return valueProvider;
					}

					public com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration getValidator() {
						return validator;
					}
				};
			}
			return null;
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public com.ibm.team.workitem.common.model.IWorkItemType findCachedWorkItemType(com.ibm.team.process.common.IProjectAreaHandle arg0, String arg1) {
		return null;
	}

	/** The team area that the work item's category names for its target, else the work item's project area. */
	public com.ibm.team.process.common.IProcessAreaHandle findProcessArea(com.ibm.team.workitem.common.model.IWorkItemHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.model.IWorkItem workItem = arg0 instanceof com.ibm.team.workitem.common.model.IWorkItem ? (com.ibm.team.workitem.common.model.IWorkItem) arg0
				: getAuditableCommon().resolveAuditable(arg0, com.ibm.team.workitem.common.model.IWorkItem.FULL_PROFILE, arg1);
		com.ibm.team.process.common.ITeamAreaHandle teamArea = findTeamArea(workItem.getCategory(), workItem.getTarget(), arg1);
		return teamArea != null ? teamArea : workItem.getProjectArea();
	}

	/** Gives the work item the new type and the type's custom attributes (its state is fitted to the type's workflow when it is saved). */
	public void updateWorkItemType(com.ibm.team.workitem.common.model.IWorkItem arg0, com.ibm.team.workitem.common.model.IWorkItemType arg1, com.ibm.team.workitem.common.model.IWorkItemType arg2, Object arg3) {
		arg0.setWorkItemType(arg1.getIdentifier());
		for (com.ibm.team.workitem.common.model.IAttributeHandle attribute : arg1.getCustomAttributes())
			arg0.addCustomAttribute((com.ibm.team.workitem.common.model.IAttribute) attribute);
	}

	/** The type of that identifier (or alias) in the project area's work item types configuration, or null; a project area that is not there is an ItemNotFoundException. */
	public com.ibm.team.workitem.common.model.IWorkItemType findWorkItemType(com.ibm.team.process.common.IProjectAreaHandle arg0, String arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItem(arg0, null);
		for (com.ibm.team.workitem.common.model.IWorkItemType type : findWorkItemTypes(arg0, null))
			if (type.getIdentifier().equals(arg1) || type.getAliases().contains(arg1))
				return type;
		return null;
	}

	/** The top-level elements of the project area's configuration data with that id; none where it has none. */
	protected com.ibm.team.process.common.IProcessConfigurationElement[] getConfigurationElements(IProjectAreaHandle projectArea, String configurationDataId) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.process.common.IProcessArea area = (com.ibm.team.process.common.IProcessArea) getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItem(projectArea, null);
		com.ibm.team.process.common.IProcessConfigurationData data = getService(com.ibm.team.process.service.IProcessServerService.class).getServerProcess(area).getProjectConfigurationData(configurationDataId);
		return data == null ? new com.ibm.team.process.common.IProcessConfigurationElement[0] : data.getElements();
	}

	/**
	 * The link type mappings (link type id to the id of the attribute it is mapped to) as the state of
	 * the project area that the handle names (the current one where it names none) configures them, in
	 * the stand-in process's own layout: "linkTypeMapping" elements with "linkType" and "attribute" in
	 * the configuration data "com.ibm.team.workitem.configuration.linkTypeMappings".
	 */
	java.util.Map<String, String> linkTypeMappings(IProjectAreaHandle projectArea) {
		java.util.Map<String, String> mappings = new java.util.LinkedHashMap<String, String>();
		try {
			com.ibm.team.repository.service.host.ProcessStore process = (com.ibm.team.repository.service.host.ProcessStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(getService(com.ibm.team.process.service.IProcessServerService.class));
			com.ibm.team.process.common.IProcessConfigurationData data = process.getConfigurationDataOfState(projectArea, "com.ibm.team.workitem.configuration.linkTypeMappings"); //$NON-NLS-1$
			if (data != null)
				for (com.ibm.team.process.common.IProcessConfigurationElement mapping : data.getElements())
					mappings.put(mapping.getAttribute("linkType"), mapping.getAttribute("attribute")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		return mappings;
	}

	/** The children of the element with that name. */
	protected static java.util.List<com.ibm.team.process.common.IProcessConfigurationElement> getChildren(com.ibm.team.process.common.IProcessConfigurationElement element, String name) {
		java.util.List<com.ibm.team.process.common.IProcessConfigurationElement> result = new java.util.ArrayList<com.ibm.team.process.common.IProcessConfigurationElement>();
		for (com.ibm.team.process.common.IProcessConfigurationElement child : element.getChildren())
			if (name.equals(child.getName()))
				result.add(child);
		return result;
	}

	/** The enumeration of the attribute's type (of its elements, for a list type) that the project area configures; else one with no literals. */
	public com.ibm.team.workitem.common.model.IEnumeration resolveEnumeration(com.ibm.team.workitem.common.model.IAttributeHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.model.IAttribute attribute = arg0 instanceof com.ibm.team.workitem.common.model.IAttribute ? (com.ibm.team.workitem.common.model.IAttribute) arg0 : arg0 == null ? null : (com.ibm.team.workitem.common.model.IAttribute) getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItem(arg0, null);
		com.ibm.team.workitem.common.model.IEnumeration<? extends com.ibm.team.workitem.common.model.ILiteral> configured = attribute == null ? null : internalResolveEnumeration(attribute.getProjectArea(), com.ibm.team.workitem.common.model.AttributeTypes.getContainedType(attribute.getAttributeType()), arg1);
		if (configured != null)
			return configured;
		return new com.ibm.team.workitem.common.model.IEnumeration<com.ibm.team.workitem.common.model.ILiteral>() {
			public com.ibm.team.workitem.common.model.ILiteral findEnumerationLiteral(com.ibm.team.workitem.common.model.Identifier<? extends com.ibm.team.workitem.common.model.ILiteral> id, boolean includeArchived) {
				return null;
			}

			public boolean isPersisted() {
				return false;
			}

			public java.util.List<com.ibm.team.workitem.common.model.ILiteral> getEnumerationLiterals(boolean includeArchived) {
				return new java.util.ArrayList<com.ibm.team.workitem.common.model.ILiteral>();
			}

			public com.ibm.team.workitem.common.model.ILiteral findEnumerationLiteral(com.ibm.team.workitem.common.model.Identifier<? extends com.ibm.team.workitem.common.model.ILiteral> id) {
				return null;
			}

			public java.util.List<com.ibm.team.workitem.common.model.ILiteral> getEnumerationLiterals() {
				return getEnumerationLiterals(true);
			}

			public String getExternalValue() {
				return null;
			}
		};
	}

	/** The built-in and custom attributes of the project area. */
	public java.util.List<com.ibm.team.workitem.common.model.IAttribute> findAttributes(com.ibm.team.process.common.IProjectAreaHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttribute>(attributes(arg0));
	}

	/**
	 * The workflow bound to the category of the work item's type ("workflowBinding" of the workflow
	 * binding configuration, read in its "workflowDefinition"); null where none is bound.
	 */
	public com.ibm.team.workitem.common.workflow.IWorkflowInfo findWorkflowInfo(com.ibm.team.workitem.common.model.IWorkItem workItem, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.model.IWorkItemType type = findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), monitor);
		return type == null ? null : findWorkflowInfo(workItem.getProjectArea(), findWorkflowId(workItem.getProjectArea(), type.getCategory()));
	}

	/** The workflow of that id in the project area's workflow configuration, or null. */
	protected com.ibm.team.workitem.common.workflow.IWorkflowInfo findWorkflowInfo(IProjectAreaHandle projectArea, String workflowId) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IProcessConfigurationElement definition : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.workflow")) //$NON-NLS-1$
			if (workflowId != null && workflowId.equals(definition.getAttribute("id"))) //$NON-NLS-1$
				for (com.ibm.team.process.common.IProcessConfigurationElement workflow : getChildren(definition, "workflow")) //$NON-NLS-1$
					return new com.ibm.team.workitem.common.internal.workflow.WorkflowInfo(workflowId, workflow);
		return null;
	}

	/** The workflows of the project areas' configurations, found by id, by work item type category or for a work item. */
	public com.ibm.team.workitem.common.workflow.IWorkflowManager getWorkflowManager() {
		return new com.ibm.team.workitem.common.internal.workflow.WorkflowManager() {
			@Override
			public com.ibm.team.workitem.common.workflow.IWorkflowInfo getWorkflowInfo(IProjectAreaHandle projectArea, String workflowId, boolean includeArchived, org.eclipse.core.runtime.IProgressMonitor monitor) {
				try {
					return findWorkflowInfo(projectArea, workflowId);
				} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public String getWorkflowIdForCategory(IProjectAreaHandle projectArea, Object category, boolean includeArchived, org.eclipse.core.runtime.IProgressMonitor monitor) {
				try {
					return findWorkflowId(projectArea, (String) category);
				} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public com.ibm.team.workitem.common.workflow.IWorkflowInfo getBoundWorkflowInfo(com.ibm.team.workitem.common.model.IWorkItem workItem, Object monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				return findWorkflowInfo(workItem, null);
			}

			@Override
			public String getWorkflowId(com.ibm.team.workitem.common.model.IWorkItem workItem, Object monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
				com.ibm.team.workitem.common.workflow.IWorkflowInfo info = findWorkflowInfo(workItem, null);
				return info == null ? null : info.getIdentifier();
			}

			@Override
			public com.ibm.team.workitem.common.internal.workflow.IWorkflowDescriptor getWorkflowDescriptor(IProjectAreaHandle projectArea, String workflowId, boolean includeArchived, Object monitor) throws com.ibm.team.workitem.common.internal.workflow.WorkflowException {
				try {
					com.ibm.team.workitem.common.workflow.IWorkflowInfo info = findWorkflowInfo(projectArea, workflowId);
					return info == null ? null : ((com.ibm.team.workitem.common.internal.workflow.WorkflowInfo) info).getDescriptor();
				} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
					throw new com.ibm.team.workitem.common.internal.workflow.WorkflowException(e.getMessage());
				}
			}
		};
	}

	/** The id of the workflow bound to the work item type category, or null. */
	protected String findWorkflowId(IProjectAreaHandle projectArea, String category) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IProcessConfigurationElement binding : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.workflowBinding")) //$NON-NLS-1$
			for (com.ibm.team.process.common.IProcessConfigurationElement bound : getChildren(binding, "type")) //$NON-NLS-1$
				if (java.util.Objects.equals(bound.getAttribute("category"), category)) //$NON-NLS-1$
					return binding.getAttribute("workflowId"); //$NON-NLS-1$
		return null;
	}

	/** A new work item of the given type, in the type's project area, carrying the type's custom attributes; no type (one not found) is a missing item. */
	public com.ibm.team.workitem.common.model.IWorkItem createWorkItem2(com.ibm.team.workitem.common.model.IWorkItemType type) throws com.ibm.team.repository.common.TeamRepositoryException {
		if (type == null)
			throw new com.ibm.team.repository.common.ItemNotFoundException("No work item type"); //$NON-NLS-1$
		com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl workItem = new com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl();
		workItem.setProjectArea(type.getProjectArea());
		updateWorkItemType(workItem, type, null, null);
		workItem.setCreator(getAuditableCommon().getUser());
		// a new work item is owned by nobody: the placeholder contributor
		workItem.setOwner((com.ibm.team.repository.common.IContributorHandle) com.ibm.team.repository.common.IContributor.ITEM_TYPE.createItemHandle(com.ibm.team.workitem.common.internal.model.DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		com.ibm.team.workitem.common.internal.util.PermissionContext.setDefault(workItem);
		return workItem;
	}

	/** The project area's root category (category id "/"), which its initialization saves; null before that. */
	public ICategory findRootCategory(IProjectArea arg0, ItemProfile<ICategory> arg1, IProgressMonitor arg2) {
		for (ICategory category : findCategories(arg0, arg1, arg2))
			if (category.getCategoryId() != null && "/".equals(category.getCategoryId().getInternalRepresentation())) //$NON-NLS-1$
				return category;
		return null;
	}

	/** A new deliverable of the project area with the name, created now. */
	public IDeliverable createDeliverable(IProjectAreaHandle arg0, String arg1, IProgressMonitor arg2) {
		com.ibm.team.workitem.common.internal.model.impl.DeliverableImpl deliverable = new com.ibm.team.workitem.common.internal.model.impl.DeliverableImpl();
		deliverable.setProjectArea(arg0);
		deliverable.setContextId(arg0.getItemId());
		deliverable.setName(arg1);
		deliverable.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		return deliverable;
	}

	/** Saves the deliverable as a save request of its own (see save); answers the saved state. */
	public IDeliverable saveDeliverable(IDeliverable arg0, IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO parameter = com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory.eINSTANCE.createMultiSaveParameterDTO();
		parameter.getSaveParameters().add(com.ibm.team.workitem.common.internal.util.Utils.createSaveParameter(arg0, null, null, java.util.Collections.<String> emptySet()));
		com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO result = save("saveDeliverable", parameter, arg1); //$NON-NLS-1$
		com.ibm.team.workitem.common.internal.util.Utils.checkSaveResult(getAuditableCommon().getOrigin(), result);
		return (IDeliverable) result.getSaveResults().get(0).getUpdatedState();
	}

	/** Hands the save request to the work item repository service (a server overrides this). */
	protected com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO save(String operationName, com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO multiSaveParameter, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getService(IWorkItemRepositoryService.class).save(multiSaveParameter);
	}

	/**
	 * After the transaction that initialized the project area failed: forgets the attributes cached
	 * for it, as the items stored in that transaction are gone with it (the host's transaction
	 * undoes what was written).
	 */
	public void rollbackInitialization(IProjectAreaHandle arg0) {
		synchronized (ATTRIBUTES) {
			ATTRIBUTES.remove(arg0.getItemId());
		}
	}

	/** The ids of the attributes that must have a value in the work item's state after the action (its current state for none). */
	public java.util.Collection<String> findRequiredAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return configuredAttributes(workItem, actionId, "com.ibm.team.workitem.advisor.requiredAttributes"); //$NON-NLS-1$
	}

	/** The ids of the attributes that may not be changed in the work item's state after the action (its current state for none). */
	public java.util.Collection<String> findReadOnlyAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return configuredAttributes(workItem, actionId, "com.ibm.team.workitem.advisor.readOnlyAttributes"); //$NON-NLS-1$
	}

	/**
	 * The attributes that the work item save advisor of that id lists in the stand-in process's own
	 * layout: its "attribute" children ("id"), each for the work item type and state that its "type"
	 * and "state" name (any where it names none).
	 */
	private java.util.List<String> configuredAttributes(com.ibm.team.workitem.common.model.IWorkItem workItem, String actionId, String advisorId) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.workflow.IWorkflowInfo workflow = actionId == null ? null : findWorkflowInfo(workItem, null);
		com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState> state = workflow == null ? workItem.getState2() : workflow.getActionResultState(com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.workflow.IWorkflowAction.class, actionId));
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.ibm.team.process.common.advice.IAdvisorDeclaration declaration : getAuditableCommon().getProcess(workItem.getProjectArea(), null).findAdvisorDeclarations(workItem.getProjectArea(), "com.ibm.team.workitem.operation.workItemSave", advisorId, null)) //$NON-NLS-1$
			for (com.ibm.team.process.common.IProcessConfigurationElement attribute : getChildren(declaration.getConfigurationElement(), "attribute")) //$NON-NLS-1$
				if ((attribute.getAttribute("type") == null || attribute.getAttribute("type").equals(workItem.getWorkItemType())) //$NON-NLS-1$ //$NON-NLS-2$
						&& (attribute.getAttribute("state") == null || state != null && attribute.getAttribute("state").equals(state.getStringIdentifier()))) //$NON-NLS-1$ //$NON-NLS-2$
					ids.add(attribute.getAttribute("id")); //$NON-NLS-1$
		return ids;
	}

	/** A new work item of the type (see createWorkItem2). */
	public com.ibm.team.workitem.common.model.IWorkItem createWorkItem(com.ibm.team.workitem.common.model.IWorkItemType workItemType, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return createWorkItem2(workItemType);
	}

	/** The project area's category for work items filed against none: its root category ("/"), or null. */
	public ICategory findUnassignedCategory(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.ItemProfile<ICategory> profile, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (ICategory category : findCategories(projectArea, profile, monitor))
			if (category.isUnassigned())
				return category;
		return null;
	}

	public void createAttribute(com.ibm.team.process.common.IProjectAreaHandle arg0, String arg1, String arg2, String arg3, org.eclipse.core.runtime.IProgressMonitor arg4) {
		
	}

	/** The project area's stored deliverable of the name, archived or not; null where it has none. */
	public Object findDeliverableByName(com.ibm.team.process.common.IProjectAreaHandle arg0, String arg1, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.IDeliverable> arg2, org.eclipse.core.runtime.IProgressMonitor arg3) {
		for (com.ibm.team.workitem.common.model.IDeliverable deliverable : findDeliverablesByProjectArea(arg0, true, null, arg3))
			if (arg1.equals(deliverable.getName()))
				return deliverable;
		return null;
	}

	/** The stored attributes by project area item id (the project area's ids are new in every repository). */
	private static final java.util.Map<com.ibm.team.repository.common.UUID, java.util.List<com.ibm.team.workitem.common.model.IAttribute>> ATTRIBUTES = new java.util.HashMap<com.ibm.team.repository.common.UUID, java.util.List<com.ibm.team.workitem.common.model.IAttribute>>();

	/**
	 * Caches the project area's stored attributes and answers them; where the transaction of the
	 * saves fails, its undoing (see PlatformServices.Transactions) puts back what the cache held.
	 */
	private static java.util.List<com.ibm.team.workitem.common.model.IAttribute> cache(IProjectAreaHandle projectArea, java.util.List<com.ibm.team.workitem.common.model.IAttribute> attributes) {
		java.util.List<com.ibm.team.workitem.common.model.IAttribute> before = ATTRIBUTES.put(projectArea.getItemId(), java.util.Collections.unmodifiableList(attributes));
		com.ibm.team.repository.service.host.PlatformServices.Transactions.written(() -> {
			synchronized (ATTRIBUTES) {
				if (before == null)
					ATTRIBUTES.remove(projectArea.getItemId());
				else
					ATTRIBUTES.put(projectArea.getItemId(), before);
			}
		});
		return ATTRIBUTES.get(projectArea.getItemId());
	}

	/** A new custom attribute for each "attributeDefinition" beside the project area's work item types (id, name, type), each id once; not yet stored. */
	java.util.List<com.ibm.team.workitem.common.internal.model.impl.AttributeImpl> definedAttributes(IProjectAreaHandle projectArea) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.workitem.common.internal.model.impl.AttributeImpl> result = new java.util.ArrayList<com.ibm.team.workitem.common.internal.model.impl.AttributeImpl>();
		java.util.Set<String> custom = new java.util.HashSet<String>();
		for (com.ibm.team.process.common.IProcessConfigurationElement definitions : getConfigurationElements(projectArea, "com.ibm.team.workitem.configuration.workItemTypes")) //$NON-NLS-1$
			for (com.ibm.team.process.common.IProcessConfigurationElement element : getChildren(definitions, "attributeDefinition")) //$NON-NLS-1$
				if (custom.add(element.getAttribute("id"))) //$NON-NLS-1$
					result.add(new com.ibm.team.workitem.common.internal.model.impl.AttributeImpl(projectArea, element.getAttribute("id"), element.getAttribute("type"), element.getAttribute("name"), false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * The attributes of the project area: the built-in ones and the custom attributes of its work item
	 * types' configuration ("attributeDefinitions" beside the types: id, name, type), stored in the repository on first use.
	 */
	protected java.util.List<com.ibm.team.workitem.common.model.IAttribute> attributes(IProjectAreaHandle projectArea) {
		synchronized (ATTRIBUTES) {
			java.util.List<com.ibm.team.workitem.common.model.IAttribute> result = ATTRIBUTES.get(projectArea.getItemId());
			if (result != null)
				return result;
			result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttribute>();
			try {
				for (com.ibm.team.workitem.common.model.AttributeDescriptor builtIn : com.ibm.team.workitem.common.model.AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS) {
					com.ibm.team.workitem.common.internal.model.impl.AttributeImpl attribute = new com.ibm.team.workitem.common.internal.model.impl.AttributeImpl(projectArea, (String) builtIn.getIdentifier(), builtIn.getAttributeType(), builtIn.getDisplayName(), true);
					attribute.setFullTextKind(builtIn.getFullTextKind());
					attribute.setReadOnly(Boolean.valueOf(builtIn.isReadOnly()));
					result.add(attribute);
				}
				result.addAll(definedAttributes(projectArea));
				com.ibm.team.repository.service.IRepositoryItemService items = getService(com.ibm.team.repository.service.IRepositoryItemService.class);
				for (int i = 0; i < result.size(); i++)
					result.set(i, (com.ibm.team.workitem.common.model.IAttribute) items.saveItem(result.get(i)));
			} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
				throw new IllegalStateException(e);
			}
			return cache(projectArea, result);
		}
	}

	public java.util.List<com.ibm.team.workitem.common.model.ICategory> findAllCategories(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.ICategory> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		// every category of the project area: findCategories keeps the archived ones too
		return findCategories(projectArea, profile, monitor);
	}

	/** A new category under the parent, in the parent's project area: its category id is the parent's path and the name. */
	public com.ibm.team.workitem.common.model.ICategory createSubcategory(com.ibm.team.workitem.common.model.ICategoryHandle parent, String name, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.workitem.common.model.ICategory parentCategory = getAuditableCommon().resolveAuditable(parent, com.ibm.team.workitem.common.model.ICategory.FULL_PROFILE, monitor);
		com.ibm.team.workitem.common.internal.model.impl.CategoryImpl category = new com.ibm.team.workitem.common.internal.model.impl.CategoryImpl();
		category.setProjectArea(parentCategory.getProjectArea());
		category.setContextId(parentCategory.getProjectArea().getItemId());
		category.setName(name);
		category.setCategoryId(com.ibm.team.workitem.common.model.CategoryId.createCategoryId(parentCategory.getCategoryId().getInternalRepresentation() + name + "/")); //$NON-NLS-1$
		return category;
	}

	/** A literal of the enumeration: a priority or severity literal for those two built-in enumerations. */
	private static com.ibm.team.workitem.common.model.ILiteral literal(String enumerationId, IProjectAreaHandle projectArea, String id, String name, int order) {
		if ("priority".equals(enumerationId)) //$NON-NLS-1$
			return new PriorityLiteral(projectArea, id, name, order);
		if ("severity".equals(enumerationId)) //$NON-NLS-1$
			return new SeverityLiteral(projectArea, id, name, order);
		return new com.ibm.team.workitem.common.internal.model.ConfigurationItem(projectArea, id, name, null, order);
	}

	private static class PriorityLiteral extends com.ibm.team.workitem.common.internal.model.ConfigurationItem implements com.ibm.team.workitem.common.model.IPriority {
		PriorityLiteral(IProjectAreaHandle projectArea, String id, String name, int order) {
			super(projectArea, id, name, null, order);
		}
	}

	private static class SeverityLiteral extends com.ibm.team.workitem.common.internal.model.ConfigurationItem implements com.ibm.team.workitem.common.model.ISeverity {
		SeverityLiteral(IProjectAreaHandle projectArea, String id, String name, int order) {
			super(projectArea, id, name, null, order);
		}
	}
}
