// Stand-in for the host platform's ETagUtil: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public abstract class ETagUtil {

	/** The entity tag of an item: its item id and state id. */
	public static String eTagFor(com.ibm.team.repository.common.IItemHandle item, com.ibm.team.repository.service.mapping.IJPIMappingService mappingService) {
		return '"' + item.getItemId().getUuidValue() + (item.getStateId() == null ? "" : '-' + item.getStateId().getUuidValue()) + '"'; //$NON-NLS-1$
	}
}
