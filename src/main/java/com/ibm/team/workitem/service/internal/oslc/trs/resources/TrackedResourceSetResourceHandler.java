/*
 * Serves the work-item tracked resource set. The handler reads the active duration from
 * configuration and builds one TrackedResourceSetResource per request context, handing it the
 * repository services it needs. The resource answers two child properties, base and change log.
 * The change log is built once per resource over a window that starts at now minus the active
 * duration. The base is bound to a cutoff, the first change event in the change log's page, and
 * computing that cutoff also saves a last-read sentinel change event whose expiration is pushed
 * out to at least the active duration.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;

import java.sql.Timestamp;

public class TrackedResourceSetResourceHandler extends AbstractService implements IResourceHandler {

    @Override
    public IResource getResource(ResourceContext context) {
        // Services and the active duration are looked up again for each resource built, and
        // nothing is cached on the handler.
        return new TrackedResourceSetResource(context, getActiveDuration(), getRepositoryItemService(), getQueryService(),
            getTimeService(), getLicenseService(), getChangeEventService());
    }

    @Override
    public IResource getResourceFor(String type, Object object) {
        return null;
    }

    private ILicenseService getLicenseService() {
        return getService(ILicenseService.class);
    }

    private IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    private IQueryService getQueryService() {
        return getService(IQueryService.class);
    }

    private ITimeService getTimeService() {
        return getService(ITimeService.class);
    }

    private IChangeEventService getChangeEventService() {
        return getService(IChangeEventService.class);
    }

    /**
     * Converts the configured value from seconds to milliseconds, so 3600 gives 3,600,000. A zero
     * or negative setting falls back to the one-week default.
     */
    private long getActiveDuration() {
        long activeDuration = getLongConfigProperty(PARAM_ACTIVE_DURATION);
        if (activeDuration > 0) {
            return activeDuration * 1000;
        } else {
            return DEFAULT_NON_TRUNCATION_DURATION;
        }
    }

    public static class TrackedResourceSetResource extends AbstractTRSResource implements ILicenseProtectedResource {

        private final static String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.workitem.trackedResourceSet"; //$NON-NLS-1$

        /**
         * Length of the change-log window in milliseconds. It is also the minimum remaining
         * lifetime a sentinel is given each time the base is read.
         */
        private final long fActiveDuration;
        private final IRepositoryItemService fRepositoryItemService;
        private final IQueryService fQueryService;
        private final ITimeService fTimeService;
        private final IChangeEventService fChangeEventService;

        /**
         * Window start, computed on first use and then kept for the life of this resource.
         */
        private Timestamp fNonTruncationPeriod = null;
        /**
         * Cached change log. getChildResource and getCutoff share it, so the base cutoff comes
         * from the same change-log instance that is returned for the change-log property.
         */
        private ChangeLogResourceHandler.TRSChangeLogResource fChangeLog;

        public TrackedResourceSetResource(ResourceContext resourceContext, long activeDuration, IRepositoryItemService repositoryItemService,
            IQueryService queryService, ITimeService timeService, ILicenseService licenseService, IChangeEventService changeEventService) {
            super(resourceContext, "trackedResourceSet", licenseService); //$NON-NLS-1$
            fActiveDuration = activeDuration;
            fRepositoryItemService = repositoryItemService;
            fQueryService = queryService;
            fTimeService = timeService;
            fChangeEventService = changeEventService;
        }

        /**
         * Resolves the path registered under this handler ID and binds it with no variable values.
         */
        public static IPath createPath() {
            VariablePath path = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
            return path.bind(null);
        }

        @Override
        public IResource getChildResource(IAttributeResource property, RequestParameters parms)
            throws TeamRepositoryException, BadRequestException {
            Property attributeProperty = property.getDescriptor().getProperty(parms.getOSLCVersion());
            if (attributeProperty != null) { // must be, but...
                // Asking for the base first computes the cutoff, which loads the change log and
                // saves a sentinel, so this branch writes to the repository.
                if (JazzIdentifiers.TRS_PROPERTY_BASE.equals(attributeProperty)) {
                    return ResourceHandlerRegistry.getInstance().getResource(BaseResource.createPath(getCutoff(parms)), parms);
                } else if (JazzIdentifiers.TRS_PROPERTY_CHANGE_LOG.equals(attributeProperty)) {
                    return getChangeLogResource();
                }
            }
            // Null for any other property, and when the descriptor has no property for the
            // request's OSLC version.
            return null;
        }

        @Override
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return null;
        }

        private Timestamp getNonTruncationPeriod() throws TeamRepositoryException {
            if (fNonTruncationPeriod == null) {
                // Window start is now minus the active duration. With the one-week default and now
                // = 1,000,000,000,000 ms, it is 999,395,200,000 ms.
                fNonTruncationPeriod = new Timestamp(fTimeService.getCurrentTimeMillis() - fActiveDuration);
            }
            return fNonTruncationPeriod;
        }

        private ChangeLogResourceHandler.TRSChangeLogResource getChangeLogResource() throws TeamRepositoryException, BadRequestException {
            if (fChangeLog == null) {
                // The registry builds the change log from a provider given the window start, the
                // single-chunk period and the per-page maximum of change events.
                fChangeLog = (ChangeLogResourceHandler.TRSChangeLogResource)ResourceHandlerRegistry.getInstance().getResource("changeLog", //$NON-NLS-1$
                    new ChangeEventsProvider(getNonTruncationPeriod(), ChangeLogResourceHandler.SINGLE_CHUNK_PERIOD, ChangeLogResourceHandler.MAX_CHANGE_EVENTS_PER_PAGE));
            }
            return fChangeLog;
        }

        private IChangeEventHandle getCutoff(RequestParameters parms) throws TeamRepositoryException, BadRequestException {
            IChangeEventHandle cutOff = null;
            // Reads the change events of the change log for these request parameters, and the
            // first handle of that page becomes the cutoff.
            IItemQueryPage changeEventsPage = getChangeLogResource().getChanges(parms).getChangeEvents();
            // With no page or an empty page, the cutoff stays null and no sentinel is touched.
            if ((changeEventsPage != null) && (changeEventsPage.getSize() > 0)) {
                cutOff = (IChangeEventHandle)changeEventsPage.handlesAsArray()[0];
                updateLastReadChangeEventSentinel(cutOff);
            }
            return cutOff;
        }

        private void updateLastReadChangeEventSentinel(IChangeEventHandle lastReadChangeHandle)
            throws TeamRepositoryException, BadRequestException {
            IChangeEvent lastReadChange = (IChangeEvent)fRepositoryItemService.fetchItem(lastReadChangeHandle, IRepositoryItemService.COMPLETE);
            IChangeEvent sentinelWorkingCopy;
            // When the cutoff is itself a sentinel, its own working copy is updated, so no
            // sentinel is made for a sentinel.
            if ("com.ibm.team.workitem.trs.changes.lastRead.sentinel".equals(lastReadChange.getCategory())) {
                sentinelWorkingCopy = (IChangeEvent)lastReadChange.getWorkingCopy();
            } else {
                // Not a sentinel itself: reuse an existing sentinel for this change, else create one
                sentinelWorkingCopy = getSentinelWorkingCopy(lastReadChange);
            }
            // The expiration only moves later. With a one-week duration, an expiration of now + 2
            // days becomes now + 7 days, while now + 10 days is kept.
            Long minExpirationTime = fTimeService.getCurrentTimeMillis() + fActiveDuration;
            sentinelWorkingCopy.setExpiration(new Timestamp(Math.max(lastReadChange.getExpiration().getTime(), minExpirationTime)));
            try {
                fChangeEventService.save(sentinelWorkingCopy);
            } catch (StaleDataException e) {
                // saved concurrently by someone else; ignored
            }
        }

        /**
         * Finds the sentinel already recorded for this change by query and fetches its full
         * working copy. When none exists, a new one is created, and the caller then saves it.
         */
        private IChangeEvent getSentinelWorkingCopy(IChangeEvent lastReadChange) throws TeamRepositoryException {
            IChangeEventHandle sentinelHandle = ChangeEventResourceHandler.getLastReadChangeSentinel(lastReadChange, fQueryService);
            IChangeEvent sentinelWorkingCopy;
            if (sentinelHandle != null) {
                sentinelWorkingCopy = (IChangeEvent)fRepositoryItemService.fetchItem(sentinelHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            } else {
                sentinelWorkingCopy = ChangeEventResourceHandler.createLastReadChangeEventSentinel(lastReadChange);
            }
            return sentinelWorkingCopy;
        }

        /**
         * Window start for the one-week default, computed from the given time service without
         * reading the configured duration.
         */
        public static Timestamp getDefaultNonTruncationPeriod(ITimeService timeService) throws TeamRepositoryException {
            return new Timestamp(timeService.getCurrentTimeMillis() - DEFAULT_NON_TRUNCATION_DURATION);
        }
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which stays within int range before widening to
     * long.
     */
    private final static long DEFAULT_NON_TRUNCATION_DURATION = 7 * 24 * 60 * 60 * 1000; // one week
    /**
     * Configuration key read in seconds, since getActiveDuration multiplies it by 1000.
     */
    private static final String PARAM_ACTIVE_DURATION = "trs.changelog.active.duration"; //$NON-NLS-1$
}
