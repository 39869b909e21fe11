/*
 * Renders a work item's quick-information table. fillPartContent resolves the item's link
 * references once, reads the quick-information configuration for the item's project area, and
 * turns each supported entry kind into an inner markup entry object. Each visible entry becomes a
 * table cell with an optional icon, a header link built from the entry's name, and the item list
 * that entry writes in fillEntries. The inner classes read the enclosing part's state (item,
 * contexts, providers, fWorkItemServer), so initialize must run before any content is filled. A
 * small stylesheet for the entry cells is stored in the shared head definitions after the table.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.icu.text.Collator;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager;
import com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager.QuickInformationConfigurationEntry;
import com.ibm.team.workitem.common.internal.util.CollectionUtils;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Builds the markup content for a quickinformation presentation markup part
 */
@SuppressWarnings("restriction")
public class QuickInformationPresentationMarkupPart extends PresentationMarkupPart {

    /**
     * Caps the item links each entry writes: five for attachment, work item and enumerated
     * references; eight for subscribers.
     */
    private static final int MAX_ENTRIES = 5;
    private static final int MAX_ENTRIES_SUBSCRIBER = 8;
    /**
     * Link text written when an entry has more items than its cap; it points to the work item
     * itself.
     */
    private static final String ELLIPSIS = Messages.getString("QuickInformationPresentationMarkupPart.ELLIPSIS");  //$NON-NLS-1$
    /**
     * Fixed key for the stylesheet in the head definitions, so repeated renderings replace one
     * entry instead of adding copies.
     */
    private static final String CSS_KEY = QuickInformationPresentationMarkupPart.class.getName();
    /**
     * Label context passed to the server label provider when it builds hover text for linked work
     * items.
     */
    private static final ServerLabelProviderContext TEXT_HINT = new ServerLabelProviderContext(2);

   	/**
   	 * Compared with each configuration entry's kind; a kind that matches none of these produces no
   	 * markup entry.
   	 */
   	private static final String KIND_WORKITEM = "com.ibm.team.workitem.quickinformation.kind.workitem";//$NON-NLS-1$
	private static final String KIND_ATTACHMENT = "com.ibm.team.workitem.quickinformation.kind.artifact";//$NON-NLS-1$
	private static final String KIND_SUBSCRIBER = "com.ibm.team.workitem.quickinformation.kind.subscriber";//$NON-NLS-1$
	private static final String KIND_REFERENCE = "com.ibm.team.workitem.quickinformation.kind.reference";//$NON-NLS-1$
	private static final String KIND_APPROVAL = "com.ibm.team.workitem.quickinformation.kind.approval";//$NON-NLS-1$
	private static final String KIND_ENUMERATION = "com.ibm.team.workitem.quickinformation.kind.enumeratingReference";//$NON-NLS-1$
		
	/**
	 * Profiles limit the properties fetched on resolve to those the entries read: ids and names
	 * for sorting and link text, and work item state for the closed check.
	 */
	private static final ItemProfile<IAttachment> ATTACHMENT_PROFILE = ItemProfile
			.createProfile(IAttachment.ITEM_TYPE, Arrays.asList(IAttachment.ID_PROPERTY, IAttachment.NAME_PROPERTY));
	private static final ItemProfile<IWorkItem> WORKITEM_PROFILE = ItemProfile
	        .createProfile(IWorkItem.ITEM_TYPE, Arrays.asList(IWorkItem.ID_PROPERTY, IWorkItem.TYPE_PROPERTY, IWorkItem.SUMMARY_PROPERTY,
	                IWorkItem.PROJECT_AREA_PROPERTY, IWorkItem.STATE_PROPERTY));
    private static final ItemProfile<IContributor> CONTRIBUTOR_PROFILE = ItemProfile
            .createProfile(IContributor.ITEM_TYPE, Arrays.asList(IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY));
	
	/**
	 * Stays null when the work item common is not a server implementation; it is passed on to
	 * addConfigurationContext for absolute links.
	 */
	private IWorkItemServer fWorkItemServer = null;
	
    public QuickInformationPresentationMarkupPart() {
    }

	@Override
	protected void initialize(
            String kind,
            IWorkItem item,
            PresentationDescriptor descriptor,
            LinkDetector linkDetector,
            Map<String, String> headDefinitions,
            Info info,
            IWorkItemCommon workItemCommon,
            IServerLabelProvider serverLabelProvider,
            IUriConverter uriProvider) {
	    super.initialize(kind, item, descriptor, linkDetector, headDefinitions, info, workItemCommon, serverLabelProvider, uriProvider);
        // Server-only behaviour depends on this cast, so it must be set here rather than in the
        // constructor, which has no work item common.
        fWorkItemServer = workItemCommon instanceof IWorkItemServer ? (IWorkItemServer) workItemCommon : null;
	}
	
	@Override
    public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
	    // A configured label wins; otherwise the localized default title is used.
	    String label = getLabel();
	    if (label==null) {
	        label = Messages.getClientString("QuickInformationPresentationMarkupPart.QUICKINFORMATION"); //$NON-NLS-1$
	    }

	    builder.plain(label);
	}
	
	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		// Resolved once and shared by every endpoint entry, which takes its own reference list
		// from it.
		IWorkItemReferences wiReferences = getWorkItemCommon().resolveWorkItemReferences(getItem(), monitor);
		List<IEndPointDescriptor> types = wiReferences.getTypes();

		QuickInformationConfigurationManager quickInfoConfigManager = ((WorkItemCommon) getWorkItemCommon()).getQuickInformationConfigurationManager();
		// The configuration id comes from the presentation descriptor's properties and is passed
		// on unchanged, even when absent.
		String quickInfoConfigId = (String) getDescriptor().getProperties().get("quickinformationConfiguration"); //$NON-NLS-1$

		List<QuickInformationConfigurationEntry> quickInfoEntries = quickInfoConfigManager.getQuickInformationEntries(getItem().getProjectArea(), quickInfoConfigId, monitor);
		
		List<QuickInformationMarkupEntry> quickInfoMarkupEntries = new ArrayList<QuickInformationMarkupEntry>();
		// Each configuration entry yields zero, one or, for approvals, several markup entries,
		// kept in configuration order.
		for (QuickInformationConfigurationEntry entry : quickInfoEntries) {
			String kind = entry.getKind();
			if ("Hidden".equals(kind)) { //$NON-NLS-1$
				continue;
			}
			
			IEndPointDescriptor descriptor = null;
			String endPointId = entry.getProperty("endpointId"); //$NON-NLS-1$
			// The descriptor stays null when the entry has no endpoint id or the item has no link
			// type with that id.
			if (endPointId != null) {
			    descriptor = QuickInformationConfigurationManager.findEndpointDescriptor(types, endPointId);
			    
			}
			
			// Attachments use the fixed attachment endpoint, so they need no configured
			// descriptor; the work item, reference and enumeration kinds are skipped when no
			// descriptor was found.
			if (KIND_ATTACHMENT.equals(kind)) {
				quickInfoMarkupEntries.add(new AttachmentQuickInformationMarkupEntry(entry,WorkItemEndPoints.ATTACHMENT,wiReferences));
			} else if (KIND_WORKITEM.equals(kind) && descriptor!=null) {
				quickInfoMarkupEntries.add(new WorkItemQuickInformationMarkupEntry(entry,descriptor,wiReferences));
			} else if (KIND_REFERENCE.equals(kind) && descriptor!=null) {
			    quickInfoMarkupEntries.add(new ReferenceQuickInformationMarkupEntry(entry,descriptor,wiReferences));
			} else if (KIND_ENUMERATION.equals(kind) && descriptor!=null) {
                quickInfoMarkupEntries.add(new EnumeratingReferencesQuickInformationMarkupEntry(entry,descriptor,wiReferences));
            } else if (KIND_SUBSCRIBER.equals(kind)) {
                quickInfoMarkupEntries.add(new SubscriberQuickInformationMarkupEntry(entry));
            } else if (KIND_APPROVAL.equals(kind)) {
                // One entry per approval descriptor on the item; an item without approvals adds
                // nothing.
                List<IApprovalDescriptor> descriptors = getItem().getApprovals().getDescriptors();
                for (IApprovalDescriptor approval : descriptors) {
                    quickInfoMarkupEntries.add(new ApprovalQuickInformationMarkupEntry(entry, approval));
                }
            }
			
		}
		
		
		// Only visible entries are counted, so hidden ones do not break the two-column pairing: an
		// entry at an even count opens a row and one at an odd count closes it, so entries 0 and 1
		// share a row, 2 and 3 the next.
		int visibleEntriesCounter = 0;
	    for (QuickInformationMarkupEntry entry : quickInfoMarkupEntries) {
	    	
	    	if (!entry.show()) {
	    		continue;
	    	}
	    	
	        // In a mobile context each entry gets a row of its own.
	        if (visibleEntriesCounter % 2 == 0 || isMobileContext()) builder.xml("<tr>"); //$NON-NLS-1$
			builder.xml("<td class='quickEntry'>"); //$NON-NLS-1$
			// A nested table keeps the icon cell and the text cell aligned inside the entry's
			// cell.
			builder.xml("<table border=\"0\" style=\"margin: 0; padding: 0;\" cellpadding=\"0\" cellspacing=\"0\">"); //$NON-NLS-1$
			builder.xml("<tr>"); //$NON-NLS-1$
			
			
			String name = entry.getName();
			String alt = entry.getAlt();
			String image = entry.getImageUrl();
		    // Computed once per entry and cached; the same URI is reused by the entry's ellipsis
		    // link.
		    URI itemUri = entry.getItemUri();
		    
		    if (image!=null) {
		    	builder.xml("<td style=\"padding-right: 3px;\">");//$NON-NLS-1$
			    builder.image(image, name);
		    	builder.xml("</td>"); //$NON-NLS-1$
			    
		    }

			// Outside the web context the text cell is kept from wrapping.
			String style = isWebContext() ? ("") : (" style=\"white-space:nowrap;\""); //$NON-NLS-1$ //$NON-NLS-2$
		    // Without an icon the text cell spans both columns so it fills the space the icon
		    // would take.
		    if (image!=null) {
		        builder.xml("<td").xml(style).xml(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    } else {
		        builder.xml("<td colspan=\"2\"").xml(style).xml(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    }

		    // In the shown classes only reference entries override getAlt, and they return a
		    // string that may be empty but is never null.
		    if (alt != null) {
			    builder.link(itemUri.toString(),name,alt);
		    } else {
		    	builder.link(itemUri.toString(),name);
		    }
		    
		    // Separates the header link from the item links written next.
		    builder.plain(" "); //$NON-NLS-1$
		    entry.fillEntries(builder, monitor);
			
		    builder.xml("</td>"); //$NON-NLS-1$
			builder.xml("</tr>"); //$NON-NLS-1$
			builder.xml("</table>"); //$NON-NLS-1$
		    builder.xml("</td>"); //$NON-NLS-1$
			if (visibleEntriesCounter %2 == 1 || isMobileContext()) builder.xml("</tr>"); //$NON-NLS-1$
			
			visibleEntriesCounter++;

	    }
		
		// Built after the rows so the style is registered whether or not any entry was shown.
		StringBuilder css = new StringBuilder();
		css.append("<style type=\"text/css\">"); //$NON-NLS-1$
		css.append("td.quickEntry {padding-left:1px; padding-right: 10px; padding-bottom:3px; vertical-align:top;}"); //$NON-NLS-1$
		css.append("</style>"); //$NON-NLS-1$
		
		getHeadDefinitions().put(CSS_KEY,css.toString());
	}
	
    /**
     * Delegates unchanged to the superclass; enumerating entries call it for absolute link URIs.
     */
    @Override
    public URI addConfigurationContext(URI linkUri, IReference reference, IWorkItem workItem, IWorkItemServer workItemServer) {
        return super.addConfigurationContext(linkUri, reference, workItem, workItemServer);
    }

	
	/**
	 * Base for one quick-information row: show decides visibility, getName, getAlt, getImageUrl
	 * and getItemUri build the header, and fillEntries writes the item list after it.
	 */
	abstract class QuickInformationMarkupEntry {
		
		protected final QuickInformationConfigurationEntry fConfigEntry;
		/**
		 * Lazily computed by getItemUri and then reused.
		 */
		private URI fItemUri;
		
		QuickInformationMarkupEntry(QuickInformationConfigurationEntry entry) {
			fConfigEntry = entry;
		}
		
		String getAlt() {
			return null;
		}
		
		String getName() {
			// The unassigned literal is the fallback when no title is configured; the endpoint
			// subclass checks for this exact value to substitute the link type's display name.
			String name = Literals.getUnassignedLiteral(null);
			if (fConfigEntry.getTitle() != null) {
				name = fConfigEntry.getTitle();
			} 
			return name;
		}
		
		abstract String getImageUrl();

		abstract void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException;
		
		/**
		 * In the web context the item URI gets a tab parameter, approvals for approval entries and
		 * links for all others, and a URISyntaxException leaves the plain item URI. Elsewhere a
		 * linkTarget property rebuilds the URI with the query replaced by targetPresentation,
		 * keeping scheme, authority, path and fragment; for linkTarget "x" the query becomes
		 * targetPresentation=x and any earlier query is dropped.
		 */
		URI getItemUri() {
		    if (fItemUri == null) {
		        fItemUri = toURI(getItem());
		        if (isWebContext()) {
		            try {
		                if (this instanceof ApprovalQuickInformationMarkupEntry) {
		                    fItemUri = new URI(fItemUri.toString()+"&tab=approvals"); //$NON-NLS-1$
		                } else {
			                fItemUri = new URI(fItemUri.toString()+"&tab=links"); //$NON-NLS-1$
		                }
		            } catch (URISyntaxException e) {
		            }
	            } else {
	                String targetPresentation = fConfigEntry.getProperty("linkTarget"); //$NON-NLS-1$
	                if (targetPresentation!=null) {
	                    try {
	                        fItemUri = new URI(fItemUri.getScheme(), fItemUri.getAuthority(), fItemUri.getPath(),"targetPresentation=" + targetPresentation, fItemUri.getFragment()); //$NON-NLS-1$
	                    } catch (URISyntaxException e) {
	                    }
	                }
	            }
		    }
		    return fItemUri;
		}

		/**
		 * Shown by default; subclasses hide themselves when they have nothing to list.
		 */
		boolean show() {
			return true;
		}
		
		/**
		 * Returning false selects the references-only name format in the endpoint subclass.
		 */
		boolean showsEntries() {
            return true;
        }

		
	}
	
	/**
	 * Base for rows built from one link type; its references are taken once at construction, and
	 * the row is hidden when there are none.
	 */
	abstract class EndPointQuickInformationMarkupEntry extends QuickInformationMarkupEntry {

		private final IEndPointDescriptor fEndPoint;
		protected List<IReference> fReferences;
		
		EndPointQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IEndPointDescriptor descriptor, IWorkItemReferences wiReferences) {
			super(entry);
			fEndPoint= descriptor;
			// The enumerating subclass sorts this list in place.
			fReferences= wiReferences.getReferences(fEndPoint);
		}
		
		@Override
        String getName() {
			// The name falls back from configured title to the link type's display name and then
			// to the unassigned literal.
			String name = super.getName();
			if (Literals.getUnassignedLiteral(null).equals(name)) {
				name = fEndPoint.getDisplayName();
			}
			
			if (name == null) {
			    name = Literals.getUnassignedLiteral(null);
			}
	        String displayedName;
	        // A single-valued link type shows the name alone; multi-valued ones add the reference
	        // count, with a separate message when the entry lists no items.
	        if (fEndPoint.isSingleValued()) {
	            displayedName = NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.LINK_TYPE_DISPLAYNAME_SINGLE"), name); //$NON-NLS-1$
	        } else if (showsEntries()) {
	            displayedName = NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.LINK_TYPE_DISPLAYNAME"), name, fReferences.size());  //$NON-NLS-1$
	        } else {
	            displayedName = NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.LINK_TYPE_DISPLAYNAME_REFERENCES"), name, fReferences.size()); //$NON-NLS-1$
	        }
	      
			return displayedName;
		}
		
		@Override
        public String getImageUrl() {
		    // The endpoint icon is mapped to a resource URL relative to the repository URI; null,
		    // meaning no icon cell, when there is no icon, the mapping returns null, or the URL
		    // cannot be converted.
		    String remoteIconLocation = null;
		    URL icon = fEndPoint.getIcon();
		    if (icon != null) {
		        try {
		            URL remoteResourceUrl = ResourceLocation.getRemoteResourceURL(icon.toURI(), getRepositoryURI());
		            if (remoteResourceUrl != null) {
		                remoteIconLocation =  remoteResourceUrl.toString();
		            }
		        }
		        catch (MalformedURLException e) {
		            // ignore any problems looking up the icon
		        }
		        catch (URISyntaxException e) {
		            // ignore any problems looking up the icon
		        }
		    }
		    return remoteIconLocation;
		}
		
		@Override
		boolean show() {
			return !fReferences.isEmpty();
		}

    }


    /**
     * Lists attachment ids linked from the item, keeping only the highest ids.
     */
    class AttachmentQuickInformationMarkupEntry extends EndPointQuickInformationMarkupEntry  {
		
		AttachmentQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IEndPointDescriptor descriptor, IWorkItemReferences wiReferences) {
			super(entry,descriptor,wiReferences);
		}
		
		@Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
			List<IAttachmentHandle> attToResolve = new ArrayList<IAttachmentHandle>();
            // Only item references that point at attachments are collected; other references are
            // skipped.
            for (IReference reference : fReferences) {
                if (reference.isItemReference()) {
                    IItemReference iref = (IItemReference) reference;
                    if (iref.getReferencedItem() instanceof IAttachmentHandle) {
                        attToResolve.add((IAttachmentHandle) iref.getReferencedItem());
                    }
                }
            }

            IAuditableCommon auditableClient = getAuditableCommon();
            // Handles that fail to resolve come back as nulls and are dropped; ids are compared
            // directly rather than subtracted, so the ordering cannot overflow.
            List<IAttachment> attResolved = CollectionUtils.removeNulls(auditableClient.resolveAuditables(attToResolve, ATTACHMENT_PROFILE, monitor));
            Collections.sort(attResolved, new Comparator<IAttachment>() {
                public int compare(IAttachment a1, IAttachment a2) {
                    return a1.getId()<a2.getId()?-1:(a1.getId()==a2.getId()?0:1);
                }});
            
            // The ellipsis comes first because the newest attachments are shown: with seven
            // attachments startIndex is 2, so the ellipsis is followed by indices 2 to 6.
            if (attResolved.size()>MAX_ENTRIES) {
                builder.link(getItemUri().toString(),ELLIPSIS).plain(" ");//$NON-NLS-1$
            }
            int startIndex = Math.max(0, attResolved.size() - MAX_ENTRIES);
            for (int i=startIndex;i<attResolved.size()&&(i-startIndex)<MAX_ENTRIES;i++) {
                IAttachment attachment = attResolved.get(i);
                String id = String.valueOf(attachment.getId());
         		builder.linkConditional(toURI(attachment), id, attachment.getName());
         		// A comma follows every shown id except the last resolved one.
         		if (i<attResolved.size()-1) {
        		      builder.plain(", ");//$NON-NLS-1$
         		}
            }
		}

	}
		
	/**
	 * Lists linked work items by id, lowest ids first, graying closed ones and summarising the
	 * rest in the ellipsis hover.
	 */
	class WorkItemQuickInformationMarkupEntry extends EndPointQuickInformationMarkupEntry  {
		
		WorkItemQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IEndPointDescriptor descriptor, IWorkItemReferences wiReferences) {
			super(entry,descriptor,wiReferences);
			
		}

		@Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
            List<IWorkItemHandle> wiToResolve = new ArrayList<IWorkItemHandle>();
			for (IReference reference : fReferences) {
				if (reference.isItemReference()) {
					IItemReference iref = (IItemReference) reference;
            		if (iref.getReferencedItem() instanceof IWorkItemHandle) {
            		    wiToResolve.add((IWorkItemHandle)iref.getReferencedItem());
            		}
				}
			}

			IAuditableCommon auditableClient = getAuditableCommon();
	        // Unresolvable handles are dropped, then items are sorted by ascending id.
	        List<IWorkItem> wiResolved = CollectionUtils.removeNulls(auditableClient.resolveAuditables(wiToResolve, WORKITEM_PROFILE, monitor));
	        Collections.sort(wiResolved, new Comparator<IWorkItem> () {
                public int compare(IWorkItem w1, IWorkItem w2) {
                    return w1.getId()<w2.getId()?-1:(w1.getId()==w2.getId()?0:1);
                }});
	        
            for (int i=0;i<wiResolved.size()&&i<MAX_ENTRIES;i++) {
                IWorkItem workItem = wiResolved.get(i);
                String id = String.valueOf(workItem.getId());
				URI uri = toURI(workItem);
				// The label provider's text becomes the link's hover text.
				String alt = getServerLabelProvider().getText(TEXT_HINT, workItem);
				// The gray link needs a URI; items without one go through linkConditional instead.
				if (uri != null && isStateClosed(workItem)) {

					builder.coloredLink(uri.toString(), id, alt, "gray"); //$NON-NLS-1$

				} else {
					builder.linkConditional(uri, id, alt);
				}
         		// With more than five items the fifth still gets a comma because further items
         		// exist, so the ellipsis follows a separator.
         		if (i<wiResolved.size()-1) {
        		      builder.plain(", ");//$NON-NLS-1$
         		}   
            }
            
            // The ellipsis hover lists the labels of the items not shown; with seven items these
            // are the items at indices 5 and 6, joined by commas with the trailing separator
            // removed.
            if (wiResolved.size()>MAX_ENTRIES) {
                StringBuilder str = new StringBuilder();
                for (int i=MAX_ENTRIES;i<wiResolved.size();i++) {
                    IWorkItem workItem = wiResolved.get(i);
                    String text = getServerLabelProvider().getText(TEXT_HINT, workItem);
                    if (text!=null) {
                        if (text.length()!=0) {
                            str.append(text).append(", "); //$NON-NLS-1$
                        }
                    }
                }
                if (str.length()!=0) {
                    str = str.delete(str.length()-2, str.length());
                }
                
                builder.link(getItemUri().toString(),ELLIPSIS,str.toString());
            }
		}
		
		/**
		 * Without cached workflow information the item is treated as not closed.
		 */
		private boolean isStateClosed(IWorkItem workitem) {

			IWorkflowInfo workflowInfo = getWorkItemCommon().findCachedWorkflowInfo(workitem);
			if (workflowInfo != null) {
				// state group 2 denotes the closed states
				if (workflowInfo.getStateGroup(workitem.getState2()) == 2) { 
					return true;
				} else {
					return false;
				} 
			} else {
				return false;
			}
		}
		
	}	
	
		
	/**
	 * Writes no item list; the header shows the reference count and its hover text lists the
	 * reference comments.
	 */
	class ReferenceQuickInformationMarkupEntry extends EndPointQuickInformationMarkupEntry  {

		ReferenceQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IEndPointDescriptor descriptor, IWorkItemReferences wiReferences) {
			super(entry,descriptor,wiReferences);
		}
		
		@Override
        String getAlt() {
			// Joins the non-empty comments with commas and removes the trailing separator; with no
			// comments the result is an empty string.
			StringBuilder str = new StringBuilder();
			for (IReference reference : fReferences) {
				String comment = reference.getComment();
				if (comment!=null) {
					if (comment.length()!=0) {
						str.append(comment).append(", ");
					}
				}
			}
			if (str.length()!=0) {
				str = str.delete(str.length()-2, str.length());
			}
			return str.toString();
		}

		@Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) {
		}

		@Override
        boolean showsEntries() {
		    return false;
		}
	}

	/**
	 * Lists up to five references of one link type as numbered links, ordered by link modification
	 * date.
	 */
	class EnumeratingReferencesQuickInformationMarkupEntry extends EndPointQuickInformationMarkupEntry {

	    EnumeratingReferencesQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IEndPointDescriptor descriptor, IWorkItemReferences wiReferences) {
	        super(entry,descriptor,wiReferences);
	    }
	    
        @Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) {
            // Null references, then references whose link has no modification date, sort after all
            // others; the rest are ordered by Dates.compareTo on their modification dates.
            Collections.sort(fReferences, new Comparator<IReference>() {
                public int compare(IReference o1, IReference o2) {
                    if (o1==null) {
                        return +1;
                    } 
                    if (o2==null) {
                        return -1;
                    }
                    Date modified1 = o1.getLink().modified();
                    Date modified2 = o2.getLink().modified();
                    
                    if (modified1==null) {
                        return +1;
                    }
                    if (modified2==null) {
                        return -1;
                    }
                    return Dates.compareTo(modified1,modified2);
                }
            });
            
            for (int i=0;i<fReferences.size()&&i<MAX_ENTRIES;i++) {
                IReference reference = fReferences.get(i);
                // Absolute URIs get configuration context, item references without one link to the
                // referenced item's URI, and anything else keeps its own URI.
                URI linkUri = reference.createURI();
                URI linkUriVal;
                if (linkUri.isAbsolute()) {
                    linkUriVal = addConfigurationContext(linkUri, reference, getItem(), fWorkItemServer);
                } else if (reference.isItemReference()) {
                    IItemReference itemReference = (IItemReference) reference;
                    linkUriVal = toURI(itemReference.getReferencedItem());
                } else {
                    linkUriVal = linkUri;
                }
                // The link text is the 1-based position in the sorted list and the hover text is
                // the reference comment.
                builder.linkConditional(linkUriVal, String.valueOf(i+1), reference.getComment());
                if (i<fReferences.size()-1) {
                    builder.plain(", ");//$NON-NLS-1$
                }   
            }
            // With more than five references the ellipsis follows the comma written after the
            // fifth link.
            if (fReferences.size()>MAX_ENTRIES) {
                builder.link(getItemUri().toString(),ELLIPSIS);
            }               
        }
	    
	}
	
	/**
	 * Lists the item's subscribers as initials, eight at most, sorted by name.
	 */
	class SubscriberQuickInformationMarkupEntry extends QuickInformationMarkupEntry {

        private IContributorHandle[] fSubscribers;
		
		SubscriberQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry) {
			super(entry);
			// Captured at construction; the header count and show use the number of handles, not
			// of contributors that later resolve.
			fSubscribers = getItem().getSubscriptions().getContents();
		}
		
		@Override
        String getName() {
			String name = super.getName();
			return NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.LINK_TYPE_DISPLAYNAME"), name, fSubscribers.length);
		}
		
		@Override
        public String getImageUrl() {
			// The icon is located in the workitem common bundle and converted to an image URL.
			URL url = FileLocator.find("com.ibm.team.workitem.common",Path.fromOSString("icons/obj16/subscript_obj.gif"));
			return getImageURL(url);
		}


		@Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		    IAuditableCommon auditableClient = getAuditableCommon();
		    List<IContributorHandle> contributorsToResolve = Arrays.asList(fSubscribers);
		    // Unresolvable subscribers are dropped, then contributors are sorted by name with the
		    // locale collator.
		    List<IContributor> resolvedContributors = CollectionUtils.removeNulls(auditableClient.resolveAuditables(contributorsToResolve, CONTRIBUTOR_PROFILE, monitor));    
	        Collections.sort(resolvedContributors, new Comparator<IContributor>(){
	            public int compare(IContributor o1, IContributor o2) {
	                return Collator.getInstance().compare(o1.getName(), o2.getName());
	            }
            });
	        
	        
			for (int i=0;i<resolvedContributors.size()&&i<MAX_ENTRIES_SUBSCRIBER;i++) {
				IContributor contributor = resolvedContributors.get(i);
                // Link text is the initials; the hover shows full name and user id.
                String shortName = getShortIdentifier(contributor);

                builder.linkConditional(toURI(contributor), shortName, NLS.bind(
                        Messages.getClientString("QuickInformationPresentationMarkupPart.CONTRIBUTOR_HOVER"), contributor.getName(), //$NON-NLS-1$
                        contributor.getUserId()));
                if (i<resolvedContributors.size()-1) {
                    builder.plain(", ");//$NON-NLS-1$
                }
            }
			if (resolvedContributors.size()>MAX_ENTRIES_SUBSCRIBER) {
			    builder.link(getItemUri().toString(),ELLIPSIS);
			}
		}
		
		@Override
        boolean show() {
			if (fSubscribers.length>0) {
				return true;
			}
			return false;
		}
		/**
		 * Splits the name on spaces, hyphens, underscores and dots and takes the first character
		 * of each non-empty piece, so "Ab Cd-Ef" gives "ACE" and the empty piece between two
		 * spaces adds nothing.
		 */
		private String getShortIdentifier(IContributor element) {
	        String name = element.getName();
	        String[] initials = name.split("[ \\-_\\.]"); //$NON-NLS-1$
	        StringBuffer linkText = new StringBuffer();
	        for (int i=0;i<initials.length;i++) {
	            if (initials[i].length()>0) {
	                linkText.append(initials[i].charAt(0));
	            }
	        }
	        return linkText.toString();
	    }
		
	}
	
	/**
	 * One row per approval descriptor, showing how many approvals are in the descriptor's
	 * cumulative state.
	 */
	class ApprovalQuickInformationMarkupEntry extends QuickInformationMarkupEntry {

        private final IApprovalDescriptor fDescriptor;

        ApprovalQuickInformationMarkupEntry(QuickInformationConfigurationEntry entry, IApprovalDescriptor descriptor) {
            super(entry);
            fDescriptor = descriptor;
        }
        
        @Override
        public String getImageUrl() {
            // The icon comes from the approval type registered for the descriptor's type
            // identifier.
            return getImageURL(WorkItemApprovals.getType(fDescriptor.getTypeIdentifier()).getIconURL());
        }
        

        @Override
        String getName() {
            // A missing descriptor name falls back to the unassigned literal before formatting.
            String name = fDescriptor.getName() != null ? fDescriptor.getName() : Literals.getUnassignedLiteral(null);
            return NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.LINK_TYPE_DISPLAYNAME_SINGLE"), name); //$NON-NLS-1$
        }

        @Override
        public void fillEntries(MarkupBuilder builder, IProgressMonitor monitor) {
            // Counts approvals whose state equals the cumulative state: with three approvals of
            // which two match, it writes the state name with 2 of 3.
            IApprovalState approvalState = WorkItemApprovals.getState(fDescriptor.getCumulativeStateIdentifier());
            // The display name is localized for the first locale that ClientMessages enumerates.
            LocalizationContext lc = LocalizationContext.createCustomContext((Locale) ClientMessages.getLocales().nextElement());
            int relevant = 0;
            List<IApproval> approvals = getItem().getApprovals().getContents(fDescriptor);
            for (IApproval approval : approvals) {
                if (approval.getStateIdentifier().equals(approvalState.getIdentifier())) {
                    ++relevant;
                }
            }
            builder.plain(NLS.bind(Messages.getClientString("QuickInformationPresentationMarkupPart.CUMULATIVE_STATE_NUMBERS"),  //$NON-NLS-1$
                    approvalState.getDisplayName(lc), new Object[] {relevant, approvals.size()}));
        }

        @Override
        boolean show() {
            // Shown even when the descriptor holds no approvals, in which case the count reads
            // zero of zero.
            return true;
        }
	    
	}
}
