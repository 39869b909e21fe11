/*
 * Runs during a work item save and, only when the additional save parameters ask for backlink
 * updates, tells the systems behind newly created or deleted URI references about their link back
 * to this work item. handleNotifySave collects the references of each changed link type and drops
 * the ones isIgnoredLink rejects. It then looks up a configuration management URI for each link
 * type that kept a reference and hands everything to a ServerCALMBackLinkUpdater. That updater is
 * kept in a field so handleNotifySaveFailed can revert its work if the save later fails, so
 * handleNotifySaveFailed relies on handleNotifySave having run first on the same instance.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ServerCALMBackLinkUpdater;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Notify external systems with information about links created from itself within our system.
 */
public class WorkItemCALMBackLinkUpdater extends WorkItemSaveParticipant {

    /**
     * Path segment that marks a CQ bridge resource URL; isCQBridgeResource cuts the URL just after
     * the slash that begins this segment.
     */
    private static final String CQ_REST_SERVICE_URL_INDICATOR = "/cqrest/"; //$NON-NLS-1$

    /**
     * Updater from the most recent handleNotifySave that got past the early returns; it stays null
     * until then, which makes handleNotifySaveFailed do nothing.
     */
    private ServerCALMBackLinkUpdater fUpdater;

    @Override
    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
    	// Backlinks are only pushed when the caller opted in through the updateBacklinks
    	// additional parameter; any other save, or a null argument, returns OK with no side
    	// effects.
    	if (auditableServer == null || saveParameter == null ||
            !saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.updateBacklinks")) { //$NON-NLS-1$
    		return Status.OK_STATUS;
    	}

        // When ignoreBacklinkProblems is present, its inverse is passed to getHttpClient and the
        // flag itself is handed to the updater.
        boolean ignoreProblems = saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.ignoreBacklinkProblems"); //$NON-NLS-1$

        IWorkItemReferences references = saveParameter.getNewReferences();
        // The null guard lets the check below short-circuit on a null references object before
        // changedReferenceTypes, which is then also null, is dereferenced.
        List<IEndPointDescriptor> changedReferenceTypes = references != null ? references.getChangedReferenceTypes() : null;
        // exit if nothing is to do
        if (references == null || changedReferenceTypes.isEmpty()) {
            return Status.OK_STATUS;
        }

        Set<IReference> deletedRefs = new HashSet<IReference>();
        Set<IReference> createdRefs = new HashSet<IReference>();
        Set<ILinkType> linkTypes = new HashSet<ILinkType>();

        // iterate over the references checking for deleted and created entries
        for (IEndPointDescriptor curType : changedReferenceTypes) {
            // The registry can return null for a link type it doesn't know; isIgnoredLink then
            // drops every reference of that type.
            CALMLinkTypeInformation curLinkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(curType.getLinkType());
            // if deleted
            for (IReference curDelRef : references.getDeletedReferences(curType)) {
                // Non-URI references are skipped, and a link type enters linkTypes only if at
                // least one of its references survives the filter.
                if (curDelRef.isURIReference()) {
                    String sourceUrl = curDelRef.createURI().toString();
                    if (!isIgnoredLink(sourceUrl, curLinkTypeInfo, auditableServer.getPublicRepositoryURI())) {
                        deletedRefs.add(curDelRef);
                        linkTypes.add(curType.getLinkType());
                    }
                }
            }
            // if created
            for (IReference curCrtRef : references.getCreatedReferences(curType)) {
                if (curCrtRef.isURIReference()) {
                    String sourceUrl = curCrtRef.createURI().toString();
                    if (!isIgnoredLink(sourceUrl, curLinkTypeInfo, auditableServer.getPublicRepositoryURI())) {
                        createdRefs.add(curCrtRef);
                        linkTypes.add(curType.getLinkType());
                    }
                }
            }
        }

        IWorkItem workItem = (IWorkItem) saveParameter.getNewState();
        // Configuration management URIs are looked up once per link type collected above, using
        // the UUID of the work item's project area.
        HashMap<ILinkType, String> configurationManagementsByLinkType = getConfigurationManagementsByLinkType(saveParameter, linkTypes, auditableServer, workItem.getProjectArea().getItemId().getUuidValue());

        // create data for sending
        String linkedItemURL = Location.namedLocation(workItem, auditableServer.getPublicRepositoryURI()).toString();
        String linkedItemComment = WorkItemTextUtilities.getWorkItemText(workItem);
        IHttpClient httpAccess = auditableServer.getService(IHttpService.class).getHttpClient(!ignoreProblems);

        // call backlink updater from calm
        fUpdater = new ServerCALMBackLinkUpdater(linkedItemURL, linkedItemComment, auditableServer.getPublicRepositoryURI(),
                             auditableServer.getService(ILocationService.class));

        // The created and deleted sets can both be empty if every reference was ignored; the
        // updater's status becomes this participant's result.
        return fUpdater.updateBacklinks(httpAccess, createdRefs, deletedRefs, ignoreProblems, configurationManagementsByLinkType);
    }

    private HashMap<ILinkType, String> getConfigurationManagementsByLinkType(ISaveParameter saveParameter, Set<ILinkType> linkTypes, IAuditableServer auditableServer, String projectAreaId) throws TeamRepositoryException {
        IWorkItemServer workItemServer = (IWorkItemServer) auditableServer.getService(IWorkItemServer.class);

        HashMap<ILinkType, String> configurationManagementsByLinkType = new HashMap<ILinkType, String>();
        IAuditable newState = saveParameter.getNewState();
        if (newState != null) {
            String itemIdValue = newState.getItemId().getUuidValue();
            for (ILinkType key : linkTypes) {
                // Every collected link type gets an entry, keyed by the ILinkType, holding
                // whatever URI the work item server returns for the project area, the item and the
                // link type id.
                configurationManagementsByLinkType.put(key, getConfigurationManagementByLinkType(key, itemIdValue, workItemServer, projectAreaId));
            }
        }
        return configurationManagementsByLinkType;
    }

    private String getConfigurationManagementByLinkType(ILinkType linkType, String itemIdValue, IWorkItemServer workItemServer, String projectAreaId) throws TeamRepositoryException {
        String configurationManagement = workItemServer.getConfigurationManagementUriByLinkType(projectAreaId, itemIdValue, linkType.getLinkTypeId());
        return configurationManagement;
    }

    @Override
    public void handleNotifySaveFailed(ISaveOperationParameter saveParameter) {
        if (fUpdater != null) {
            // Undoes the backlink changes made by the last stored updater when the surrounding
            // save fails.
            fUpdater.revert();
        }
    }

    /**
     * Allow to ignore specific situations of links to external resources.
     */
    private boolean isIgnoredLink(String sourceUrl, CALMLinkTypeInformation linkType, String publicRepositoryUrl) {
        // Returning true for a link type without CALM information or without an item link type id
        // means only link types that carry both are ever sent.
        if(linkType == null || linkType.getItemLinkTypeId() == null) {
            return true;
        }

        // Related-work-item links are dropped only when their URL is a CQ bridge resource on this
        // same server; other link types pass through.
        if (linkType.getItemLinkTypeId().equals("com.ibm.team.workitem.linktype.relatedworkitem") && isCQBridgeResource(sourceUrl, publicRepositoryUrl)) {
            return true;
        }
        return false;
    }

    private boolean isCQBridgeResource(String resourceUrl, String publicRepositoryUrl) {
        int serviceIndex = resourceUrl.indexOf(CQ_REST_SERVICE_URL_INDICATOR);
        if (serviceIndex == -1) {
            return false;
        } else {
            // get server part of the resource Uri and compare with public repository URI
            String serverUrl = resourceUrl.substring(0, serviceIndex + 1);
            String repoUri = publicRepositoryUrl;
            if (!repoUri.endsWith("/")) { //$NON-NLS-1$
                repoUri = repoUri + '/';
            }
            return isSameURI(serverUrl, repoUri);
        }
    }

    private static boolean isSameURI(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        // Identical strings match at once. Otherwise both strings are parsed and count as equal
        // when their paths match and HostUtil judges the authorities equivalent; the scheme is not
        // compared, and input that fails to parse counts as different.
        if (url1.equals(url2)) {
            return true;
        }
        try {
            URI uri1 = new URI(url1);
            URI uri2 = new URI(url2);
            if (uri1.getPath().equals(uri2.getPath()) && HostUtil.authorityEquiv(uri1, uri2)) {
                return true;
            }
        } catch (URISyntaxException e) {
            return false;
        }
        return false;
    }
}
