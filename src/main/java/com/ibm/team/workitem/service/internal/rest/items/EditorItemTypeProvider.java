/*
 * Answers read requests for the pieces of a work item editor by rebuilding them from a project
 * area's process configuration. Each handle id has the form "<projectAreaUUID>/<itemId>". A
 * resolver resolves the project area, reads configuration elements through
 * ConfigurationElementResolver and builds model objects with the helpers in EditorItemResolver.
 * Those helpers depend on each other in a fixed order: section declarations first, then tab
 * declarations that embed sections, then editor layouts that embed copies of tabs. Nothing is
 * cached, so every handle re-resolves its project area and rebuilds the configuration, and no
 * writers are offered.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.rtc.common.internal.service.web.items.AttributeInfo;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IItemResolver;
import com.ibm.team.rtc.common.internal.service.web.items.IItemTypeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IItemWriter;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.rest.items.model.EditorBinding;
import com.ibm.team.workitem.service.internal.rest.items.model.EditorLayout;
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorBinding;
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorItem;
import com.ibm.team.workitem.service.internal.rest.items.model.IEditorLayout;
import com.ibm.team.workitem.service.internal.rest.items.model.IPresentation;
import com.ibm.team.workitem.service.internal.rest.items.model.ISection;
import com.ibm.team.workitem.service.internal.rest.items.model.ITab;
import com.ibm.team.workitem.service.internal.rest.items.model.Presentation;
import com.ibm.team.workitem.service.internal.rest.items.model.Section;
import com.ibm.team.workitem.service.internal.rest.items.model.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EditorItemTypeProvider extends AbstractService implements IItemTypeProvider {
	public class PresentationResolver extends EditorItemResolver<IPresentation> {

		private Collection<String> fApplicableItemTypeIds;

		public PresentationResolver() {
			fApplicableItemTypeIds = Collections.singleton(
					"com.ibm.team.workitem.items:Presentation");		
		}
		
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		public List<IPresentation> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<IPresentation> result = new ArrayList<IPresentation>(handles.size());
			for (Handle handle : handles) {
				// getItemId and getProjectArea throw TeamRepositoryException for an id with no
				// "/", which aborts the whole batch rather than skipping the handle.
				String itemId = getItemId(handle);
								
				IProjectArea projectArea = getProjectArea(handle);
				// A fresh element resolver is created per handle because handles in one batch may
				// name different project areas.
				ConfigurationElementResolver elementResolver = new ConfigurationElementResolver(projectArea, getService(IContentService.class));
				
				// Rebuilds every presentation found for the presentations configuration point,
				// then keeps all whose id equals the handle's item id. One handle can therefore
				// add several results or none.
				List<IPresentation> presElems = resolvePresentations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_PRESENTATION, true), elementResolver);
				for (IPresentation cur : presElems) {
					if (itemId.equals(cur.getId())) {
						result.add(cur);
					}
				}
			}		
			return result;
		}
		
	}
	
	public class SectionResolver extends EditorItemResolver<ISection> {

		private Collection<String> fApplicableItemTypeIds;

		public SectionResolver() {
			fApplicableItemTypeIds = Collections.singleton(
					"com.ibm.team.workitem.items:Section");		
		}
		
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		public List<ISection> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<ISection> result = new ArrayList<ISection>(handles.size());
			for (Handle handle : handles) {
				String itemId = getItemId(handle);
								
				IProjectArea projectArea = getProjectArea(handle);
				ConfigurationElementResolver elementResolver = new ConfigurationElementResolver(projectArea, getService(IContentService.class));
				// The whole declaration map is built just to look up one id.
				Map<String, ISection> elems = resolveSectionDeclrations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_SECTION), elementResolver);
				ISection section = elems.get(itemId);
				// A handle whose id names no declared section is skipped, so the result can be
				// shorter than the handle list.
				if (section != null) {
					result.add(section);
				}
			}		
			return result;
		}

		
	};
	
	/**
	 * Resolves a tab by ID.
	 */
	public class TabResolver extends EditorItemResolver<ITab> {

		private Collection<String> fApplicableItemTypeIds;

		public TabResolver() {
			fApplicableItemTypeIds = Collections.singleton(
					"com.ibm.team.workitem.items:Tab");		
		}
		
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		public List<ITab> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<ITab> result = new ArrayList<ITab>(handles.size());
			for (Handle handle : handles) {
				String itemId = getItemId(handle);
								
				IProjectArea projectArea = getProjectArea(handle);
				ConfigurationElementResolver elementResolver = new ConfigurationElementResolver(projectArea, getService(IContentService.class));
				// Sections must be resolved before tabs because each tab declaration resolves its
				// nested section references against this map.
				Map<String, ISection> sections = resolveSectionDeclrations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_SECTION), elementResolver);
				Map<String, ITab> tabs = resolveTabDeclarations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_TAB), sections, elementResolver);
				
				ITab tab = tabs.get(itemId);
				// Unknown tab ids are skipped, as in SectionResolver.
				if (tab != null) {
					result.add(tab);
				}
			}		
			return result;
		}
		
	}
	
	public class EditorBindingResolver extends EditorItemResolver<IEditorBinding> {

		private Collection<String> fApplicableItemTypeIds;

		public EditorBindingResolver() {
			fApplicableItemTypeIds = Collections.singleton(
					"com.ibm.team.workitem.items:EditorBinding");		
		}
		
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		public List<IEditorBinding> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<IEditorBinding> result = new ArrayList<IEditorBinding>(handles.size());
			for (Handle handle : handles) {
				// Expects "<projectAreaUUID>/<workItemTypeId>". For example, "<uuid>/defect"
				// yields the work item type "defect". This path does not go through getItemId or
				// getProjectArea.
				String[] segments = handle.getItemId().split("/"); //$NON-NLS-1$
				final String projectAreaId = segments[0];
				final String workItemTypeId = segments[1];

				IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId), null);
				// findEditorBindings resolves the full project area from this bare handle itself.
				List<AbstractElement> bindingElems = findEditorBindings(workItemTypeId, projectArea);
				// A binding is returned for every handle. It has zero layouts when the
				// configuration holds no matching binding element.
				EditorBinding binding = new EditorBinding(workItemTypeId);
				binding.setProjectArea(projectAreaId);
				binding.setWorkItemType(workItemTypeId);
				
				for (AbstractElement elem : bindingElems) {
					// Each matching binding element becomes one layout: its editorId attribute is
					// the layout id and its target attribute the editor type. The layout handles
					// built by EditorBindingAttributeProvider later point back to these ids.
					EditorLayout layout = new EditorLayout(elem.getAttribute("editorId")); //$NON-NLS-1$
					layout.setEditorType(elem.getAttribute("target")); //$NON-NLS-1$
					
					binding.addLayout(layout);
				}
				result.add(binding);
				
			}		
			return result;
		}
		
		private List<AbstractElement> findEditorBindings(String workItemTypeId, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
			List<AbstractElement> result = new ArrayList<AbstractElement>();
			
			IProjectArea projectArea = 
					(IProjectArea) ((IAuditableServer)getService(IAuditableServer.class))
					.resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_FULL, null);
			ConfigurationElementResolver resolver = new ConfigurationElementResolver(projectArea, getService(IContentService.class));
			// Reads every binding element of the project area and keeps those whose workitemType
			// attribute equals the requested type. Elements without that attribute never match,
			// because equals with a null argument is false.
			List<AbstractElement> bindingElems = resolver.findElements("com.ibm.team.workitem.editor.configuration.workitemTypeEditorIdBinding", "workitemTypeEditorIdBinding"); //$NON-NLS-1$ //$NON-NLS-2$
			for (AbstractElement element : bindingElems) {
				String itemType = element.getAttribute("workitemType"); //$NON-NLS-1$
				if (workItemTypeId.equals(itemType)) {
					result.add(element);
				}
			}
			
			return result;
		}
		
	}

	public class EditorLayoutResolver extends EditorItemResolver<IEditorLayout> {

		private Collection<String> fApplicableItemTypeIds;

		public EditorLayoutResolver() {
			fApplicableItemTypeIds = Collections.singleton(
					"com.ibm.team.workitem.items:EditorLayout");		
		}
		
		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}

		public List<IEditorLayout> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<IEditorLayout> result = new ArrayList<IEditorLayout>(handles.size());
			for (Handle handle : handles) {
				String[] segments = handle.getItemId().split("/"); //$NON-NLS-1$
				// The second segment is the editor id, so "<uuid>/myEditor" looks for the editor
				// element whose id is "myEditor".
				final String editorId = segments[1];

				//tabs are part of the backend configuration element
				
				IProjectArea projectArea = getProjectArea(handle);
				ConfigurationElementResolver elementResolver = new ConfigurationElementResolver(projectArea, getService(IContentService.class));
				// Same order as TabResolver: sections, then tabs, then editors whose tab
				// references are copied from the tab declaration map.
				Map<String, ISection> sections = resolveSectionDeclrations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_SECTION), elementResolver);
				Map<String, ITab> tabs = resolveTabDeclarations(elementResolver.findElements(CONFIGURATION_ELEMENT, ELEMENT_TAB), sections, elementResolver);
				
				List<IEditorLayout> editors = resolveEditorLayout(elementResolver.findElements(CONFIGURATION_ELEMENT,
						ELEMENT_EDITOR), tabs, elementResolver);
				
				boolean found = false;
				// resolveEditorLayout returns null rather than an empty list when there are no
				// editor elements, hence this check.
				if (editors != null) {
					for (IEditorLayout editor : editors) {
						if (editor.getId().equals(editorId)) {
							result.add(editor);
							found = true;
							// Only the first editor with a matching id is taken.
							break;
						}
					}
				}
				if (!found) {
					// Unlike the other resolvers, a miss still yields an item: a placeholder
					// layout with id "UNKNOWN". The result therefore keeps exactly one entry per
					// handle, in handle order.
					result.add(new EditorLayout("UNKNOWN")); //$NON-NLS-1$
				}
			}		
			return result;
		}
	}
	
	
	/**
	 * Shared base for the resolvers. The constants name the presentations configuration point and
	 * its element kinds. As a non-static inner class it can call getService on the enclosing
	 * service.
	 */
	public abstract class EditorItemResolver<T extends IEditorItem> implements IItemResolver<T> {
		
		protected static final String CONFIGURATION_ELEMENT = "com.ibm.team.workitem.editor.configuration.presentations"; //$NON-NLS-1$
		protected static final String ELEMENT_PRESENTATION = "presentation"; //$NON-NLS-1$
		protected static final String ELEMENT_SECTION = "section"; //$NON-NLS-1$
		protected static final String ELEMENT_TAB = "tab"; //$NON-NLS-1$
		protected static final String ELEMENT_EDITOR = "editor"; //$NON-NLS-1$
		
		protected IProjectArea getProjectArea(Handle handle) throws TeamRepositoryException {
			String[] segments = handle.getItemId().split("/"); //$NON-NLS-1$
			if (segments.length < 2) {
				throw new TeamRepositoryException(NLS.bind(
						"Item id '{0}' is not prefixed with project area id.", handle.getItemId())); //$NON-NLS-1$
			}
			
			// segments[0] must parse as a UUID. The project area is then fetched with the full
			// profile, so its process configuration is available to ConfigurationElementResolver.
			IProjectAreaHandle projectHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(segments[0]), null);
			IProjectArea projectArea = (IProjectArea)
					((IAuditableServer)getService(IAuditableServer.class)).resolveAuditable(
									projectHandle,
									ItemProfile.PROJECT_AREA_FULL, null);
			return projectArea;
		}
		
		protected String getItemId(Handle handle) throws TeamRepositoryException {
			String[] segments = handle.getItemId().split("/"); //$NON-NLS-1$
			if (segments.length < 2) {
				throw new TeamRepositoryException(NLS.bind(
						"Item id '{0}' is not prefixed with project area id.", handle.getItemId())); //$NON-NLS-1$
			}
			// Only the second segment is returned: "<uuid>/tab1/extra" yields "tab1", and the rest
			// is ignored.
			return segments[1];
		}
		
		protected List<IEditorLayout> resolveEditorLayout(List<AbstractElement> configElems, Map<String, ITab> declarations, ConfigurationElementResolver elementResolver) {
			// Empty input gives null, not an empty list, so callers must check for null.
			if (configElems.isEmpty()) {
				return null;
			}
			List<IEditorLayout> result = new ArrayList<IEditorLayout>();
				
			for (AbstractElement editorElem : configElems) {
				EditorLayout editor = new EditorLayout(editorElem.getAttribute("id")); //$NON-NLS-1$
				// Tab children of an editor are references by tabId, resolved against the declared
				// tabs, and each reference receives its own copy.
				editor.setTabs(resolveTabs(elementResolver.findChildren(editorElem, ELEMENT_TAB), declarations, elementResolver));
				result.add(editor);
			}
			
			return result;
		}
		
		protected Map<String, ITab> resolveTabDeclarations(List<AbstractElement> configElems, Map<String, ISection> sectionDeclarations, ConfigurationElementResolver elementResolver) {
			// A HashMap keyed by tab id: a later declaration with the same id replaces an earlier
			// one, and declaration order is not kept.
			Map<String, ITab> result = new HashMap<String, ITab>();
			for (AbstractElement curElem : configElems) {
				String tabId = curElem.getAttribute("id"); //$NON-NLS-1$
				Tab tab = new Tab(tabId, curElem.getAttribute("title")); //$NON-NLS-1$
				tab.setLayout(curElem.getAttribute("layout")); //$NON-NLS-1$
				tab.setTitle(curElem.getAttribute("title")); //$NON-NLS-1$
				tab.setProperties(elementResolver.findProperies(curElem));
				
				// Section children here are resolved as references against sectionDeclarations, so
				// that map must already be complete when this runs.
				tab.setSections(resolveSections(elementResolver.findChildren(curElem, ELEMENT_SECTION), sectionDeclarations, elementResolver));
				result.put(tab.getId(), tab);
			}

			return result;
		}

		protected List<ITab> resolveTabs(List<AbstractElement> configElems, Map<String, ITab> declarations, ConfigurationElementResolver elementResolver) {
			List<ITab> result = new ArrayList<ITab>();
			
			for (AbstractElement curElem : configElems) {
				String tabId = curElem.getAttribute("tabId"); //$NON-NLS-1$
				// A reference to an undeclared tab id is dropped entirely, unlike an undeclared
				// section reference in resolveSections.
				if (declarations.containsKey(tabId)) {
					// Each reference gets its own copy of the declared tab, so layout, title and
					// properties set by one editor reference do not show up in other editors built
					// from the same map.
					Tab declared = (Tab)declarations.get(tabId);
					Tab tab = new Tab(tabId, declared.getLayout());
					tab.setTitle(declared.getTitle());
					tab.setProperties(new HashMap<String, String>(declared.getProperties()));
					// The list is new, but the section objects in it are the same instances as in
					// the declared tab.
					tab.setSections(new ArrayList<ISection>(declared.getSections()));
					String layout = curElem.getAttribute("layout"); //$NON-NLS-1$
					// The reference's layout and title override the declared ones only when the
					// attribute is present; otherwise the copied values stay.
					if (layout != null) {
						tab.setLayout(layout);
					}
					String title = curElem.getAttribute("title"); //$NON-NLS-1$
					if (title != null) {
						tab.setTitle(title);
					}
					// Properties set on the reference are added on top of the copied declared
					// properties.
					tab.addProperties(elementResolver.findProperies(curElem));

					result.add(tab);
				}
				
			}

			return result;
		}
		
		protected Map<String, ISection> resolveSectionDeclrations(
				List<AbstractElement> configElems,
				ConfigurationElementResolver elementResolver) {
			// A LinkedHashMap keeps declaration order. A repeated id replaces the stored section
			// but keeps the position of its first declaration.
			Map<String, ISection> result = new LinkedHashMap<String, ISection>();
			for (AbstractElement curElem : configElems) {
				Section sec = new Section(curElem.getAttribute("id")); //$NON-NLS-1$
				sec.setSlot(curElem.getAttribute("slot")); //$NON-NLS-1$
				sec.setTitle(curElem.getAttribute("title")); //$NON-NLS-1$
				sec.setProperties(elementResolver.findProperies(curElem));

				// Only presentations nested directly in the declaration are taken here; references
				// elsewhere may replace them.
				sec.setPresentations(resolvePresentations(elementResolver.findChildren(curElem, ELEMENT_PRESENTATION), elementResolver));
				result.put(sec.getId(), sec);
			}

			return result;
		}
		

			
		protected List<ISection> resolveSections(List<AbstractElement> configElems, Map<String, ISection> declarations, ConfigurationElementResolver elementResolver) {
			List<ISection> result = new ArrayList<ISection>();
			for (AbstractElement curElem : configElems) {
				Section sec;
				String sectionId = curElem.getAttribute("sectionId"); //$NON-NLS-1$
				// Each reference gets its own copy of a declared section, just like tabs. An
				// undeclared sectionId still yields a bare section rather than being dropped.
				if (declarations.containsKey(sectionId)) {
					Section declared = (Section)declarations.get(sectionId);
					sec = new Section(sectionId).setSlot(declared.getSlot()).setTitle(declared.getTitle());
					sec.setProperties(new HashMap<String, String>(declared.getProperties()));
					sec.setPresentations(new ArrayList<IPresentation>(declared.getPresentations()));
				} else {
					sec = new Section(sectionId);
				}
				
				// Slot and title on the reference override the copied values only when present,
				// matching how resolveTabs treats layout and title.
				String slot = curElem.getAttribute("slot"); //$NON-NLS-1$
				if (slot != null) {
					sec.setSlot(slot);
				}
				
				String title = curElem.getAttribute("title"); //$NON-NLS-1$
				
				if (title != null) {
					sec.setTitle(title);
				}
				
				sec.addProperties(elementResolver.findProperies(curElem));
				
				// This replaces the presentations taken over from the declaration with only the
				// ones nested in this reference. A reference to a declared section with no
				// presentation children keeps the declared presentations.
				List<IPresentation> presentations = resolvePresentations(elementResolver.findChildren(curElem, ELEMENT_PRESENTATION), elementResolver);
				// Three cases: a declared section with no nested presentations keeps the declared
				// list; a declared section with nested ones gets only those; an undeclared section
				// always gets the nested list, even if it is empty.
				if (!presentations.isEmpty() || !declarations.containsKey(sectionId)) {
					sec.setPresentations(presentations);
				}
					
				result.add(sec);
			}
				
			return result;
		}
		
			
		protected List<IPresentation> resolvePresentations(List<AbstractElement> configElems, ConfigurationElementResolver elementResolver) {
			List<IPresentation> result = new ArrayList<IPresentation>();
			for (AbstractElement curElem : configElems) {
				// One Presentation per element, in element order, built from its kind and title
				// attributes. The id attribute is stored as an optional id and may be absent.
				Presentation pres = new Presentation(curElem.getAttribute("kind"), //$NON-NLS-1$
						curElem.getAttribute("title")); //$NON-NLS-1$
				pres.setAttributeId(curElem.getAttribute("attributeId")); //$NON-NLS-1$
				pres.setOptionalId(curElem.getAttribute("id")); //$NON-NLS-1$
				pres.setProperties(elementResolver.findProperies(curElem));
				result.add(pres);
			}

			return result;
		}		

		
	}

	/**
	 * Creates new resolver instances on each call. Each resolver answers for the single item type
	 * id held in its getApplicableItemTypeIds set.
	 */
	public Collection<IItemResolver<?>> getItemResolvers() throws TeamRepositoryException {
		return Arrays.asList((IItemResolver<?>)
				new PresentationResolver(),
				new SectionResolver(),
				new TabResolver(),
				new EditorLayoutResolver(),
				new EditorBindingResolver());
	}

	public Collection<IItemWriter<?>> getItemWriters() throws TeamRepositoryException {
		// With no writers, these items can be read through this provider but never written.
		return Collections.emptySet();
	}

}
