// Stand-in for the host platform's AuditableCache: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public abstract class AuditableCache {

	/** A cache of the items of one item type. */
	public interface IItemTypeCache<T extends com.ibm.team.repository.common.IAuditable> {
	}
}
