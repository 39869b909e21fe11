// Stand-in for the host platform's ItemServiceIteratorFactory: iterators that fetch items one by one through the item service.
package com.ibm.team.repository.service;

public class ItemServiceIteratorFactory {

	public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

	/** Fetches each handle's item, with the given properties, as the iterator reaches it. */
	public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService itemService, final com.ibm.team.repository.common.IItemHandle[] handles, final String[] properties) {
		return new IItemServiceIterator() {
			private int fNext;

			public boolean hasNext() {
				return fNext < handles.length;
			}

			public com.ibm.team.repository.common.IItem next() throws com.ibm.team.repository.common.TeamRepositoryException {
				if (!hasNext())
					throw new java.util.NoSuchElementException();
				return itemService.fetchItem(handles[fNext++], properties);
			}
		};
	}
}
