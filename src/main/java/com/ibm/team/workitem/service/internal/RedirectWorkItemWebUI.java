package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.service.AbstractWebUIRedirectService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.rest.query.CALMQueries;
import com.ibm.team.workitem.service.internal.rest.query.CALMQuery;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Redirects work item and query locations to the Work Item Web UI.
 */
public class RedirectWorkItemWebUI extends AbstractWebUIRedirectService implements IWorkItemWebUIRedirector {

    private static final String DRAFT_ID = "draftId";

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.AbstractWebUIRedirectService#getWebUIURI(com.ibm.team.repository.common.Location)
     */
    public String getWebUIURI(Location loc) throws TeamRepositoryException {
        try {
            StringBuffer buf = new StringBuffer(128);
            UUID draftItemId = null;
            // Saved CALM queries are addressed through a global identifier plus query parameters
            // and have no repository item, so they are resolved before any item lookup.
            CALMQuery calmQuery = getCALMQuery(loc);
            if (calmQuery != null) {
                IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(calmQuery.getProjectArea(), IRepositoryItemService.COMPLETE);
                buf.append(getWebAppUri(loc, projectArea.getName()));
                buf.append("#action=com.ibm.team.workitem.runSavedQuery&id=");
                buf.append(LocationUtil.encode(calmQuery.getScopedItemId()));
                return buf.toString();
            }

            IItem item;
            try {
                // A NumberFormatException means the named identifier was not a plain number. The
                // location is then cut to its leading digits and retried; for example "123abc"
                // becomes "123".
                item = getItem(loc);
            } catch (NumberFormatException e) {
                Location fixedLocation = fixLocation(loc);
                if (fixedLocation == null)
                    throw e;
                else {
                    // loc is replaced so that the web app URI and the item type checks below use
                    // the corrected location.
                    loc = fixedLocation;
                    item = getItem(fixedLocation);
                }
            } catch (ItemNotFoundException e) {
                // The missing-item error is rethrown unless this is a work item location that
                // carries a non-empty draftId parameter.
                if (!loc.getItemType().equals(IWorkItem.ITEM_TYPE) || !loc.getQueryParms().containsKey(DRAFT_ID) || ((String[]) loc.getQueryParms().get(DRAFT_ID)).length == 0)
                    throw e;
                else {
                    // Create a draft and pass it to the Web UI
                    draftItemId = UUID.valueOf(((String[]) loc.getQueryParms().get(DRAFT_ID))[0]);
                    WorkItemServer server = (WorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
                    // An unparseable draftId makes UUID.valueOf fail; that failure reaches the
                    // outer catch and ends as the NOT_LEGAL error page.
                    item = server.loadDraftWorkItem(draftItemId, new IWorkItemReferences[1]);
                }
            }

            try {
                String projectArea = getProjectAreaNameByProperty(item);
                buf.append(getWebAppUri(loc, projectArea));
                buf.append("#action=");
                if (draftItemId != null) {
                    buf.append("com.ibm.team.workitem.newWorkItem&ts=");
                    // The current time is added so that each redirect produces a distinct URL
                    // fragment for the new draft.
                    buf.append(System.currentTimeMillis());
                    buf.append("&draftId=");
                    buf.append(draftItemId.getUuidValue());
                } else if (loc.getItemType().equals(IWorkItem.ITEM_TYPE)) {
                    buf.append("com.ibm.team.workitem.viewWorkItem&id=");
                    buf.append(LocationUtil.encode(LocationUtil.namedIdentifierPropValue(item).toString()));
                } else if (loc.getItemType().equals(IQueryDescriptor.ITEM_TYPE)) {
                    buf.append("com.ibm.team.workitem.runSavedQuery&id=");
                    buf.append(LocationUtil.encode(item.getItemId().getUuidValue()));
                } else {
                    // Item types other than work items and queries get no redirect target, and the
                    // caller receives null.
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                throw new TeamRepositoryException(e);
            }
            return buf.toString();
        } catch (ItemNotFoundException e) {
            // Every failure becomes a redirect to the welcome page with a message instead of an
            // exception. The catch for Exception must stay last so the more specific messages are
            // used.
            return createErrorWebUIURL(loc, Messages.getClientString("RedirectWorkItemWebUI.NOT_FOUND")); //$NON-NLS-1$
        } catch (PermissionDeniedException e) {
            return createErrorWebUIURL(loc, Messages.getClientString("RedirectWorkItemWebUI.NO_PERMISSIONS")); //$NON-NLS-1$
        } catch (Exception e) {
            return createErrorWebUIURL(loc, Messages.getClientString("RedirectWorkItemWebUI.NOT_LEGAL")); //$NON-NLS-1$
        }

    }

    /**
     * Returns the CALM query addressed by the location, or <code>null</code> if there is none.
     */
    private CALMQuery getCALMQuery(Location loc) {
        if (loc.isItemOid() && loc.getItemType().equals(IQueryDescriptor.ITEM_TYPE)) {
            UUID itemId = loc.getItemHandle().getItemId();
            if (CALMQuery.GLOBAL_IDENTIFIER.equals(itemId)) {
                String[] itemIdParam = (String[]) loc.getQueryParms().get("itemId");
                String[] projectAreaParam = (String[]) loc.getQueryParms().get("projectAreaItemId");
                if (itemIdParam != null && itemIdParam.length > 0 && projectAreaParam != null && projectAreaParam.length > 0) {
                    return CALMQueries.getCALMQuery(itemIdParam[0], projectAreaParam[0]);
                }
            }
        }
        return null;
    }

    /**
     * Cuts the named identifier in the location's path down to its leading digits.
     * Returns <code>null</code> if the location cannot be fixed this way.
     */
    private Location fixLocation(Location loc) throws TeamRepositoryException {
        if (loc.isNamed()) {
            URI uri = loc.isAbsolute() ? loc.toAbsoluteUri() : loc.toRelativeUri();
            String path = uri.getPath();
            String idPart = loc.getNamedId();
            // indexOf finds the first occurrence of the id, so if the same text appears earlier in
            // the path, that earlier part is the one replaced.
            int lastIndex = path.indexOf(idPart);
            // An index of 0 would mean the path starts with the id and is not handled.
            if (lastIndex > 0) {
                // Let's determine the true named identifier
                int numberEndIndex;
                // Stops at the first non-digit. An id made only of digits would run past its end
                // and throw StringIndexOutOfBoundsException, but such an id would not have failed
                // number parsing in the first place.
                for (numberEndIndex = 0; Character.isDigit(idPart.charAt(numberEndIndex)); numberEndIndex++) {}
                // If the id has no leading digit there is nothing to keep, and null makes the
                // caller rethrow the original exception.
                if (numberEndIndex > 0) {
                    String fixedPath = path.substring(0, lastIndex) + idPart.substring(0, numberEndIndex) + path.substring(lastIndex + idPart.length());
                    try {
                        return Location.location(new URI(uri.getScheme(), uri.getAuthority(), fixedPath, uri.getQuery(), uri.getFragment()));
                    } catch (URISyntaxException e) {
                        return null;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Creates a URL to the Web UI welcome page that shows the given error message.
     * @param loc The location that was requested
     * @param errorMessage The error message to show
     * @return The error page URL
     * @throws TeamRepositoryException if the message cannot be encoded
     */
    private String createErrorWebUIURL(Location loc, String errorMessage) throws TeamRepositoryException {
        try {
            String errorMsg = LocationUtil.encode(errorMessage);
            StringBuilder builder = new StringBuilder();
            // An empty project area name is passed because the error page is not tied to a project
            // area.
            builder.append(getWebAppUri(loc, ""));
            builder.append("#action=com.ibm.team.workitem.viewWelcome&error="); //$NON-NLS-1$
            builder.append(errorMsg);
            appendUrl(loc, builder);
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Appends the URL parameter referencing the original URL to the redirected URL.  If
     * the original URL cannot be determined, the redirect URL is left without the parameter.
     * @param loc The Location used in generating the redirect URL.
     * @param builder The actual working StringBuilder for generating the redirect URL.  We add
     * to it if and only if the redirect URL is not too long already
     */
    private void appendUrl(Location loc, StringBuilder builder) throws UnsupportedEncodingException {
        String url = null;
        try {
           url = "&url=" + LocationUtil.encode(loc.toAbsoluteUri().toString());
        } catch (Exception e) {
            getLog().error("Could not append original url to the redirect", e);
            return;
        }
        
        // Check to see if the current URL length is can afford to have the original URL appended to it.
        if (builder.length() + url.length() > 2000) {
            getLog().info("Unable to append original url to the redirect as the url would be too long");
            return;
        }

        builder.append(url);
    }

    /**
     * @see com.ibm.team.repository.service.AbstractWebUIRedirectService#hasWebUI(com.ibm.team.repository.common.Location)
     */
    public boolean hasWebUI(Location loc) {
        // The check uses only the item type in the location and does not test whether the item
        // exists.
        IItemType type = loc.getItemType();
        if (type != null) {
            if (type.equals(IWorkItem.ITEM_TYPE) || type.equals(IQueryDescriptor.ITEM_TYPE)) {
                return true;
            }
        }
        return false;
    }
}
