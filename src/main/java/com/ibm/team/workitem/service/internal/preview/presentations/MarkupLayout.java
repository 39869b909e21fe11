/*
 * Abstract base for turning a work item's tab, section and presentation descriptors into HTML
 * table markup. A caller first runs init to store the item, render context, descriptor map,
 * services and project links, then a subclass's layout walks a tab through getSections or
 * groupBySlot, layoutSections and layoutPresentations. Each presentation goes through
 * fillPresentation, which picks a kind and hands off to fillPresentationPart or fillAttributePart.
 * Those look up the kind's MarkupPart, apply the descriptor's hide rules, initialize it and write
 * its name or content cell. One static link detector is shared by every instance and passed to
 * each part.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.TextLinkDetectorManager;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.presentations.AbstractPresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.AttributeTypePresentationIdBindingManager;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;
import com.ibm.team.workitem.common.internal.presentations.SectionDescriptor;
import com.ibm.team.workitem.common.internal.presentations.TabDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.preview.MarkupPresentationsManager;
import com.ibm.team.workitem.service.internal.rest.PresentationsManager;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class MarkupLayout {
	/**
	 * Built once when the class loads and handed to every part's initialize call.
	 */
	private static final LinkDetector fgLinkDetector = createLinkDetector();
	/**
	 * These kinds are written only when the Info context is a print context. The check lives in
	 * fillPresentationPart, so it does not apply to kinds rendered through fillAttributePart.
	 */
	private static final List<String> fgPrintOnlyPresentations = Arrays.asList(
			"com.ibm.team.workitem.kind.internal.attachments", //$NON-NLS-1$
			"com.ibm.team.workitem.kind.internal.links", //$NON-NLS-1$
			"com.ibm.team.workitem.kind.internal.approvals"); //$NON-NLS-1$
	
	/**
	 * Keyed by a tab's or section's element id, with that element's child descriptors in order;
	 * getSections and layoutSections both look up children here.
	 */
	private Map<String, List<AbstractPresentationDescriptor>> fPresentationMap;
	private IWorkItem fItem;
	private Info fInfo;
	private IWorkItemCommon fWorkItemCommon;
	private IServerLabelProvider fServerLabelProvider;
	private IUriConverter fUriProvider;
	/**
	 * Read by hasProjectLink; when null, no link type matches, so any descriptor carrying
	 * hideIfNoProjectLink is hidden.
	 */
	private List<IProjectLink> fProjectLinks;
	
	/**
	 * Tells the fill methods which of a presentation's two table cells to write: the label cell or
	 * the value cell.
	 */
	enum PresentationSlot {
		NAME,
		CONTENT;
	}
	
	/**
	 * Subclasses render one tab into tabBuffer; headDefinitions is passed on to every part that
	 * gets initialized.
	 */
	public abstract void layout(TabDescriptor descriptor, Map<String, String> headDefinitions,
			Info context, StringBuilder tabBuffer, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Must run before layout, because the fill and hide methods read these fields through the
	 * getters; stored lists and maps are kept as given, not copied here.
	 */
	public void init(IWorkItem item, Info info, Map<String, List<AbstractPresentationDescriptor>> presentationMap,
			IWorkItemCommon workItemCommon, IServerLabelProvider serverLabelProvider, IUriConverter uriProvider,
			List<IProjectLink> projectLinks) {
		this.fItem = item;
		this.fInfo = info;
		this.fPresentationMap = presentationMap;
		this.fWorkItemCommon = workItemCommon;
		this.fServerLabelProvider = serverLabelProvider;
		this.fUriProvider = uriProvider;
		this.fProjectLinks = projectLinks;
	}

	public Map<String, List<AbstractPresentationDescriptor>> getPresentationMap() {
		return this.fPresentationMap;
	}
	
	public IWorkItem getItem() {
		return fItem;
	}
	
	public Info getInfo() {
		return fInfo;
	}
	
	/**
	 * Returns the tab's SectionDescriptor children in map order, skipping other descriptor types.
	 * The map must hold an entry for the tab's element id, since a missing entry yields null and
	 * the loop would throw.
	 */
	protected List<SectionDescriptor> getSections(TabDescriptor descriptor) {
		List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
		List<AbstractPresentationDescriptor> sections = getPresentationMap().get(descriptor.getElementId());
		for (AbstractPresentationDescriptor section : sections) {
			if (section instanceof SectionDescriptor)
				sectionDescriptors.add((SectionDescriptor)section);
		}
		return sectionDescriptors;
	}

	/**
	 * Buckets SectionDescriptors by getSlot, keeping input order inside each bucket; the HashMap
	 * keeps no order between slots, and a null slot becomes an ordinary key.
	 */
	protected Map<String, List<SectionDescriptor>> groupBySlot(List<AbstractPresentationDescriptor> sections) {
		Map<String, List<SectionDescriptor>> mapSlotToSections = new HashMap<String, List<SectionDescriptor>>();
		for (Iterator<AbstractPresentationDescriptor> secIterator = sections.iterator(); secIterator.hasNext();) {
			AbstractPresentationDescriptor next = secIterator.next();
			if (next instanceof SectionDescriptor) {
				SectionDescriptor section = (SectionDescriptor)next;
				
				// group sections by slot
				List<SectionDescriptor> slotSections = mapSlotToSections.get(section.getSlot());
				if (slotSections == null) {
					slotSections = new ArrayList<SectionDescriptor>();
					mapSlotToSections.put(section.getSlot(), slotSections);
				}
				slotSections.add(section);
			}
		}
		return mapSlotToSections;
	}
	
	
	/**
	 * Calls the handlers that answer to the kind setup in the descriptor and fill the buffer.
	 * @param buffer the buffer to fill
	 * @param headDefinitions Maps definition ids from the definition section on top of html
	 * 			to the definition type. Has to be created for every begin of the tab
	 * @param context additional information about the html
	 * @param desc the descriptor
	 * @param position is this part the name or the content of the presentation
	 */
	protected void fillPresentation(MarkupBuilder buffer, Map<String, String> headDefinitions,
			Info context, IWorkItem item, PresentationDescriptor desc, PresentationSlot position,
			boolean forceRequiresAttribute, IProgressMonitor monitor) throws TeamRepositoryException {
		// With a kind set: doNotShow writes nothing, reference kinds and kinds that need no
		// attribute go to fillPresentationPart, attribute-bound kinds go to fillAttributePart, and
		// a missing attribute id is logged with nothing written. Without a kind, the kind comes
		// from the attribute's type.
		if (desc.getKind() != null) {
			if ("com.ibm.team.workitem.kind.special.doNotShow".equals(desc.getKind())) //$NON-NLS-1$
				return;
			
			// References presentation handles everything itself - no attribute.
			if ("com.ibm.team.workitem.kind.reference".equals(desc.getKind())) { //$NON-NLS-1$
				fillPresentationPart(desc.getKind(), buffer, headDefinitions, context, item, desc,
						position, monitor);
				return;
			} else {
				// forceRequiresAttribute sends even attribute-free kinds down the attribute path;
				// both calls in layoutPresentations pass false.
				if (!PresentationsManager.needsAttribute(desc.getKind()) &&
						!forceRequiresAttribute) {
					fillPresentationPart(desc.getKind(), buffer, headDefinitions, context, item, desc,
							position, monitor);
					
				} else if (desc.getAttributeId() == null) {
					// The error is only logged; the builder stays empty, so layoutPresentations
					// drops this presentation unless its other cell produced text.
					WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR,
							"com.ibm.team.workitem.service", //$NON-NLS-1$
							NLS.bind(Messages.getClientString("MarkupLayout_PRESENTATION_REQUIRES_ATTRIBUTE"), //$NON-NLS-1$
									desc.getKind(), desc.getElementId())));
				} else {
					// Subscriptions are not rendered as a presentation
					if (WorkItemAttributes.SUBSCRIPTIONS.equals(desc.getAttributeId()))
						return;
					fillAttributePart(desc.getKind(), buffer, headDefinitions, context, item, desc,
							position, monitor);
				}
			}
		} else {
			if (desc.getAttributeId() == null) {
				WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR,
							"com.ibm.team.workitem.service", //$NON-NLS-1$
							NLS.bind(Messages.getClientString("MarkupLayout_KIND_AND_ATTRIBUTE_ID_MISSING"), //$NON-NLS-1$
							desc.getElementId())));
				return;
			} else {
				// this is an attribute presentation
				IAttribute attribute = getAttribute(item, desc, monitor);
				if (attribute == null) {
					return;
				}
				// The default kind bound to the attribute's type is used. For example, a
				// descriptor holding only an attribute id renders with whatever presentation is
				// bound to that attribute's type.
				String kind = AttributeTypePresentationIdBindingManager.getAttributeTypePresentationId(attribute.getAttributeType());
				if (kind == null) {
					WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR,
							"com.ibm.team.workitem.service", //$NON-NLS-1$
							NLS.bind(Messages.getClientString("MarkupLayout_NO_DEFAULT_PRESENTATION"), //$NON-NLS-1$
									attribute.getIdentifier(), attribute.getAttributeType())));
					
					return;
				}
				fillAttributePart(kind, buffer, headDefinitions, context, item, desc, position,
						monitor);
			}
		}
	}
	
	/**
	 * Renders kinds that are not tied to an attribute. Nothing is written when the kind is
	 * print-only outside print, when the registered part is not a PresentationMarkupPart
	 * (including no part at all), or when a hide rule applies.
	 */
	protected void fillPresentationPart(String kind, MarkupBuilder buffer, Map<String, String> headDefinitions,
			Info context, IWorkItem item, PresentationDescriptor desc, PresentationSlot position,
			IProgressMonitor monitor) throws TeamRepositoryException {

		if (fgPrintOnlyPresentations.contains(kind)) {
			if (!context.isPrintContext) {
				return;
			}
		}

		MarkupPart part = MarkupPresentationsManager.getInstance().getPart(kind);
		if (part instanceof PresentationMarkupPart) {
			PresentationMarkupPart pPart = (PresentationMarkupPart)part;
			
			// The hide checks run before initialize, so a hidden part is never configured and
			// writes nothing to the builder.
			if (hideIfInState(desc))
				return;
			
			if (hideIfEndpointEmpty(desc, monitor))
				return;
			if (hideIfNoProjectLink(desc))
				return;
			
			// initialize has to come before fillPartName or fillPartContent, because it gives the
			// part the item, descriptor and services it renders from.
			pPart.initialize(kind, item, desc, fgLinkDetector, headDefinitions, context,
					getWorkItemCommon(), getServerLabelProvider(), fUriProvider);
			
			switch (position) {
			case CONTENT:
				// Only the content cell turns not-found and permission errors into text; a failure
				// while filling the name propagates to the caller.
				try {
					pPart.fillPartContent(buffer, monitor);
				} catch (TeamRepositoryException e) {
					handleException(buffer, e);
				}
				break;
			case NAME:
				pPart.fillPartName(buffer, monitor);
				break;
			}
		}
	}
	
	/**
	 * Same flow as fillPresentationPart, but for AttributeMarkupPart kinds. It also resolves the
	 * attribute and applies hideIfEmpty; the print-only filter is not applied here.
	 */
	protected void fillAttributePart(String kind, MarkupBuilder buffer, Map<String, String> headDefinitions,
			Info context, IWorkItem item, PresentationDescriptor desc, PresentationSlot position,
			IProgressMonitor monitor) throws TeamRepositoryException {

		MarkupPart part = MarkupPresentationsManager.getInstance().getPart(kind);
		if (part instanceof AttributeMarkupPart) {
			AttributeMarkupPart aPart = (AttributeMarkupPart)part;
			
			IAttribute attribute = getAttribute(item, desc, monitor);
			if (attribute == null) {
				return;
			}
			
			// An attribute can exist in the project area and still not belong to this item's type;
			// such items show nothing for it.
			if (!item.hasAttribute(attribute)) {
				return;
			}
			
			if (hideIfEmpty(desc, attribute))
				return;
			if (hideIfInState(desc))
				return;
			if (hideIfEndpointEmpty(desc, monitor))
				return;
			if (hideIfNoProjectLink(desc))
				return;
			
			aPart.initialize(kind, item, attribute, desc, fgLinkDetector, headDefinitions, context,
					getWorkItemCommon(), getServerLabelProvider(), fUriProvider);
			
			switch (position) {
			case CONTENT:
				try {
					aPart.fillPartContent(buffer, monitor);
				} catch (TeamRepositoryException e) {
					handleException(buffer, e);
				}
				break;
			case NAME:
				aPart.fillPartName(buffer, monitor);
				break;
			}
		}
	}

	/**
	 * Active only when the hideIfEmpty property equals "true", in any case. The item's value
	 * counts as empty if it is the same object as the attribute's null value, equals it, or is an
	 * item handle with the same item id. For example, two distinct handle objects pointing at one
	 * item match.
	 */
	private boolean hideIfEmpty(PresentationDescriptor desc, IAttribute attribute)
			throws TeamRepositoryException {
		if (desc.getProperties() != null && 
				"true".equalsIgnoreCase((String)desc.getProperties().get("hideIfEmpty"))) {//$NON-NLS-1$
			Object value = getItem().getValue(attribute);
			// The null value is asked for without a progress monitor.
			Object nullValue = attribute.getNullValue(getAuditableCommon(), null);
			if (nullValue == value ||
					nullValue != null && nullValue.equals(value)) {
				return true;
			} else if (value instanceof IItemHandle &&
					nullValue instanceof IItemHandle &&
					((IItemHandle)value).sameItemId((IItemHandle)nullValue)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hideIfNoProjectLink(PresentationDescriptor desc)  throws TeamRepositoryException  {
		// A descriptor without properties is never hidden by this rule.
		if (desc.getProperties() == null)
			return false;
		// The property value is a project link type id; the descriptor is hidden when no stored
		// project link has that type.
		String projectLinkId = (String)desc.getProperties().get("hideIfNoProjectLink");//$NON-NLS-1$
		if (projectLinkId == null)
			return false;

		return !hasProjectLink(projectLinkId);
	}
		
	/**
	 * Linear scan comparing each link's getLinkType with the id; a null list answers false.
	 */
	private boolean hasProjectLink(String projectLinkId) {
		if (fProjectLinks == null)
			return false;
		
		for (Iterator iterator = fProjectLinks.iterator(); iterator.hasNext();) {
			IProjectLink projectLink = (IProjectLink)iterator.next();
			if (projectLinkId.equals(projectLink.getLinkType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The hideIfEndpointEmpty property names an endpoint id. The item's references are resolved,
	 * and the presentation is hidden when that endpoint is not among the reference types or has no
	 * references. It stays visible only when the endpoint exists and has at least one reference.
	 */
	private boolean hideIfEndpointEmpty(PresentationDescriptor desc, IProgressMonitor monitor)
			throws TeamRepositoryException {
		if (desc.getProperties() == null)
			return false;
		String endPointId = (String)desc.getProperties().get("hideIfEndpointEmpty");//$NON-NLS-1$
		if (endPointId != null) {
			// Resolving references happens on every check of a descriptor that has this property,
			// using the caller's monitor.
			IWorkItemReferences wiReferences = getWorkItemCommon().resolveWorkItemReferences(getItem(), monitor);
			IEndPointDescriptor endPoint= QuickInformationConfigurationManager.findEndpointDescriptor(wiReferences.getTypes(), endPointId);
			
			if (endPoint != null && !wiReferences.getReferences(endPoint).isEmpty())
				return false;
			return true;
		}
		return false;
	}

	/**
	 * hideIfInState holds comma-separated state ids, each trimmed. For example, "s1, closed" hides
	 * an item whose state id is "1" or "closed". An item with no state is never hidden by this
	 * rule.
	 */
	private boolean hideIfInState(PresentationDescriptor desc) {
		if (desc.getProperties() != null) {
			String hiddenStates = (String)desc.getProperties().get("hideIfInState");//$NON-NLS-1$
			if (hiddenStates != null) {
				Identifier<IState> state = getItem().getState2();
				if (state != null) {
					String[] states = hiddenStates.split(",");//$NON-NLS-1$
					for (String stateId : states) {
						if (equalsRespectingStateIdsWithoutTrailingSs(state, stateId.trim()))
							return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * A purely numeric state id is compared with an "s" prefix. State id "3" matches "s3" but not
	 * "3", while a non-numeric id such as "closed" must match exactly.
	 */
	private boolean equalsRespectingStateIdsWithoutTrailingSs(
			Identifier<IState> state, String stateId) {
		String id = state.getStringIdentifier();
		try {
			// parseInt serves only as a numeric test; its result is discarded.
			Integer.parseInt(id);
			return ("s" + id).equals(stateId);//$NON-NLS-1$
		} catch (NumberFormatException e) {
			return id.equals(stateId);
		}
	}

	/**
	 * Turns the descriptor's attribute identifier into its string id and searches the item's
	 * project area; the result may be null, and callers treat null as nothing to render.
	 */
	private IAttribute getAttribute(IWorkItem item, PresentationDescriptor desc, IProgressMonitor monitor)
			throws TeamRepositoryException {
		Identifier<IAttribute> attributeId = desc.getAttributeId();
		String attributeIdVal = WorkItemAttributes.getAttributeId(attributeId);
		return getWorkItemCommon().findAttribute(item.getProjectArea(), attributeIdVal, monitor);
	}

	private static LinkDetector createLinkDetector() {
		LinkDetector linkDetector = TextLinkDetectorManager.getDefault().createLinkDetector(true);
		return linkDetector;
	}

	/**
	 * Not-found and permission-denied errors become plain localized text in the cell, so one
	 * unreadable value does not abort the whole page. Every other repository error is rethrown.
	 */
	private static void handleException(MarkupBuilder builder, TeamRepositoryException ex) throws TeamRepositoryException {
		if (ex instanceof ItemNotFoundException) {
			builder.plain(Literals.getNotFoundLiteral(null));
		} else if (ex instanceof PermissionDeniedException) {
			builder.plain(Literals.getNoPermissionLiteral(null));
		} else {
			throw ex;
		}
	}

	/**
	 * Each section is built in its own buffer and added to tabBuffer only when at least one
	 * presentation rendered. This way a section whose presentations are all hidden leaves no
	 * header-only table behind.
	 */
	protected void layoutSections(List<SectionDescriptor> sections, int numColumns,
			Map<String, String> headDefinitions, Info context, StringBuilder tabBuffer,
			boolean wrapText, IProgressMonitor monitor) throws TeamRepositoryException {
		
		for (Iterator<SectionDescriptor> secIterator = sections.iterator(); secIterator.hasNext();) {
			SectionDescriptor section = secIterator.next();
			StringBuilder sectionBuffer = new StringBuilder();
			sectionBuffer.append("<table class=\"section\">");
			
			// The noHeader property set to "true" suppresses the title row, which would otherwise
			// span all numColumns columns.
			boolean noHeader = section.getProperties() != null && 
					"true".equalsIgnoreCase((String)section.getProperties().get("noHeader"));//$NON-NLS-1$
			if (!noHeader) {
				// write section header
				sectionBuffer.append("<tr><th class=\"sectionName\" colspan=\"" + numColumns + "\">");//$NON-NLS-1$
				// The title is escaped as XML so that markup characters in it show as text.
				sectionBuffer.append(XMLString.createFromPlainText(section.getTitle()).getXMLText());
				sectionBuffer.append("</th></tr>");//$NON-NLS-1$
			}
			// Write section presentations
			List<AbstractPresentationDescriptor> presentations = getPresentationMap().get(section.getElementId());
			boolean renderSection = layoutPresentations(presentations, numColumns, headDefinitions, context,
					wrapText, sectionBuffer, monitor);
			
			sectionBuffer.append("</table>");
			
			if (renderSection) {
				tabBuffer.append(sectionBuffer);
			}
		}
	}

	/**
	 * Builds a name and value cell pair for each presentation, keeps those that produced any text,
	 * and lays them out column by column across numColumns columns. Returns whether anything was
	 * kept; numColumns must be positive, because it is used as a divisor.
	 */
	protected boolean layoutPresentations(
			List<AbstractPresentationDescriptor> presentations, int numColumns,
			Map<String, String> headDefinitions, Info context,
			boolean wrapText, StringBuilder sectionBuffer, IProgressMonitor monitor)	throws TeamRepositoryException {
		boolean renderSection = false;
		List<StringBuilder> renderedPresentations = new ArrayList<StringBuilder>();

		if (presentations != null) {
			for (Iterator presIterator = presentations.iterator(); presIterator.hasNext();) {
				Object next = presIterator.next();
				
				// Non-presentation entries are skipped here but still count in
				// presentations.size() for the single-presentation check below.
				if (!(next instanceof PresentationDescriptor))
					continue;
				
				PresentationDescriptor presentation = (PresentationDescriptor)next;
				
				StringBuilder presentationBuffer = new StringBuilder();
				boolean renderPresentation = false;
				boolean nameShown = false;

				boolean forceLabelVisible = presentation.getProperties() != null && 
						"true".equalsIgnoreCase((String)presentation.getProperties().get("labelVisible"));//$NON-NLS-1$
				// there's only one presentation in this section, don't render a column
				boolean hideName = !forceLabelVisible && presentations.size() == 1;

				MarkupBuilder builder = new MarkupBuilder();
				if (!hideName) {
					fillPresentation(builder, headDefinitions, context, getItem(), presentation,
							PresentationSlot.NAME, false, monitor);
					// add property name column
					if (builder.length() > 0) {
						renderPresentation = true;
						nameShown = true;
						if (presentation.getDescription() != null && presentation.getDescription()
								.trim().length() != 0) {
							// The description is XML-escaped before it goes into the title
							// attribute as a hover tooltip.
							String description = XMLString.createFromPlainText(
									presentation.getDescription()).getXMLText();
							presentationBuffer.append("<td valign=\"top\" title=\"" + description  +//$NON-NLS-1$
									"\" class=\"" +  //$NON-NLS-1$
									(wrapText ? "presentationName" :  //$NON-NLS-1$
										"presentationName noWrap") +  //$NON-NLS-1$
									"\">");//$NON-NLS-1$
						} else {
							presentationBuffer.append("<td valign=\"top\" class=\"" +//$NON-NLS-1$
									(wrapText ? "presentationName" :  //$NON-NLS-1$
										"presentationName noWrap") +  //$NON-NLS-1$
									"\">");//$NON-NLS-1$
						}
						presentationBuffer.append(builder).append(":");//$NON-NLS-1$
						presentationBuffer.append("</td>");//$NON-NLS-1$
					}
				}
				// add property value column
				if (nameShown) {
					// name has been written
					presentationBuffer.append("<td valign=\"top\" class=\"" +  //$NON-NLS-1$
							(wrapText || context != null && context.isPrintContext ?
								"presentationContent" :  //$NON-NLS-1$
								"presentationContent noWrap") +  //$NON-NLS-1$
							"\">");//$NON-NLS-1$
				} else {
					// The name was hidden. Let this cell render accross two columns
					presentationBuffer.append("<td valign=\"top\" class=\"" +  //$NON-NLS-1$
							(wrapText || context != null && context.isPrintContext ?
								"presentationContent" :  //$NON-NLS-1$
								"presentationContent noWrap") +  //$NON-NLS-1$
							"\" colspan=\"2\">");//$NON-NLS-1$
				}
				
				// A fresh builder keeps the name text out of the content cell and lets its length
				// show whether any content was produced.
				builder = new MarkupBuilder();
				fillPresentation(builder, headDefinitions, context, getItem(), presentation,
						PresentationSlot.CONTENT, false, monitor);
				if (builder.length() > 0) {
					renderPresentation = true;
				}
				
				presentationBuffer.append(builder);
				presentationBuffer.append("</td>");//$NON-NLS-1$
				// A presentation is kept when either its name or its content wrote text; one with
				// only a name still gets an empty value cell.
				if (renderPresentation) {
					renderedPresentations.add(presentationBuffer);
					renderSection = true;
				}
			}
			
			// print table rows
			int pivot = (renderedPresentations.size() + 1) / numColumns;
			for (int i = 0; i < pivot; i++) {
				boolean renderColumn = false;
				StringBuilder columnBuffer = new StringBuilder();
				columnBuffer.append("<tr>");//$NON-NLS-1$
				for (int j = 0; j < numColumns; j++) {
					// This guard skips the cells past the end of the list in the last column, as
					// in the row (2) of the 5-entry, 2-column example.
					if (i + j * pivot < renderedPresentations.size()) {
						StringBuilder builder = renderedPresentations.get(i + j * pivot);
						columnBuffer.append(builder);
						renderColumn = true;
					}
				}
				columnBuffer.append("</tr>");//$NON-NLS-1$
				// A row whose every index is past the end is dropped instead of being written as
				// an empty tr.
				if (renderColumn) {
					sectionBuffer.append(columnBuffer);
				}
			}
		}
		return renderSection;
	}

	/**
	 * Used only by hideIfEmpty to obtain the attribute's null value.
	 */
	private IAuditableCommon getAuditableCommon() {
		return getWorkItemCommon().getAuditableCommon();
	}
	
	private IWorkItemCommon getWorkItemCommon() {
		return fWorkItemCommon;
	}

	private IServerLabelProvider getServerLabelProvider() {
		return fServerLabelProvider;
	}
}
