package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.icu.util.ULocale;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.AttributeTypePresentationIdBindingManager;
import com.ibm.team.workitem.common.internal.presentations.EditorPresentation;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.web.rest.dto.EditorPresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDetectionConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.PagePresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.PresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.QuickInformationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.SectionPresentationDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.rest.query.GroupingProvider;
import com.ibm.team.workitem.service.internal.text.ServerLinkDetectorHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkItemRestService extends AbstractService implements IWorkItemRestService{

	// presentation kinds that stand for an attribute, paired by index with PRESENTATION_ATTRIBUTES
	private static List<String> PRESENTATION_KINDS = Arrays.asList("com.ibm.team.workitem.kind.internal.discussion"); 
	private static List<Identifier<IAttribute>> PRESENTATION_ATTRIBUTES = Arrays.asList(WorkItemAttributes.COMMENTS);


	
	private IWorkItem fetchWorkItemState(String itemId, String stateId) throws TeamRepositoryException {
		
		RestUtils.checkParameter(itemId);
		RestUtils.checkParameter(stateId);
		
		IWorkItemHandle handle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, itemId, stateId);
		
		IWorkItem item = (IWorkItem) getItemService().fetchState(handle, IRepositoryItemService.COMPLETE);
		return item;
	}
	
	private ILinkServiceLibrary getLinkServiceLibrary() {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		return (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
	}
	
		
	private IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService( IRepositoryItemService.class);
	}
	

	@Override
	public EditorPresentationDTO getEditorPresentation(ParmsGetEditorPresentation parameters) throws TeamRepositoryException {
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer();
		IAuditableCommon auditableCommon = workItemCommon.getAuditableCommon();
		String type = parameters .typeId;
		IProjectAreaHandle handle = parameters.projectAreaItemId != null ? RestUtils.getProjectArea(parameters.projectAreaItemId) : null;
		// Always yields a work item: without an item id, or when the id is not found, a new one is
		// built for the given project area and type.
		IWorkItem workItem = getOrCreateWorkItem(parameters.itemId , parameters.projectAreaItemId , parameters.typeId);
		// Project area and type come from the request when given; a missing one is filled from the
		// fetched or newly created work item, so that item is resolved even when both parameters
		// are set.
		if (handle == null || type == null) {
			handle = handle != null ? handle : workItem.getProjectArea();
			type = type != null ? type : workItem.getWorkItemType();
		}
		IProjectArea projectArea = (IProjectArea) auditableCommon.resolveAuditable(handle, ItemProfile.PROJECT_AREA_FULL, null);
		IWorkItemType workItemType = workItemCommon.findWorkItemType(projectArea, type, null);
		
		
		// custom attributes come from the work item for the VS client, otherwise from the type or, failing that, the project area
		ItemHandleAwareHashSet<IAttributeHandle> customAttributes = new ItemHandleAwareHashSet<IAttributeHandle>();
		if (RestUtils.isVSClient()){
			customAttributes.addAll(workItem.getCustomAttributes());
		}else if (workItemType != null){
			customAttributes.addAll(workItemType.getCustomAttributes());
		}else{
			customAttributes.addAll(workItemCommon.findAttributes(projectArea, null));
		}
		
		
		EditorPresentation editorPresentation= workItemCommon.getEditorPresentation(parameters.target, projectArea, type, null);
		EditorPresentationDTO editorPresentationDTO = RestFactory.eINSTANCE.createEditorPresentationDTO();
		editorPresentationDTO.setId(editorPresentation.getEditorLayout());
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		List<AbstractPresentationDescriptor> descriptors = presentationsMap.get(editorPresentation.getPresentationId());

		String targetType = editorPresentation.getBindingElementType();
		Context context = new Context();
		// Resolved once per request and shared by every visibility check below.
		context.projectLinks = auditableCommon.resolveAuditables(Arrays.asList(projectArea.getProjectLinks()), ItemProfile.PROJECT_LINK_DEFAULT, null);
		
		// The binding element type picks the nesting level: a section target gets one page holding
		// one section, a tab target gets one page filled with sections, anything else is treated
		// as a full editor of tabs.
		if ("section".equals(targetType)){
			PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
			editorPresentationDTO.getPages().add(pagePresentation);
			SectionPresentationDTO sectionPresentationDTO = RestFactory.eINSTANCE.createSectionPresentationDTO();
			pagePresentation.getSections().add(sectionPresentationDTO);
			handlePresentations(customAttributes, projectArea, sectionPresentationDTO, descriptors, context);
		}else if ("tab".equals(targetType)){
			PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
			editorPresentationDTO.getPages().add(pagePresentation);
			
			handleSections(customAttributes, projectArea, editorPresentation, pagePresentation, descriptors, context);
		}else{
			handleTabs(customAttributes, projectArea, editorPresentation, editorPresentationDTO, descriptors, context);
		}
		
		LinkDetectionConfigDTO linkDetectConfig = RestFactory.eINSTANCE.createLinkDetectionConfigDTO();
		linkDetectConfig.setProjectAreaId(projectArea.getItemId().getUuidValue());
		ServerLinkDetectorHelper helper = ServerLinkDetectorHelper.getInstance(getAuditableServer());
		Collection<String> allTypeNames = helper.getAllTypeNames(handle);
		linkDetectConfig.getWorkItemTypeNames().addAll(allTypeNames);
		
		// Only the first attachment name and first comment name are used; an empty collection
		// leaves the field unset.
		Collection<String> attachmentNames = helper.getAttachmentNames(handle);
		if (!attachmentNames.isEmpty()){
			linkDetectConfig.setAttachmentName(attachmentNames.iterator().next());
		}
		
		Collection<String> commentNames = helper.getComments(handle);
		if (!commentNames.isEmpty()){
			linkDetectConfig.setCommentName(commentNames.iterator().next());
		}
		editorPresentationDTO.setLinkDetectionConfig(linkDetectConfig);
		return editorPresentationDTO;
	}

	
	private void handleTabs(ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, EditorPresentation editorPresentation, EditorPresentationDTO  editorPresentationDTO, List<AbstractPresentationDescriptor> descriptors, Context context) throws TeamRepositoryException {
		// A null list means the layout has no descriptors for this element, which yields no pages;
		// the same holds for sections and presentations below.
		if (descriptors == null){
			return;
		}
		Map<String, String> tabLayouts = editorPresentation.getTabLayouts();
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		
		for (Iterator<AbstractPresentationDescriptor> iterator = descriptors.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor descriptor = iterator.next();
			if (descriptor instanceof TabDescriptor){
				TabDescriptor tabDescriptor = (TabDescriptor) descriptor;
				PagePresentationDTO pagePresentation = RestFactory.eINSTANCE.createPagePresentationDTO();
				
				// Tab layout may be null when the tab has no entry in the layout map.
				String tabLayout = tabLayouts.get(tabDescriptor.getElementId());
				pagePresentation.setLayout(tabLayout);
				pagePresentation.getProperties().put("title", tabDescriptor.getTitle());
				pagePresentation.getProperties().put("id", tabDescriptor.getElementId());
				// Descriptor properties are added after "title" and "id", so same-named keys there
				// replace them.
				addProperties(pagePresentation.getProperties(), tabDescriptor.getProperties());
				editorPresentationDTO.getPages().add(pagePresentation);
				List<AbstractPresentationDescriptor> sections = presentationsMap.get(tabDescriptor.getElementId());
				handleSections( customAttributes, projectArea, editorPresentation, pagePresentation, sections, context);
			}
		}
	}
	
	private void handleSections( ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, EditorPresentation editorPresentation, PagePresentationDTO pagePresentation, List<AbstractPresentationDescriptor> sections, Context context) throws TeamRepositoryException {
		if (sections == null){
			return;
		}
		Map<String, List<AbstractPresentationDescriptor>> presentationsMap = editorPresentation.getPresentationsMap();
		
		for (Iterator<AbstractPresentationDescriptor> iterator = sections.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor section = iterator.next();
			if (section instanceof SectionDescriptor){
				SectionDescriptor sectionDescriptor = (SectionDescriptor) section;
				SectionPresentationDTO sectionPresentationDTO = RestFactory.eINSTANCE.createSectionPresentationDTO();
				sectionPresentationDTO.setSlot(sectionDescriptor.getSlot());
				sectionPresentationDTO.getProperties().put("title", sectionDescriptor.getTitle());
				// Added after "title", so a "title" property replaces the section title.
				addProperties(sectionPresentationDTO.getProperties(), sectionDescriptor.getProperties());
				pagePresentation.getSections().add(sectionPresentationDTO);
				List<AbstractPresentationDescriptor> presentations = presentationsMap.get(sectionDescriptor.getElementId());
				handlePresentations( customAttributes, projectArea, sectionPresentationDTO, presentations, context);
			}
		}
	}

	private void handlePresentations(ItemHandleAwareHashSet<IAttributeHandle> customAttributes, IProjectAreaHandle projectArea, SectionPresentationDTO sectionPresentationDTO, List<AbstractPresentationDescriptor> presentations, Context context) throws TeamRepositoryException {
		if (presentations == null){
			return;
		}
		
		// One converter is created per call to this method and reused for all its presentations.
		IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
		DTOConverter converter = conversionService.createConverter(false);
		
		for (Iterator<AbstractPresentationDescriptor> iterator = presentations.iterator(); iterator.hasNext();) {
			AbstractPresentationDescriptor presentation = iterator.next();
			
			// Hidden presentations are skipped before any attribute lookup.
			if (!isVisible(presentation, context)) {
				continue;
			}
			
			if (presentation instanceof PresentationDescriptor){
				PresentationDescriptor presentationDescriptor = (PresentationDescriptor) presentation;
				
				PresentationDTO presentationDTO = RestFactory.eINSTANCE.createPresentationDTO();
				presentationDTO.setPartId(presentationDescriptor.getElementId());
				int index = -1;
				
				// A descriptor with no attribute id is mapped through PRESENTATION_KINDS to the
				// attribute at the same index in PRESENTATION_ATTRIBUTES; the assignment inside
				// the condition only runs when the attribute id is null, so index stays -1
				// otherwise and is never used.
				if (presentationDescriptor.getAttributeId() != null || (index = PRESENTATION_KINDS.indexOf(presentationDescriptor.getKind())) != -1){
					Identifier<IAttribute> identifier = presentationDescriptor.getAttributeId() != null ? presentationDescriptor.getAttributeId() : PRESENTATION_ATTRIBUTES.get(index);
					String attributeId = WorkItemAttributes.getAttributeId(identifier);
					IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeId, null);
					// Drops the presentation when its attribute is missing, or is neither built in
					// nor among the custom attributes gathered for this editor; built-in
					// attributes always pass.
					if (attribute == null || !attribute.isBuiltIn() && !customAttributes.contains(attribute)) {
						continue;
					}
					AttributeDTO attributeDTO = converter.convertAttribute(attribute);
					presentationDTO.setAttribute(attributeDTO);
					presentationDTO.getProperties().put("readonly", Boolean.toString(attribute.isReadOnly()));
				}
				
				// A label on the descriptor overrides the attribute label, and creates an
				// otherwise empty attribute DTO when no attribute was resolved, so label-only
				// presentations still carry a label.
				if (presentationDescriptor.getLabel() != null){
					AttributeDTO attributeDTO = presentationDTO.getAttribute();
					if (attributeDTO == null){
						attributeDTO = com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createAttributeDTO();
						presentationDTO.setAttribute(attributeDTO);
					}
					attributeDTO.setLabel(presentationDescriptor.getLabel());
				}
				
				// Copies id, label and type to flat fields after the label override, so the flat
				// label matches the final one.
				if (presentationDTO.getAttribute() != null){
					AttributeDTO attributeDTO = presentationDTO.getAttribute();
					presentationDTO.setAttributeId(attributeDTO.getId());
					presentationDTO.setAttributeLabel(attributeDTO.getLabel());
					presentationDTO.setAttributeType(attributeDTO.getAttributeTypeId());
				}	
		
			
				// Only presentations that resolve to a widget are added to the section; the rest
				// are still populated below but never returned.
				String widgetId = getWidgetId(projectArea, presentationDescriptor);
				if (widgetId != null){
					presentationDTO.setWidget(widgetId);
					
					addProperties(presentationDTO.getProperties(), presentationDescriptor.getProperties());
					
					sectionPresentationDTO.getPresentations().add(presentationDTO);
				}
				if (presentationDescriptor.getDescription() != null){
					presentationDTO.setPresentationDescription(presentationDescriptor.getDescription());
				}
				
				// An explicit kind wins; otherwise the kind is derived from the attribute type,
				// and stays null when neither exists.
				String presentationId = presentationDescriptor.getKind();
				if (presentationId == null && presentationDTO.getAttributeType() != null){
					presentationId = AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(presentationDTO.getAttributeType());
				}
				
				presentationDTO.setPresentationId(presentationId);
			}			
		}
	}
	
	/**
	 * A presentation carrying the "hideIfNoProjectLink" property is shown only when the project
	 * area has a link of that type; without the property it is always shown.
	 */
	private boolean isVisible(AbstractPresentationDescriptor presentation, Context context) {
		String projectLinkId = (String) presentation.getProperties().get("hideIfNoProjectLink");
		if (projectLinkId != null) {
			return hasProjectLink(projectLinkId, context);
		}
		return true;
	}

	/**
	 * Compares against each resolved project link's link type; an empty link list hides the
	 * presentation.
	 */
	private boolean hasProjectLink(String projectLinkId, Context context) {
		List<IProjectLink> projectLinks = context.projectLinks;
		for (IProjectLink projectLink : projectLinks) {
			if (projectLinkId.equals(projectLink.getLinkType())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Falls back to creating a work item on ItemNotFoundException only; other repository errors
	 * propagate.
	 */
	private IWorkItem getOrCreateWorkItem(String itemId, String projectAreaItemId, String typeId) throws TeamRepositoryException {
		try {
			boolean newWorkItem = false;
			if (!RestUtils.isParameterSet(itemId)){
				newWorkItem = true;
			}
			IWorkItem workItem = getWorkItem(itemId, null, newWorkItem, projectAreaItemId, typeId, null, null, null, null);
			return workItem;
		} catch (ItemNotFoundException e) {
			// workItem wasn't found
		}
		// Reached only after the lookup by id threw ItemNotFoundException.
		return getWorkItem(null, null, true, projectAreaItemId, typeId, null, null, null, null);
	}
	
	private String getWidgetId(IProjectAreaHandle projectAreaHandle, PresentationDescriptor presentationDescriptor) throws TeamRepositoryException {
		
		// The widget is looked up first by the descriptor kind, then by the presentation id bound
		// to the attribute's type; either step yields null when no binding exists.
		String widgetId = getWidgetId(presentationDescriptor.getKind());
		
		if (widgetId == null && presentationDescriptor.getAttributeId() != null){
			widgetId = getWidgetId(projectAreaHandle, presentationDescriptor.getAttributeId());
		}
		return widgetId;
	}

	
	private String getWidgetId(IProjectAreaHandle projectArea, Identifier<IAttribute> attributeIdentifier) throws TeamRepositoryException {
		String attributeId = WorkItemAttributes.getAttributeId(attributeIdentifier);
		IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeId, null);
		if (attribute == null){
			return null;
		}
		String kind = AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(attribute.getAttributeType());
		return getWidgetId(kind);
	}

	
	private String getWidgetId(String kind) {
		if (kind == null){
			return null;
		}
		
		PresentationsManager.WidgetBinding binding = PresentationsManager.getWidgetBinding(kind);
		if (binding == null){
			return null;
		}
		return binding.getWidgetId();
	}
	
	private void addProperties(Map dtoProperties, Map<String, String> properties) {
		dtoProperties.putAll(properties);
	}
	
	@Override
	public QuickInformationDTO[] getQuickInformationPresentation(ParmsGetQuickInfoPresentation parameters) throws TeamRepositoryException {
		
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(parameters.projectAreaItemId);
		WorkItemCommon workItemCommon = (WorkItemCommon) getWorkItemServer();
		QuickInformationConfigurationManager manager = workItemCommon.getQuickInformationConfigurationManager();
		// only used to find tab ids via the element ids
		EditorPresentation editorPresentation = workItemCommon.getEditorPresentation(null, projectAreaHandle, parameters.workItemTypeId, null);
		
		ArrayList<QuickInformationDTO> quickInformationDTOs = new ArrayList<QuickInformationDTO>();
		
		List<QuickInformationConfigurationManager.QuickInformationConfigurationEntry> quickInformationEntries = manager.getQuickInformationEntries(projectAreaHandle, parameters.configurationId, null);
		
		List<IEndPointDescriptor> endPoints = findAllEndPointDescriptors();
		
		for (QuickInformationConfigurationManager.QuickInformationConfigurationEntry entry : quickInformationEntries) {
			QuickInformationDTO dto = createQuickInformationDTO(entry, editorPresentation, endPoints);
			quickInformationDTOs.add(dto);
		}
		
		return quickInformationDTOs.toArray(new QuickInformationDTO[quickInformationDTOs.size()]);
	}
	
	private QuickInformationDTO createQuickInformationDTO( QuickInformationConfigurationManager.QuickInformationConfigurationEntry entry, EditorPresentation editorPresentation, List<IEndPointDescriptor> endPoints) {
		QuickInformationDTO dto = RestFactory.eINSTANCE.createQuickInformationDTO();
		dto.setTitle(entry.getTitle());
		
		// The tab id is looked up even for a null target part, but only set when a target part
		// exists.
		String targetPartId = entry.getProperty("linkTarget");
		dto.setTargetPartId(targetPartId);
		String targetTabId = editorPresentation.getTabForElementId(targetPartId);
		
		if (targetPartId != null){
			dto.setTargetTabId(targetTabId);
		}
		
		String combinedId = entry.getProperty("endpointId");
		// The endpoint id names one end of a link type; it sets the link type and direction only
		// when a matching descriptor is found.
		if (combinedId != null) {
			IEndPointDescriptor endPoint = QuickInformationConfigurationManager.findEndpointDescriptor(endPoints, combinedId);
			if (endPoint != null) {
				dto.setLinkTypeId(endPoint.getLinkType().getLinkTypeId());
				dto.setIsSourceLink(endPoint.isSource());
			}
		}
		
		String widget = QuickInformationManager.getPresentation(entry.getKind());
		dto.setWidget(widget);
		
		return dto;
	}
	
	/**
	 * Collects both endpoints of every registered link type, so the list holds two entries per
	 * link type.
	 */
	private List<IEndPointDescriptor> findAllEndPointDescriptors() {
		Collection<ILinkType> linkTypes = LinkTypeRegistry.INSTANCE.allEntries();
		ArrayList<IEndPointDescriptor> endPoints = new ArrayList<IEndPointDescriptor>(linkTypes.size() * 2);
		for (ILinkType linkType : linkTypes) {
			endPoints.add(linkType.getSourceEndPointDescriptor());
			endPoints.add(linkType.getTargetEndPointDescriptor());
		}
		return endPoints;
	}

	
	/**
	 * Returns the queryable work item attributes that pass the filter, the optional icons-only
	 * check and the optional exact attribute type, sorted by label.
	 */
	public AttributeDTO[] getAttributes(ParmsGetAttributes parms) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId);
		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
		List<IQueryableAttribute> attributes = factory.findAllAttributes(projectArea, getAuditableServer() , null);
		
		IDTOConversionService conversionService = (IDTOConversionService) getService(IDTOConversionService.class);
		DTOConverter converter = conversionService.createConverter(false);
	
		List<AttributeDTO> attributeDTOs = new ArrayList<AttributeDTO>(attributes.size());
		
		boolean iconsOnly = RestUtils.isTrue(parms.iconsOnly);
		for (IQueryableAttribute attribute : attributes) {
			
			if (!isFiltered(attribute, parms.filter) && (!iconsOnly || hasIcons(attribute))){
				if (parms.attributeType != null){
					if (!parms.attributeType.equals(attribute.getAttributeType())) {
						continue;
					}
				}
				
				AttributeDTO dto = converter.convertQueryableAttribute(attribute, false);
		    	attributeDTOs.add(dto);
			}
				
		}
		// Sorting uses a collator for the project area locale, so label order follows that
		// language's rules rather than raw character codes.
		ULocale locale = getProjectAreaLocale(projectArea);
		final Collator collator = Collator.getInstance(locale);
		Collections.sort(attributeDTOs, new Comparator<AttributeDTO>() {

			@Override
			public int compare(AttributeDTO o1, AttributeDTO o2) {
				return collator.compare(o1.getLabel(), o2.getLabel());
			}
			
		});
		
		
		return attributeDTOs.toArray(new AttributeDTO[attributeDTOs.size()]);
	}
    
	/**
	 * With the "histogram" filter, attributes are kept only when valid for histograms and not
	 * archived; with any other filter, including null, internal and synthetic attributes are
	 * dropped.
	 */
	private boolean isFiltered( IQueryableAttribute attribute, String filter) {
		
		if ("histogram".equals(filter)){
			return !(GroupingProvider.isValidHistogramAttribute(attribute) && !attribute.isArchived());
		}else{
			return !(!GroupingProvider.isInternal(attribute) && !attribute.isSynthetic());
		}
	}	
    
	/**
	 * Per-request state handed down the tab, section and presentation walk.
	 */
	private static class Context {
		List<IProjectLink> projectLinks;
	}
}
