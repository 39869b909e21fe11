/*
 * Supplies the generic items layer with readers for contributors, work item types and work items,
 * and a writer that saves work items. The contributor and work item readers parse each handle id
 * and note the handle's position. They resolve all ids of one kind in a single bulk call, then put
 * each result back at the position it came from. The requested attributes only choose between a
 * small and a full load profile. The write flag turns the results into working copies.
 */
package com.ibm.team.workitem.service.internal.rest.items;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.rtc.common.internal.service.web.items.AttributeInfo;
import com.ibm.team.rtc.common.internal.service.web.items.EMFItemTypeBridge;
import com.ibm.team.rtc.common.internal.service.web.items.Handle;
import com.ibm.team.rtc.common.internal.service.web.items.IItemResolver;
import com.ibm.team.rtc.common.internal.service.web.items.IItemTypeProvider;
import com.ibm.team.rtc.common.internal.service.web.items.IItemWriter;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemWrapper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * The resolvers and the writer are inner classes, not static ones, because each needs this
 * instance's getService to reach IWorkItemServer.
 */
public class WorkItemTypeProvider extends AbstractService implements IItemTypeProvider {

	
	
	public WorkItemTypeProvider() {
	}

	public Collection<IItemResolver<?>> getItemResolvers() throws TeamRepositoryException{
		// New resolver instances are built on every call, and Arrays.asList gives a fixed-size
		// list.
		return Arrays.<IItemResolver<?>>asList(new WorkItemItemTypeResolver(), new WorkItemResolver(), new ContributorResolver());
	}

	public Collection<IItemWriter<?>> getItemWriters() throws TeamRepositoryException {
		return Collections.<IItemWriter<?>> singleton(new WorkItemWriter()); 
	}

	public class ContributorResolver implements IItemResolver<IContributor> {

		public Collection<String> getApplicableItemTypeIds() {
			return Collections.singleton(EMFItemTypeBridge.toIdentifier(IContributor.ITEM_TYPE));
		}

		/**
		 * Every handle id must parse as a UUID or the call fails before any query runs, so the
		 * collected indices are always 0 to len-1 in order.
		 */
		public List<IContributor> readItems(List<Handle> handles, Collection<AttributeInfo> attributes, boolean write) throws TeamRepositoryException {
			int len = handles.size();
			List<IContributorHandle>handlesToResolve = new	ArrayList<IContributorHandle>(len/2);
			List<Integer>indiciesHandles = new ArrayList<Integer>();
			ListIterator<Handle>iter = handles.listIterator();
			while (iter.hasNext()) {
				final int idx = iter.nextIndex(); //ensure that the values in the results are in the same order as the source list
				Handle handle = iter.next();
				final String itemIdValue = handle.getItemId();	
				try {
					UUID itemId = UUID.valueOf(itemIdValue);
					handlesToResolve.add((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(itemId, null));	
					// This list pairs with handlesToResolve by position: its k-th entry is where
					// the k-th resolved contributor belongs.
					indiciesHandles.add(Integer.valueOf(idx));
				}
				catch(IllegalArgumentException e) {
					// The new exception carries only the raw id text as its message; the parse
					// failure is not attached as its cause.
					throw new IllegalArgumentException(itemIdValue);
				}

			}
			ItemProfile<IContributor> profile;
			// An empty attribute collection loads the small auditable profile; any non-empty one
			// loads the full profile, whichever attributes it names.
			if (attributes.isEmpty()) {
				profile = ItemProfile.createProfile(IContributor.ITEM_TYPE, AuditablesHelper.AUDITABLE_SMALL_PROFILE);
			}else {
				profile = ItemProfile.createFullProfile(IContributor.ITEM_TYPE);
			}	
			profile = profile.createExtension(IWorkItem.PROJECT_AREA_PROPERTY); 		
			List<IContributor>contributorFromHandles = null;
			/*
			 * optimzation, don't incurr cost of empty query.
			 */
			if (!handlesToResolve.isEmpty()) {
				contributorFromHandles =((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(handlesToResolve, profile,null);	
			}
			// The list stays null when the query was skipped for lack of handles, and that case
			// bypasses the index mapping.
			if (contributorFromHandles == null) {
				return ensureWrite(contributorFromHandles, write);				
			}

			IContributor[] result = new IContributor[len];		
			// For handles [A, B, C] the indices are [0, 1, 2], so resolved contributors a, b, c
			// land in result[0], result[1] and result[2].
			fillInByIndex(indiciesHandles, contributorFromHandles, result, write);		
			return Arrays.asList(result);					
		}

		/**
		 * Without write the list is returned as given. With write it is copied into a read-only
		 * view whose get turns an element into a working copy on first access and stores it back,
		 * so repeated reads return the same copy.
		 */
		private List<IContributor> ensureWrite(List<IContributor> contributors, boolean write) {
			if (!write) {
				return contributors;
			}
			final List<IContributor> delegate = new ArrayList<IContributor>(contributors);
			return new AbstractList<IContributor> () {

				@Override
				public IContributor get(int idx) {
					IContributor item = delegate.get(idx);
					if (!item.isWorkingCopy()) {
						item = (IContributor) item.getWorkingCopy();
						delegate.set(idx, item);
					}
					return item;
				}

				@Override
				public int size() {
					return delegate.size();
				}								
			};		
		}

		/**
		 * This method fills the result elements at indexes indicies
		 *  with the corresponding element of (workItems iter)
		 * 
		 * @param indicies list of integers indicating which result array should be populated
		 * 
		 * @param contributors list of IContributors to fill), expected to have the each element should be placed in <code>indicies[index.indexOf(item)]</code>
		 * @param result array to be filled in
		 * @param write whether working copies should be filled in
		 */
		private void fillInByIndex(List<Integer>indicies, List<IContributor>contributors, IContributor[]result, boolean write) {
			Iterator<Integer>idxIter = indicies.iterator();
			Iterator<IContributor>workItemIter = contributors.iterator();
			// The indices drive the loop, so contributors must hold at least as many elements as
			// indicies; any extra contributors are ignored.
			while (idxIter.hasNext()) {
				Integer idx = idxIter.next();
				IContributor current = workItemIter.next();			
				// When write is false the resolved item is stored as is; when write is true a
				// working copy is kept and any other item is replaced by getWorkingCopy.
				result[idx.intValue()] = (IContributor) (write ? current.isWorkingCopy() ? current : current.getWorkingCopy() : current);			
			}			
		}
	}

	/**
	 * Looks up work item types one handle at a time, with no batching.
	 */
	public class WorkItemItemTypeResolver implements IItemResolver<IWorkItemType> {
		public static final String TYPE_ID = "com.ibm.team.workitem.types.workItemType"; 
		public Collection<String> getApplicableItemTypeIds() {
			return Collections.singleton(TYPE_ID);
		}

		public List<IWorkItemType> readItems(List<Handle> handles,
				Collection<AttributeInfo> attributes, boolean write)
				throws TeamRepositoryException {
			List<IWorkItemType>result = new ArrayList<IWorkItemType>(handles.size());
			IWorkItemServer service = (IWorkItemServer) getService(IWorkItemServer.class);
			for (Handle handle : handles) {
				// item id has the form <projectAreaUUID>/<workItemTypeId>
				String []segements = handle.getItemId().split("/");
				// The id must contain '/': segements[0] must parse as the project area UUID and
				// segements[1] is the type id, so "<uuid>/task" looks up type "task"; any further
				// segment is ignored.
				IWorkItemType workItemType = service.findWorkItemType((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(segements[0]),null), segements[1], null);
				// Results follow handle order; neither attributes nor write changes the lookup.
				result.add(workItemType);
			}
			return result;
		}
	}

	private class WorkItemWriter implements IItemWriter<IWorkItem> {

		/**
		 * Built once per writer as an immutable one-element set holding the work item type
		 * identifier.
		 */
		private Set<String> fApplicableItemTypeIds;

		public WorkItemWriter() {
			fApplicableItemTypeIds = Collections.singleton(EMFItemTypeBridge.toIdentifier(IWorkItem.ITEM_TYPE));
		}

		public Collection<String> getApplicableItemTypeIds() {
			return fApplicableItemTypeIds;
		}
		/**
		 * Wraps every work item and saves them all in one saveWorkItems call, returning the status
		 * that call reports.
		 */
		public IStatus writeItems(List<IWorkItem> workItems) throws TeamRepositoryException{
			IWorkItemServer service = (IWorkItemServer)getService(IWorkItemServer.class);
			List<WorkItemWrapper> wrapper = new ArrayList<WorkItemWrapper>(workItems.size());
			for (IWorkItem workItem : workItems) {		
				WorkItemWrapper workItemWrapper = new WorkItemWrapper(workItem,null,null);											
				wrapper.add(workItemWrapper);
			}
			return service.saveWorkItems(wrapper);
		}	
	}
	
	/**
	 * Reads work items addressed by item UUID or by numeric work item id, and one request may mix
	 * the two forms.
	 */
	private class WorkItemResolver implements IItemResolver<IWorkItem>{
		public Collection<String> getApplicableItemTypeIds() {
			return Collections.singleton(EMFItemTypeBridge.toIdentifier(IWorkItem.ITEM_TYPE));
		}

		public List<IWorkItem> readItems(List<Handle> handles, Collection<AttributeInfo> attributes, boolean write) throws TeamRepositoryException {
			int len = handles.size();
			List<IWorkItemHandle>handlesToResolve = new	ArrayList<IWorkItemHandle>(len/2);
			List<Integer>workItemIds = new ArrayList<Integer>(len/2);
			
			List<Integer>indiciesHandles = new ArrayList<Integer>();
			List<Integer>indiciesWorkItemIds = new ArrayList<Integer>();
			
			ListIterator<Handle>iter = handles.listIterator();
			while (iter.hasNext()) {
				final int idx = iter.nextIndex(); //ensure that the values in the results are in the same order as the source list
				Handle handle = iter.next();
				final String itemIdValue = handle.getItemId();	
				try {
					UUID itemId = UUID.valueOf(itemIdValue);
					handlesToResolve.add((IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(itemId, null));	
					indiciesHandles.add(Integer.valueOf(idx));
				}
				catch(IllegalArgumentException e) {
					// assume the id is a work item id
					try {
						int workItemId = Integer.parseInt(itemIdValue);
						workItemIds.add(workItemId);
						indiciesWorkItemIds.add(Integer.valueOf(idx));
					} catch(NumberFormatException nfe) {
						// An id that is neither a UUID nor an int fails the whole call, with the
						// id text as the message.
						throw new IllegalArgumentException(itemIdValue);
					}
				}
			}
			ItemProfile<IWorkItem> profile;
			if (attributes.isEmpty()) {
				profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, AuditablesHelper.AUDITABLE_SMALL_PROFILE);
			}else {
				profile = ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE);
			}	
			profile = profile.createExtension(IWorkItem.PROJECT_AREA_PROPERTY); 		
			List<IWorkItem>workItemsFromHandles = null;
			List<IWorkItem>workItemsFromIds = null;
			/*
			 * optimzation, don't incurr cost of empty query.
			 */
			if (!handlesToResolve.isEmpty()) {
				workItemsFromHandles =((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(handlesToResolve, profile,null);	
			}
			if (!workItemIds.isEmpty()) {
				// handlesToResolve is reused for the handles found by numeric id; the UUID handles
				// were already resolved above, so nothing is lost.
				handlesToResolve = ((IWorkItemServer) getService(IWorkItemServer.class)).findWorkItemsById(workItemIds,null);
				workItemsFromIds = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(handlesToResolve, profile,null);
			}
			// The XOR holds when exactly one id form occurred. That form's indices are then 0 to
			// len-1 in order, so its list already matches handle order; for ["12", "15"] only
			// workItemsFromIds is set.
			if (workItemsFromHandles == null ^ workItemsFromIds == null) {
				return ensureWrite(workItemsFromHandles == null ? workItemsFromIds : workItemsFromHandles, write);				
			}

			// Mixed forms interleave: for [uuidA, "42", uuidB] the handle indices are [0, 2] and
			// the id indices are [1], so result[1] comes from workItemsFromIds.
			IWorkItem[] result = new IWorkItem[len];		
			fillInByIndex(indiciesHandles, workItemsFromHandles, result, write);		
			fillInByIndex(indiciesWorkItemIds, workItemsFromIds, result, write);
			return Arrays.asList(result);					
		}

		/**
		 * This is the same lazy working-copy view as the contributor reader uses: each element
		 * becomes a working copy on its first get and is cached back.
		 */
		private List<IWorkItem> ensureWrite(List<IWorkItem> workItems, boolean write) {
			if (!write) {
				return workItems;
			}
			final List<IWorkItem> delegate = new ArrayList<IWorkItem>(workItems);
			return new AbstractList<IWorkItem> () {

				@Override
				public IWorkItem get(int idx) {
					IWorkItem item = delegate.get(idx);
					if (!item.isWorkingCopy()) {
						item = (IWorkItem) item.getWorkingCopy();
						delegate.set(idx, item);
					}
					return item;
				}

				@Override
				public int size() {
					return delegate.size();
				}								
			};		
		}

		/**
		 * This method fills the result elements at indexes indicies
		 *  with the corresponding element of (workItems iter)
		 */
		private void fillInByIndex(List<Integer>indicies, List<IWorkItem>workItems, IWorkItem[]result,	boolean write) {
			Iterator<Integer>idxIter = indicies.iterator();
			Iterator<IWorkItem>workItemIter = workItems.iterator();
			while (idxIter.hasNext()) {
				final Integer idx = idxIter.next();
				final IWorkItem workItem = workItemIter.next();			
				result[idx.intValue()] = (IWorkItem) (write ? workItem.isWorkingCopy() ? workItem : workItem.getWorkingCopy() : workItem);			
			}			
		}
	}

}
