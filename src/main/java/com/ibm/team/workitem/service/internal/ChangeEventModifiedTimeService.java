/*
 * Assigns times to change events so that each call gets a time strictly greater than any time
 * handed out before, using a long shared through the distributed operation service as the highest
 * time so far. Activation obtains that value holder, and deactivation destroys it. Each
 * setChangeEventModifiedTime call runs a compare-and-set loop. It takes the stored maximum, or,
 * when none is stored, the latest event time found by a database query limited to the registered
 * tracked resource set categories and item types. It adds one to that, and uses the event's own
 * time instead if that is larger.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.TRSRegistry;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Provides the service to set modified time of a TrackedResourceSet(TRS) change event.
 * 
 * This ChangeEventModifiedTimeService ensures that each TRS change event receives a
 * unique modifiedTime across the repository.
 * 
 * The ChangeEventModifiedTimeService records the maximum modifiedTime used and ensures
 * if a change event is created with a modifiedTime that is less than or equal to the
 * maximum modifiedTime used, then it is set to one more than the maximum modifiedTime.
 * 
 */
public class ChangeEventModifiedTimeService extends AbstractService implements IChangeEventModifiedTimeService {

    /**
     * Built lazily and cached by maxTrsChangeEventModTimeQuery, which is synchronized so
     * concurrent first calls build it only once.
     */
    private IDataQuery fMaxTrsChangeEventModTimeQuery = null;
    /**
     * Highest event time handed out so far; a null value means none is recorded yet and triggers a
     * database query.
     */
    private IDistributedValue<Long, TeamRepositoryException> fDistributedMaxChangeEventModifiedTimeValue;
    
    /**
     * Suffix appended to the class name to form the key of the distributed value.
     */
    private static final String MAX_CHANGE_EVENT_MOD_TIME = ".maxChangeEventModifiedTime"; //$NON-NLS-1$
    
    @Override
    protected void activate() {
        super.activate();
        try {
            // Failures are logged rather than thrown, so activation still completes.
            IDistributedOperationService distributedOperationService = (IDistributedOperationService) getService(IDistributedOperationService.class);
            fDistributedMaxChangeEventModifiedTimeValue = distributedOperationService.getValueHolder(
                    new StringBuilder(getClass().getName()).append(MAX_CHANGE_EVENT_MOD_TIME).toString(), (IDistributedMap.Serializer) new LongValueSerializer());            
        } catch (TeamRepositoryException e) {
            WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getMessage(), e)); //$NON-NLS-1$
        }
    }
    
    @Override
	protected void deactivate() {
		try {
            // Any Throwable from destroying the shared value is logged so that super.deactivate
            // still runs.
            fDistributedMaxChangeEventModifiedTimeValue.destroy();
		} catch (Throwable t) {
	        WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", t.getMessage(), t)); //$NON-NLS-1$
		}
		super.deactivate();
	}
	
    /*
     * returns the query used to get the max TRS changeEvent  modTime.
     */
    private synchronized IDataQuery maxTrsChangeEventModTimeQuery() {
        if (fMaxTrsChangeEventModTimeQuery == null) {
        	BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        	fMaxTrsChangeEventModTimeQuery = IDataQuery.FACTORY.newInstance(model);

        	// Events are restricted to the categories of all registered TRS providers. The
        	// iterator is consumed lazily and is renewed once used up, so the cached query can be
        	// evaluated more than once.
        	IPredicate predicate = model.eventCategory()._inLargeList(new IInListValueSource<String>() {
				private Iterator<String> categories = TRSRegistry.getTrackedResourceSetProviders().getAllCategories().iterator();

				public boolean hasNext() throws TeamRepositoryException {
					if (categories.hasNext()) {
						return true;
					}
					categories = TRSRegistry.getTrackedResourceSetProviders().getAllCategories().iterator();
					// Returning false ends this pass; the fresh iterator reflects categories
					// registered since the last evaluation.
					return false;
				}

				public String next() throws TeamRepositoryException {
					return categories.next();
				}
        	});
        	
        	// When no provider declares item types, no type restriction is added and only the
        	// category filter applies.
        	Collection<IItemType> itemTypes = TRSRegistry.getTrackedResourceSetProviders().getAllItemTypes();
        	if (itemTypes.size() > 0) {
        		IPredicate typePredicate = null;
	        	// Type predicates are ORed, so an event matches if its item is of any registered
	        	// type; for example, types A and B give isTypeOf(A) or isTypeOf(B).
	        	for (IItemType itemType: TRSRegistry.getTrackedResourceSetProviders().getAllItemTypes()) {
	        		IPredicate newPredicate = model.item()._isTypeOf(itemType);
	        		if (typePredicate != null)
	        			typePredicate = typePredicate._or(newPredicate);
	        		else
	        			typePredicate = newPredicate;
	        	}

        		predicate = predicate._and(typePredicate);
        	}
        	fMaxTrsChangeEventModTimeQuery.filter(predicate);
        	// Sorting by event time descending and selecting only that column puts the maximum in
        	// the first row.
        	fMaxTrsChangeEventModTimeQuery.orderByDsc(model.eventTime());
        	fMaxTrsChangeEventModTimeQuery.select(model.eventTime());
        }
        return fMaxTrsChangeEventModTimeQuery;
    }
    
	public void setChangeEventModifiedTime(IChangeEvent changeEvent, Timestamp modifiedTime) throws TeamRepositoryException {
        // The time stored on the event comes from the compare-and-set loop, so it may be later
        // than modifiedTime.
        long changeTime = checkAndGetChangeTime(modifiedTime.getTime());
        changeEvent.setTime(new Timestamp(changeTime));    	
    }

	/**
	 * The loop retries until the compare-and-set succeeds; a failed set means another caller
	 * claimed a time first, so the maximum is read again.
	 */
	private long checkAndGetChangeTime(Long modifiedTime) throws TeamRepositoryException {
        Long currentMaxModifiedTime;
        Long newMaxModifiedTime;
        do {
            // Interruption is checked on every attempt so that a retrying thread can be stopped;
            // the InterruptedException is wrapped in a TeamRepositoryException.
            if (Thread.currentThread().isInterrupted()) {
                throw new TeamRepositoryException(new InterruptedException());
            }
            currentMaxModifiedTime = fDistributedMaxChangeEventModifiedTimeValue.get();
            if (currentMaxModifiedTime == null) {
                // No maximum recorded yet, so query the database for it.
                newMaxModifiedTime = Long.valueOf(findMaxChangeEventModifiedTime() + 1); 
            } else {
                newMaxModifiedTime = Long.valueOf(currentMaxModifiedTime.longValue() + 1);
            }
            // Example: with a stored maximum of 1000, a modifiedTime of 1000 gives 1001, while a
            // modifiedTime of 1500 gives 1500, which becomes the new maximum.
            if (modifiedTime > newMaxModifiedTime.longValue()) {
                newMaxModifiedTime = modifiedTime;
            }
        } while (!fDistributedMaxChangeEventModifiedTimeValue.compareAndSet(currentMaxModifiedTime, newMaxModifiedTime));
        return newMaxModifiedTime.longValue();
    }

    private long findMaxChangeEventModifiedTime() throws TeamRepositoryException {
        IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
        // The cached query runs inside a transaction service call, which returns its Long result
        // unboxed.
        return transactionService.runInTransaction(true, new IRepositoryRunnable<Long>() {
            public Long run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
                IMappingService mappingService = (IMappingService) getService(IMappingService.class);
                List<Object[]> result = txMediator.queryData(cmpms, mappingService, (AstQuery)maxTrsChangeEventModTimeQuery(), IQueryService.EMPTY_PARAMETERS, Boolean.FALSE, new UUID[0]);
                Timestamp timestamp = result.isEmpty() ? null : (Timestamp)result.get(0)[0];
                // With no matching events, or a null time, the result is 0, so the first time
                // handed out is 1, or the event's own time if that is larger.
                return timestamp == null ? 0 : timestamp.getTime();
           }
        });
    }
}
