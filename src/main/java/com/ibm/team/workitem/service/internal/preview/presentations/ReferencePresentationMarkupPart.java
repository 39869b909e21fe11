/*
 * Renders the references of one link end point on a work item as a list of icon-and-label entries,
 * with a label naming that end point. The end point comes from the part descriptor's "endpointId"
 * property, which getEndPoint parses and looks up in the link type registry; both fill methods
 * depend on it. fillPartContent resolves the work item's references for that end point, sorts them
 * by link date and writes each one through internalFillValueContent. Outside print context,
 * entries after the fifth are folded behind a "more" link. Work item targets show their own icon
 * and label, struck through by state; other targets show their comment and the end point icon.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class ReferencePresentationMarkupPart extends PresentationMarkupPart {

	private final static ServerLabelProviderContext TEXT_HINT = new ServerLabelProviderContext(2);
	
	/**
	 * Number of entries shown before the rest are hidden behind the "more" link; print output
	 * ignores this limit.
	 */
	private static final int MAX_ENTRIES_TO_SHOW = 5;
	private static final String LINE_SEPARATOR = "<br/>"; //$NON-NLS-1$
	private static final String ID = "ReferencePresentationMarkupPart"; //$NON-NLS-1$

	/**
	 * Properties requested when a referenced work item is resolved in internalFillValueContent;
	 * properties not listed here are not requested for that item.
	 */
	private static final ItemProfile<IWorkItem> WORKITEM_PROFILE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, Arrays.asList(new String[] {
				IWorkItem.ID_PROPERTY,
				IWorkItem.TYPE_PROPERTY,
				IWorkItem.SUMMARY_PROPERTY,
				IWorkItem.PROJECT_AREA_PROPERTY,
				IWorkItem.STATE_PROPERTY,
	}));	

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		// Label order: the descriptor's own label, then the end point's display name, then a
		// localized default.
		String label = getLabel();
		
		if (label == null) {
			IEndPointDescriptor endPoint = getEndPoint();
			if (endPoint != null && endPoint.getDisplayName() != null) {
				label = endPoint.getDisplayName();
			}
		}
		
		if (label == null) {
			label = Messages.getClientString("ReferencePresentationMarkupPart.REFERENCES"); //$NON-NLS-1$
		}
		
		builder.plain(label);
	}
	
	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		IEndPointDescriptor endPoint = getEndPoint();
		
		if (endPoint == null) {
			return;
		}
		
		// References are resolved for the previewed work item and filtered to the chosen end
		// point; a null or empty list writes nothing.
		IWorkItemReferences wiReferences = getWorkItemCommon().resolveWorkItemReferences(getItem(), monitor);
		List<IReference> references = wiReferences.getReferences(endPoint);
		
		if (references == null || references.isEmpty()) {
			return;
		}
		
		// Sorts by link modification date, oldest first, with dated links ahead of undated ones.
		// A missing link counts as undated, and undated entries compare as equal.
		Collections.sort(references, new Comparator<IReference>() {
			public int compare(IReference r1, IReference r2) {
				Date modified1 = r1.getLink() != null ? r1.getLink().modified() : null;
				Date modified2 = r2.getLink() != null ? r2.getLink().modified() : null;
				if (modified1 == null && modified2 == null)
					return 0;
				if (modified1 == null)
					return 1;
				if (modified2 == null)
					return -1;
				return Dates.compareTo(modified1, modified2);
			}
		});
		
		int counter = 0;
		boolean contentCollapsed = false;
		// Base id of the hidden span; the "more" link span uses the same id plus "MoreLink", so
		// its onClick can show one and hide the other. Without an end point id, every such part
		// uses the bare ID.
		String id = endPoint.getId() != null ? endPoint.getId() + ID : ID;
				
		for (IReference reference : references) {
			// Runs once, when counter first reaches 5 outside print context: writes the "more"
			// link and opens a hidden span. With seven references, entries one to five stay
			// visible and entries six and seven go inside the hidden span, which is closed after
			// the loop.
			if (!isPrintContext() && counter >= MAX_ENTRIES_TO_SHOW && !contentCollapsed && id != null && id.length() > 0) {
				contentCollapsed = true;
				String js1 = "document.getElementById('" + id + "').style.display='inline';"; //$NON-NLS-1$ //$NON-NLS-2$
				String js2 = "document.getElementById('" + id + "MoreLink').style.display='none';"; //$NON-NLS-1$ //$NON-NLS-2$
				
				builder.xml("<span id='").plain(id).plain("MoreLink").xml("'>"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.xml("<a class=\"yellow\" href=\"\" onClick=\"").plain(js1).plain(js2).xml(" return false;\">"); //$NON-NLS-1$ //$NON-NLS-2$
				builder.xml(NLS.bind("<img border=\"0\" src=\"{0}\" /> ", fChevronImageUri)); //$NON-NLS-1$
				builder.plain(Messages.getString("ReferencePresentationMarkupPart.MORE")).xml("</a>"); //$NON-NLS-1$
				builder.xml("</span>"); //$NON-NLS-1$
				builder.xml("<span id='").plain(id).xml("' style='display: none;'>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// A reference whose target cannot be read or no longer exists still gets a placeholder
			// entry, so the separator and counter advance as for any other entry.
			try {
				internalFillValueContent(endPoint, reference, builder, monitor);
			} catch (PermissionDeniedException e) {
				builder.spacedLabel(Literals.getNoPermissionLiteral(null));
			} catch (ItemNotFoundException e) {
				builder.spacedLabel(Literals.getNotFoundLiteral(null));
			}
			builder.xml(LINE_SEPARATOR);
			counter++;
		}
		
		// The hidden span is open only when contentCollapsed was set.
		if (contentCollapsed) {
			builder.xml("</span>"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Works out icon, label, link and strike-through for one reference, then picks the markup: an
	 * icon followed by a link or label, or a spaced link or label with no icon. Exceptions from
	 * resolving a work item propagate to fillPartContent.
	 */
	private void internalFillValueContent(IEndPointDescriptor endPoint, 
											IReference reference, 
											MarkupBuilder builder, 
											IProgressMonitor monitor) throws TeamRepositoryException {
		
		URL iconURL = null;
		String label = null;
		URI uri = null;
		boolean strikethrough = false;
		
		// Work item targets are resolved with WORKITEM_PROFILE and rendered through the server
		// label provider; strike-through follows isStateClosed.
		if (reference.isItemReference() && ((IItemReference)reference).getReferencedItem() instanceof IWorkItemHandle) {
			IAuditableCommon auditableCommon = getAuditableCommon();
			IAuditable auditable = auditableCommon.resolveAuditable((IWorkItemHandle)((IItemReference) reference).getReferencedItem(), WORKITEM_PROFILE, monitor);
			iconURL = getServerLabelProvider().getImageUrl(auditable);
			label = getServerLabelProvider().getText(TEXT_HINT, auditable);
			uri = toURI(auditable);
			strikethrough = isStateClosed((IWorkItem) auditable);
		} else {
			// An absolute URI is used as is; a relative one from an item reference is replaced by
			// the item's URI from toURI, and any other relative URI is kept.
			URI linkUri = reference.createURI();
			
			if (linkUri.isAbsolute()) {
				uri = linkUri;
			} else if (reference.isItemReference()) {
				IItemReference itemReference = (IItemReference) reference;
				uri = toURI(itemReference.getReferencedItem());
			} else {
				uri = linkUri;
			}
			
			// The label is the reference comment; the icon is the end point's icon resolved
			// against the repository URI, and stays null if that URL or URI cannot be formed.
			label = reference.getComment();
			
			if (endPoint.getIcon() != null) {
				try {
					iconURL = ResourceLocation.getRemoteResourceURL(endPoint.getIcon().toURI(), getRepositoryURI());
				} catch (MalformedURLException e) {
						// do nothing, ignore resource
				} catch (URISyntaxException e) {
					// do nothing, ignore resource
				}
			}
		}
		
		if (iconURL != null) {
			builder.image(iconURL.toString(), label);
			if (uri != null) {
				if (strikethrough) {
					builder.imageStrikeThroughLink(uri.toString(), label);
				} else {
					builder.imageLink(uri.toString(), label);
				}
			} else {
				builder.imageLabel(label);
			}
		} else if (uri != null) {
			builder.spacedLink(uri.toString(), label);
		} else  {
			builder.spacedLabel(label);
		}
	}
	
	/**
	 * Returns true only when workflow info is cached for the work item and its state's group
	 * equals 2; with no cached workflow info the entry is drawn without strike-through.
	 */
	private boolean isStateClosed(IWorkItem workitem) {
		IWorkflowInfo workflowInfo = getWorkItemCommon().findCachedWorkflowInfo(workitem);
		
		if (workflowInfo != null) {
			if (workflowInfo.getStateGroup(workitem.getState2()) == 2) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Splits the "endpointId" property at the first "/" into a link type id and an optional end
	 * point id; for "a.b/source" the link type "a.b" is looked up and its source end point
	 * returned. Symmetric link types always yield the target end point. Other types need an end
	 * point id of "source", "target" or a descriptor's own id. A missing property, an unknown link
	 * type, no end point id or an unmatched one gives null.
	 */
	private IEndPointDescriptor getEndPoint() {
		if (getDescriptor() != null && getDescriptor().getProperties() != null) {
			String combinedId = (String)getDescriptor().getProperties().get("endpointId"); //$NON-NLS-1$
			
			if (combinedId != null) {
				String linkTypeId = null;
				String endPointId = null;
				
				if (combinedId.contains("/")) { //$NON-NLS-1$
					linkTypeId = combinedId.substring(0, combinedId.indexOf('/'));
					endPointId = combinedId.substring(combinedId.indexOf('/') + 1);
				} else {
					linkTypeId = combinedId;
				}
				
				ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
				
				if (linkType != null) {
					if (WorkItemLinkTypes.isSymmetric(linkType)) {
						return linkType.getTargetEndPointDescriptor();
					} else {
						if (endPointId != null) {
							if ("source".equals(endPointId) || endPointId.equals(linkType.getSourceEndPointDescriptor().getId())) { //$NON-NLS-1$
								return linkType.getSourceEndPointDescriptor();
							} else if ("target".equals(endPointId) || endPointId.equals(linkType.getTargetEndPointDescriptor().getId())) { //$NON-NLS-1$
								return linkType.getTargetEndPointDescriptor();
							}
						}
					}
				}
			}
		}
		return null;
	}	
}
