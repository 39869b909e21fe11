/*
 * Turns change event handles into full change event items through the repository item service. The
 * list form fetches in batches of 2048 with the full change event profile and drops null results;
 * the single-handle form fetches one item with a null profile.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.List;

public class ChangeEventResolver {
	/**
	 * Built once for the class and shared by every batch fetch.
	 */
	private static final String[] CHANGEEVENT_FULLPROFILE = ItemProfile.createFullProfile(IChangeEvent.ITEM_TYPE).getPropertiesArray();
	private IRepositoryItemService fItemService;
	
	public ChangeEventResolver(IRepositoryItemService itemServer) {
		fItemService = itemServer;
	}

	public List<IChangeEvent> resolveHandles(QueryIterator<IChangeEventHandle> iter) throws TeamRepositoryException {
		// The iterator is drained completely into a list before fetching starts.
		return resolveHandles(iter.toList(null));
	}
	public List<IChangeEvent> resolveHandles(List<IChangeEventHandle> itemHandles) throws TeamRepositoryException {
		final int workItemHandles = itemHandles.size();
		List<IChangeEvent> resolved = new ArrayList<IChangeEvent>(workItemHandles);
		List<IChangeEventHandle> itemHandlesChunk;
		final int batchSize = 2048;
		// The index advances by the size of the slice just fetched; 4100 handles give slices of
		// 2048, 2048 and 4.
		for (int i = 0; i < workItemHandles; i += itemHandlesChunk.size()) {
			itemHandlesChunk = itemHandles.subList(i, Math.min(i + batchSize, workItemHandles));

			IItem[] resolveditems = fItemService.fetchItems(itemHandlesChunk.toArray(new IChangeEventHandle[itemHandlesChunk.size()]), CHANGEEVENT_FULLPROFILE);
			for (int j=0; j < resolveditems.length; j++) {
				// Null results are skipped, so the returned list can be shorter than the handles
				// and its positions need not match them.
				if (resolveditems[j] != null) {
					resolved.add((IChangeEvent) resolveditems[j]);
				}
			}
		}
		return resolved;
	}
	
	public IChangeEvent resolveHandle(IChangeEventHandle itemHandle) throws TeamRepositoryException {
		// Unlike resolveHandles, passes null as the profile instead of the full change event
		// profile.
		return (IChangeEvent) fItemService.fetchItem(itemHandle, null);
	}

}
