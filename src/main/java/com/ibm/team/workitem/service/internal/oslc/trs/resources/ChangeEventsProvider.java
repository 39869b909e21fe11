/*
 * Fetches pages of change events in the configured categories, searching backward in time from a
 * start timestamp in chunks of fixed width, down to a retention cutoff. fetchChangeEvents is the
 * entry point and fetchActiveChangeEvents runs the chunk loop. When the whole window down to
 * retention holds no events, it queries last-read sentinels instead. Both query builders share the
 * since/till predicate helpers and order results newest first.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.ITimeService;

import java.sql.Timestamp;
import java.util.Collection;

public class ChangeEventsProvider {

    public static final String LAST_READ_CHANGE_SENTINEL_CATEGORY =
        "com.ibm.team.workitem.trs.changes.lastRead.sentinel";

    /**
     * Caps the sentinel query's total results regardless of the page size.
     */
    private static final int LAST_READ_CHANGE_SENTINELS_RESULT_LIMIT = 1000;

    /**
     * Lower bound for searches: the chunk loop never queries below it and returns null when the
     * start time is earlier.
     */
    private final Timestamp fRetentionTime;
    /**
     * Width of one search chunk in milliseconds, since it is subtracted from Timestamp.getTime
     * values.
     */
    private final long fChunkDuration;
    private final int fPageSize;

    private final String[] fCategories; 

    public ChangeEventsProvider(Timestamp retentionTime, long chunkDuration, int pageSize) {
        this(retentionTime, chunkDuration, pageSize,
            TRSRegistry.getTrackedResourceSetProviders().getAllCategories());
    }

    public ChangeEventsProvider(Timestamp retentionTime, long chunkDuration, int pageSize, Collection<String> categories) {
        fRetentionTime = retentionTime;
        fChunkDuration = chunkDuration;
        fPageSize = pageSize;
        // Categories are copied into an array once, so later registry changes do not affect this
        // instance.
        fCategories = categories.toArray(new String[categories.size()]);
    }

    public Timestamp getRetentionTime() {
        return fRetentionTime;
    }

    public int getPageSize() {
        return fPageSize;
    }

    /**
     * A null start means the current time. The first lower bound is one chunk earlier: a start of
     * 10:00 with a chunk of 3,600,000 ms gives 09:00.
     */
    public IItemQueryPage fetchChangeEvents(Timestamp since, IQueryService queryService, ITimeService timeService)
        throws TeamRepositoryException {
        if (since == null) {
            since = timeService.getCurrentTimestamp();
        }
        Timestamp till = new Timestamp(since.getTime() - fChunkDuration);
        return fetchActiveChangeEvents(since, till, fRetentionTime, queryService);
    }

    /**
     * The start stays fixed while the lower bound moves down, so each retry queries a wider window
     * (till inclusive, since exclusive). For example, with since 10:00, chunk 1h and retention
     * 07:30, it tries 09:00, then 08:00, then clamps 07:00 to 07:30 and stops after that query.
     */
    private IItemQueryPage fetchActiveChangeEvents(Timestamp since, Timestamp till, Timestamp retentionTime,
        IQueryService queryService) throws TeamRepositoryException {
        // we have used up all of the changes events still kept by the retention policy.
        if (since != null && since.before(retentionTime)) {
            return null;
        }

        IItemQueryPage changeEvents;
        do {
            if (till.before(retentionTime)) {
                till = new Timestamp(retentionTime.getTime());
            }
            changeEvents = fetchChangeEvents(since, false, till, true, fPageSize, queryService);
            // Compared by millisecond value because only the clamped bound equals the retention
            // time exactly.
            if (till.getTime() == retentionTime.getTime()) {
                // we used a till that equals the retentionTime, so no further change events
                // will ever be returned.
                break;
            }
            // decrement the till of the chunk
            till = new Timestamp(till.getTime() - fChunkDuration);
        } while (changeEvents.getSize() == 0);

        // Sentinels are searched strictly before the retention time (since = retention, exclusive)
        // with no lower bound.
        if (changeEvents.getSize() == 0) {
            // no change events found; fall back to the last-read sentinels
            changeEvents = fetchSyncEvents(retentionTime, false, null, false, fPageSize, queryService);
        }
        return changeEvents;
    }

    /**
     * Restricts results to the categories captured at construction. The bounds are embedded as
     * literals, so the query takes an empty argument array.
     */
    private IItemQueryPage fetchChangeEvents(Timestamp since, boolean includeSince, Timestamp till,
        boolean includeTill, int pageSize, IQueryService queryService) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.eventCategory()._in(fCategories);

        predicate = addSincePredicate(model, predicate, since, includeSince);
        predicate = addTillPredicate(model, predicate, till, includeTill);

        query.filter(predicate);
        query.orderByDsc(model.eventTime());

        return queryService.queryItems(query, new Object[0], pageSize);
    }

    private IItemQueryPage fetchSyncEvents(Timestamp since, boolean includeSince, Timestamp till,
        boolean includeTill, int pageSize, IQueryService queryService) throws TeamRepositoryException {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.eventCategory()._eq(LAST_READ_CHANGE_SENTINEL_CATEGORY);

        predicate = addSincePredicate(model, predicate, since, includeSince);
        predicate = addTillPredicate(model, predicate, till, includeTill);

        query.filter(predicate);
        query.orderByDsc(model.eventTime());
        query.setResultLimit(LAST_READ_CHANGE_SENTINELS_RESULT_LIMIT);

        return queryService.queryItems(query, new Object[0], pageSize);
    }

    /**
     * Since is an upper bound: it is inclusive with includeSince and exclusive otherwise, and a
     * null since adds nothing.
     */
    private IPredicate addSincePredicate(BaseChangeEventQueryModel.ChangeEventQueryModel model, IPredicate predicate,
        Timestamp since, boolean includeSince) {
        // constrain to changes earlier than since
        if (since != null) {
            IPredicate sincePredicate;
            if (includeSince) {
                sincePredicate = model.eventTime()._ltOrEq(since);
            } else {
                sincePredicate = model.eventTime()._lt(since);
            }
            predicate = predicate._and(sincePredicate);
        }
        return predicate;
    }

    /**
     * Till is a lower bound: it is inclusive with includeTill and exclusive otherwise, and a null
     * till leaves the range open below.
     */
    private IPredicate addTillPredicate(BaseChangeEventQueryModel.ChangeEventQueryModel model, IPredicate predicate,
        Timestamp till, boolean includeTill) {
        // constrain to changes later than till
        if (till != null) {
            IPredicate tillPredicate;
            if (includeTill) {
                tillPredicate = model.eventTime()._gtOrEq(till);
            } else {
                tillPredicate = model.eventTime()._gt(till);
            }
            predicate = predicate._and(tillPredicate);
        }
        return predicate;
    }
    
}
