package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IListResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.resources.AbstractTRSResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ILicenseProtectedResource;
import com.ibm.team.workitem.service.internal.oslc.resources.Resource;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * List of the such changes, which happened since the last synchronization, that need to be reflected in the synchronized Tracked Resource Set. Elements of this list are the resources
 * provided for the change events.
 */
public class ChangesResource extends Resource implements IListResource, ILicenseProtectedResource {

    private final IRepositoryItemService fRepositoryItemService;
    private final IQueryService fQueryService;
    private final ITimeService fTimeService;
    private final ILicenseService fLicenseService;
    private final Timestamp fSince;
    private final ChangeEventsProvider fChangeEventsProvider;
    private IItemQueryPage fChangeEvents;
    private Iterator<IResource> fChanges = null;
    private Timestamp fLastReadChangeTime = null;
    private IItemQueryPage fNextPage = null;
    private boolean fChangeEventsFetched = false;

    private ChangesResource(ResourceContext context, Timestamp since, IItemQueryPage changeEvents, ChangeEventsProvider changeEventsProvider, IRepositoryItemService repositoryItemService, IQueryService queryService, ITimeService timeService, ILicenseService licenseService) {
        super(context, null);
        this.fSince = since;
        this.fChangeEventsProvider = changeEventsProvider;
        this.fChangeEvents = changeEvents;
        this.fRepositoryItemService = repositoryItemService;
        this.fQueryService = queryService;
        this.fTimeService = timeService;
        this.fLicenseService = licenseService;
    }

    public ChangesResource(ResourceContext context, Timestamp since, ChangeEventsProvider changeEventsProvider, IRepositoryItemService repositoryItemService, IQueryService queryService, ITimeService timeService, ILicenseService licenseService) {
        this(context, since, null, changeEventsProvider, repositoryItemService, queryService, timeService, licenseService);
    }

    public ChangesResource(ResourceContext context, IItemQueryPage changeEvents, ChangeEventsProvider changeEventsProvider, IRepositoryItemService repositoryItemService, IQueryService queryService, ITimeService timeService, ILicenseService licenseService) {
        this(context, null, changeEvents, changeEventsProvider, repositoryItemService, queryService, timeService, licenseService);
        // The page supplied here comes from a cached query result, so the since-based query in
        // getChangeEvents must never run for this instance.
        fChangeEventsFetched = true;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.IListResource#getChildResources(com.ibm.team.workitem.service.internal.oslc.RequestParameters)
     */
    public Iterator<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        readChanges();
        return fChanges;
    }

    public Timestamp getLastReadChangeTime() throws TeamRepositoryException, BadRequestException {
        readChanges();
        return fLastReadChangeTime;
    }
    
    public IItemQueryPage getNextPage() throws TeamRepositoryException, BadRequestException {
        readChanges();
        return fNextPage;
    }

    /**
     * Fills out the {@link #fChanges} and the {@link #fNextPage}. Reads the current event page to find out the requested portion of the change events, which actually belong to the
     * Tracked Resource Set resource configured by the Tracked Resource Set provider. When a page yields no changes, further pages are fetched.
     *
     * @throws TeamRepositoryException
     * @throws BadRequestException
     */
    private void readChanges() throws TeamRepositoryException, BadRequestException {
        // Runs at most once per instance; the change list, the last read time and the next page
        // are all computed together, so the three getters always agree.
        if (fChanges == null) {
            ChangeEventsIterator changeEventsIterator = new ChangeEventsIterator(getChangeEvents(), fChangeEventsProvider, fQueryService, fRepositoryItemService, fTimeService);
            if (changeEventsIterator.hasNext()) {
                // The initial capacity is only a hint; a run over several pages can collect more
                // entries than the page size.
                List<IResource> changes = new ArrayList<IResource>(fChangeEventsProvider.getPageSize());
                int i = 0;
                while (true) {
                    if (changeEventsIterator.hasNext()) {
                        IChangeEvent changeEvent = changeEventsIterator.next();
                        //keep track of the current time in order to get the next set simply using timestamp in some date interval window i.e. using <since> not the iteration number from the start
                        fLastReadChangeTime = changeEvent.getTime();
                        IResource change = getResource("changeEvent", changeEvent); //$NON-NLS-1$
                        if (change != null) {
                            // Null results are skipped, so i counts only the collected changes,
                            // never the events read.
                            changes.add(i++, change);
                        }
                    } else { // reached the end of the page
                        // Only an empty batch triggers another fetch and re-read; once at least
                        // one change is collected, the batch is returned even if fetchMore found
                        // more events, so one response never spans more than one fetched page
                        // beyond the first useful one.
                        if (changeEventsIterator.fetchMore(fLastReadChangeTime) && i == 0) { // nothing collected yet, read the fetched page
                            continue;
                        }
                        fChanges = changes.iterator();
                        // The page left in the iterator becomes the next page; since it was
                        // fetched by fetchMore, the previous-page link points to events not yet
                        // returned in this response.
                        fNextPage = changeEventsIterator.getPage();
                        break;
                    }
                }
            }
            // Reached when the first page is empty or null, or when every fetched page yields no
            // changes, so callers always get a non-null iterator.
            if (fChanges == null) {
                fChanges = Collections.<IResource> emptyList().iterator();
            }
        }
    }

    public IItemQueryPage getChangeEvents() throws TeamRepositoryException, BadRequestException {
        // A flag is used rather than a null check because a cached page passed in may itself be
        // null, and it must not trigger a new query.
        if (!fChangeEventsFetched) {
            fChangeEvents = fChangeEventsProvider.fetchChangeEvents(fSince, fQueryService, fTimeService);
            fChangeEventsFetched = true;
        }
        return fChangeEvents;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.resources.Resource#getTitle()
     */
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.oslc.resources.Resource#getLocation()
     */
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    public void assertLicense() throws LicenseNotGrantedException {
        AbstractTRSResource.assertLicense(fLicenseService);
    }

    /**
     * Provides access to the change events to be analyzed in order to generate the list of the changes, which need to be reflected in the Tracked Resource Set, and also keeps track of which
     * event is the next to read to the user of the iterator.
     */
    public static class ChangeEventsIterator {

        private final ChangeEventsProvider fProvider;
        private final IQueryService fQueryService;
        private final IRepositoryItemService fRepositoryItemService;
        private final ITimeService fTimeService;
        private IItemQueryPage fPage;
        private IItemHandle[] fHandles = new IItemHandle[0];
        private int fNextIndex = 0;

        public ChangeEventsIterator(IItemQueryPage changeEvents, ChangeEventsProvider provider, IQueryService queryService, IRepositoryItemService repositoryItemService, ITimeService timeService) {
            fProvider = provider;
            fQueryService = queryService;
            fRepositoryItemService = repositoryItemService;
            fTimeService = timeService;
            updatePage(changeEvents);
        }

        /**
         * Indicates whether more events are available for reading.
         *
         * @return boolean value
         */
        public boolean hasNext() {
            if (fNextIndex < fHandles.length) {
                return true;
            }
            return false;
        }

        /**
         * @return the next change event
         * @throws TeamRepositoryException
         */
        public IChangeEvent next() throws TeamRepositoryException {
            // Advances the index before the fetch completes, so an event whose fetch throws is not
            // retried by a later call.
            return (IChangeEvent) fRepositoryItemService.fetchItem(fHandles[fNextIndex++], IRepositoryItemService.COMPLETE);
        }

        /**
         * If there are no more in the current page, tries to acquire the next page from the query, or executes a query for the future change events.
         * @param since the time from which to query the future change events
         *
         * @return whether more events are available for reading
         * @throws TeamRepositoryException
         */
        public boolean fetchMore(Timestamp since) throws TeamRepositoryException {
            if (!hasNext()) {
                // Assumes a page exists; if the iterator was built with a null page, this
                // dereference fails.
                IItemQueryPage page = getPage();
                // Continues the same query through its token before falling back to a new
                // time-based query from since.
                if (page.hasNext()) {
                    page = (IItemQueryPage) fQueryService.fetchPage(page.getToken(), page.getNextStartPosition(), fProvider.getPageSize());
                } else {
                    page = fProvider.fetchChangeEvents(since, fQueryService, fTimeService);
                }
                updatePage(page);
            }
            return hasNext();
        }

        /**
         * @return the current page (the last fetched)
         */
        public IItemQueryPage getPage() {
            return fPage;
        }

        /**
         * A null page is turned into an empty handle array so hasNext and fetchMore never need
         * their own null checks.
         */
        private void updatePage(IItemQueryPage page) {
            fPage = page;
            fNextIndex = 0;
            if (fPage != null) {
                fHandles = fPage.handlesAsArray();
            } else {
                fHandles = new IItemHandle[0];
            }
        }
    }

}
