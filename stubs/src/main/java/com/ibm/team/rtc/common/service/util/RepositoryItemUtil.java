// Stand-in for the host platform's RepositoryItemUtil: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service.util;

public abstract class RepositoryItemUtil {

	/** The items of the handles, fetched through the item service; null for those that do not exist. */
	public static com.ibm.team.repository.common.IItem[] fetchItems(com.ibm.team.repository.common.IItemHandle[] handles, String[] properties, com.ibm.team.repository.service.IRepositoryItemService itemService) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.common.IItem[] result = new com.ibm.team.repository.common.IItem[handles.length];
		for (int i = 0; i < handles.length; i++) {
			try {
				result[i] = itemService.fetchItem(handles[i], properties);
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
				result[i] = null;
			}
		}
		return result;
	}

	/** The states that the handles name, fetched through the item service; null for those that do not exist. */
	public static com.ibm.team.repository.common.IItem[] fetchStates(com.ibm.team.repository.common.IItemHandle[] handles, String[] properties, com.ibm.team.repository.service.IRepositoryItemService itemService) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.common.IItem[] result = new com.ibm.team.repository.common.IItem[handles.length];
		for (int i = 0; i < handles.length; i++) {
			try {
				result[i] = itemService.fetchState((com.ibm.team.repository.common.IAuditableHandle) handles[i], properties);
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
				result[i] = null;
			}
		}
		return result;
	}
}
