/*
 * Renders a work item's links as HTML table rows, two rows per link endpoint type: a heading row
 * with an optional icon and a count, then a content row listing each linked target.
 * fillPartContent resolves the references and sorts the endpoint types by display name. It renders
 * each type into its own MarkupBuilder and then copies the result into the output. renderEndpoint
 * resets the collapse state for its type, and renderReference sets it once more than five entries
 * have been written outside a print context; that in turn tells fillPartContent to emit the
 * expandLinks script. After each render, the styles for the linkName and linkContent cells are
 * stored in the head definitions.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.icu.text.Collator;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.ResourceLocation;
import com.ibm.team.workitem.common.internal.presentations.PresentationDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IUriConverter;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.preview.Info;
import com.ibm.team.workitem.service.internal.util.Literals;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class LinksPresentationMarkupPart extends PresentationMarkupPart {
    
    static final String ID = "com.ibm.team.workitem.kind.internal.links";

    /**
     * Number of references shown for each endpoint type before the rest are hidden behind a More
     * link. Counters 0 to 4 stay visible, so a type with 7 references shows 5 and hides 2.
     */
    private static final int MAX_ENTRIES_TO_SHOW = 5;
    /**
     * Head-definition key for the style block. Because the key is the class name, every instance
     * writes the same entry, and each put replaces it rather than adding another.
     */
    private static final String CSS_KEY = LinksPresentationMarkupPart.class.getName();

    /**
     * True while the current endpoint's hidden span is open. renderReference sets it, and
     * renderEndpoint reads it to close the span after the loop.
     */
    private boolean fContentCollapsed;
    /**
     * Set when any endpoint collapsed its list, so the expand script is emitted only once for each
     * fillPartContent call.
     */
    private boolean fAppendJavaScript;
    private IWorkItemServer fWorkItemServer = null;

    @Override
    protected void initialize(String kind, IWorkItem item, PresentationDescriptor descriptor, LinkDetector detector,
            Map<String, String> headDefinitions, Info context, IWorkItemCommon workItemCommon,
            IServerLabelProvider serverLabelProvider, IUriConverter uriProvider) {
        super.initialize(kind, item, descriptor, detector, headDefinitions, context, workItemCommon,
                serverLabelProvider, uriProvider);
        // The common service is kept only when it also implements the server interface. Otherwise
        // addConfigurationContext receives null.
        fWorkItemServer = (workItemCommon instanceof IWorkItemServer) ? (IWorkItemServer) workItemCommon : null;
    }

    @Override
    public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        String label = getLabel();
        
        // Falls back to the localized Links title when the descriptor supplies no label.
        if (label == null) 
            label = Messages.getClientString("LinksPresentationMarkupPart.LINKS"); //$NON-NLS-1$
        
        builder.plain(label);
    }

    @SuppressWarnings("boxing")
    @Override
    public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkItemReferences wiReferences = getWorkItemCommon().resolveWorkItemReferences(getItem(), monitor);
        List<IEndPointDescriptor> types = wiReferences.getTypes();
        
        // sort the list using the display names ordering
        final Collator collator = Collator.getInstance();
        // SECONDARY strength makes the collator ignore case differences while still ordering by
        // accents, which matches the equalsIgnoreCase shortcut in the comparator.
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(types, new Comparator<IEndPointDescriptor>() {
            public int compare(IEndPointDescriptor o1, IEndPointDescriptor o2) {
                String displayName1 = o1.getDisplayName();
                String displayName2 = o2.getDisplayName();
                if (displayName1 != null && displayName2 != null) {
                    if (displayName1.equalsIgnoreCase(displayName2)) {
                        return 0;
                    }
                    else {
                        return collator.compare(displayName1, displayName2);
                    }
                }
                else {
                    // A descriptor without a display name is placed before one that has a name.
                    return displayName1 == null ? -1 : 1;
                }
            }
        });
        
        // Reset on every call; only renderReference turns it on.
        fAppendJavaScript = false;
        for (IEndPointDescriptor type : types) {
            try {
                // Each type is rendered into a scratch builder, so a TeamRepositoryException in
                // the middle of rendering discards only that type's partial markup. The failure is
                // logged and the remaining types still render.
                MarkupBuilder epBuilder = new MarkupBuilder();
                renderEndpoint(epBuilder, type, wiReferences);
                builder.xml(epBuilder.toString());
            } catch (TeamRepositoryException ex) {
                WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getString("LinksPresentationMarkupPart.ENDPOINT_RENDER_ERROR"), type.getDisplayName()), ex); //$NON-NLS-1$
            }
        }
        if (fAppendJavaScript)
            addJavascript(builder);
        appendCss();
    }

    private void renderEndpoint(MarkupBuilder builder, IEndPointDescriptor type, IWorkItemReferences wiReferences) throws TeamRepositoryException {
        final String linkTypeId = type.getLinkType().getLinkTypeId();
        // Attachment links and internal link types produce no rows at all.
        if ("com.ibm.team.workitem.linktype.attachment".equals(linkTypeId) || type.getLinkType().isInternal()) //$NON-NLS-1$
            return;
       
        // The unassigned literal becomes the heading text when the type has no display name.
        String displayNameBase = Literals.getUnassignedLiteral(null); 
        if (type.getDisplayName() != null)
            displayNameBase = type.getDisplayName();
        String remoteIconLocation = null;
        URL icon = type.getIcon();
        // The icon is rewritten to a URL relative to the repository. A malformed URL or URI leaves
        // remoteIconLocation null, so the heading falls back to plain text without an image.
        if (icon != null) {
            try {
                URL remoteResourceURL=ResourceLocation.getRemoteResourceURL(icon.toURI(),getRepositoryURI());
                if (remoteResourceURL != null)
                    remoteIconLocation = remoteResourceURL.toString();
            } catch (MalformedURLException e) {
                // ignore
            } catch (URISyntaxException e) {
            	//ignore
            }
        }
        
        List<IReference> references = wiReferences.getReferences(type);
          
        builder.xml("<tr>"); //$NON-NLS-1$
        builder.xml("<td class=\'linkName\'>"); //$NON-NLS-1$
        String displayedLinkName;
        // Single-valued types show only the name. Other types also show the reference count; for
        // example, a type with 3 references binds 3 into the message.
        if (type.isSingleValued())
            displayedLinkName = NLS.bind(Messages.getClientString("LinksPresentationMarkupPart.LINK_TYPE_DISPLAYNAME_SINGLE"), displayNameBase); //$NON-NLS-1$
        else
            displayedLinkName = NLS.bind(Messages.getClientString("LinksPresentationMarkupPart.LINK_TYPE_DISPLAYNAME"), displayNameBase, Integer.valueOf(references.size())); //$NON-NLS-1$
        if (remoteIconLocation != null) {
            builder.image(remoteIconLocation, displayNameBase);
            builder.imageLabel(displayedLinkName);
        } else
            builder.plain(displayedLinkName);
        builder.xml("</td>"); //$NON-NLS-1$
        builder.xml("</tr>"); //$NON-NLS-1$

        builder.xml("<tr>"); //$NON-NLS-1$
        builder.xml("<td class=\'linkContent\'>"); //$NON-NLS-1$
        int counter = 0;
        // Each endpoint starts expanded. If the loop opens a hidden span, it is closed below
        // before the cell ends.
        fContentCollapsed = false;
        for (IReference reference : references) {
            renderReference(builder, linkTypeId, counter, reference);
            counter++;
        }
        if (fContentCollapsed)
            builder.xml("</span>"); //$NON-NLS-1$
        builder.xml("</td>"); //$NON-NLS-1$
        builder.xml("</tr>"); //$NON-NLS-1$
    }

    private void renderReference(MarkupBuilder builder, final String linkTypeId, int counter, IReference reference) throws TeamRepositoryException {
        URI linkUri = reference.createURI();
        final URI linkUriVal;
        // Absolute URIs get the configuration context added. Relative URIs of item references are
        // rebuilt from the referenced item handle, and any other URI is used as is.
        if (linkUri.isAbsolute())
            linkUriVal = addConfigurationContext(linkUri, reference, getItem(), fWorkItemServer);
        else {
            if (reference.isItemReference()) {
                IItemReference itemReference = (IItemReference) reference;
                linkUriVal = toURI(itemReference.getReferencedItem());          
            } else {
                linkUriVal = linkUri;
            }
        }
        // Fires once per type, at the sixth reference (counter 5). It writes a More link in a span
        // whose id is the link type id plus MoreLink, then opens a hidden span with the link type
        // id that holds the remaining references. Print output never collapses.
        if (!isPrintContext() && counter >= MAX_ENTRIES_TO_SHOW && !fContentCollapsed) {
            // cap the output, provide link to expand the rest
            fContentCollapsed = true;
            fAppendJavaScript = true;
            builder.xml("<span id=\'").plain(linkTypeId).plain("MoreLink").xml("\'>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            builder.xml("[<a href=\'\' onClick=\'expandLinks(\"").plain(linkTypeId).xml("\"); return false;\'>").plain(Messages.getClientString("LinksPresentationMarkupPart.MORE")).xml("</a>]");  //$NON-NLS-2$ //$NON-NLS-3$
            builder.xml("</span>"); //$NON-NLS-1$
            builder.xml("<span id=\'").plain(linkTypeId).xml("\' style=\'display: none;\'>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The text is the reference comment, replaced by the server label of the referenced item
        // when a handle exists. A null or empty result becomes the unassigned literal.
        String name = reference.getComment();
        if (reference.isItemReference()) {
            IItemReference itemReference = (IItemReference) reference;
            IItemHandle handle = itemReference.getReferencedItem();
            if (handle != null)
                name = getServerLabelProvider().getText(handle);
        }
        if (name == null || name.length() == 0) {
            name = Literals.getUnassignedLiteral(null);
        }
        // A null URI yields plain text instead of an anchor.
        builder.linkConditional(linkUriVal, name);
        builder.xml("<br/>"); //$NON-NLS-1$
    }

    @Override
    public URI addConfigurationContext(URI linkUri, IReference reference, IWorkItem workItem, IWorkItemServer workItemServer) {        
        return super.addConfigurationContext(linkUri, reference, workItem, workItemServer);
    }

    /**
     * expandLinks shows the span with the given id and hides the matching MoreLink span. The
     * script is stored under workItemLinks in the head definitions and is also written inline.
     */
    private void addJavascript(MarkupBuilder builder) {
        MarkupBuilder javascript = new MarkupBuilder();
        // javascript for expanding link lists
        javascript.xml("<script type=\"text/javascript\">"); //$NON-NLS-1$
        javascript.xml("function expandLinks(id) {"); //$NON-NLS-1$
        javascript.xml("document.getElementById(id).style.display = \"inline\";"); //$NON-NLS-1$
        javascript.xml("document.getElementById(id + \"MoreLink\").style.display = \"none\";"); //$NON-NLS-1$
        javascript.xml("}"); //$NON-NLS-1$
        javascript.xml("</script>"); //$NON-NLS-1$
        getHeadDefinitions().put("workItemLinks", javascript.toString()); //$NON-NLS-1$
        builder.xml(javascript.toString());
    }

    private void appendCss() {
        StringBuilder sb = new StringBuilder();
        sb.append("<style type=\"text/css\">"); //$NON-NLS-1$
        sb.append("td.linkName {white-space:nowrap; padding-left:5px; padding-bottom:0px; vertical-align:top;}"); //$NON-NLS-1$
        sb.append("td.linkContent {padding-left:15px; padding-bottom:3px; vertical-align:top;}");//$NON-NLS-1$
        sb.append("</style>");   //$NON-NLS-1$
        getHeadDefinitions().put(CSS_KEY, sb.toString());
    }

}
