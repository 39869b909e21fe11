/*
 * Service that produces back-link updaters: create returns a WorkItemBackLinkUpdater wired to the
 * work item and repository item services when the item is a work item handle, and null for any
 * other item type. supportsVersion accepts the OSLC Core 2.0, default and any-version identifiers.
 */
package com.ibm.team.workitem.service.internal.oslc.resources.itemUpdaters;

import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.server.linking.BackLinkUpdater;
import com.ibm.team.calm.foundation.server.linking.IBackLinkUpdaterHandler;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

public class WorkItemBackLinkUpdaterHandler extends AbstractService implements IBackLinkUpdaterHandler {
    
    @Override
    public BackLinkUpdater create(IItemHandle item, OSLCResourceDescription.ResourceVersion version) {
        if (item instanceof IWorkItemHandle) {
            return new WorkItemBackLinkUpdater((IWorkItemHandle) item, version, getService(IWorkItemServer.class), getService(IRepositoryItemService.class));
        }
        return null;
    }

    public boolean supportsVersion(String version) {
        // A null version matches none of the identifiers and yields false, because equals is
        // called on the identifier strings.
        if (OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.getIdentifier().equals(version)
                || OSLCCoreIdentifiers.VERSION_DEFAULT.getIdentifier().equals(version)
                || OSLCCoreIdentifiers.ANY_VERSION.getIdentifier().equals(version)) {
            return true;
        }
        return false;
    }

}
