// Stand-in for the host platform's IDynamicItem: an exported item of a type that the current model does not know.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

public interface IDynamicItem {

	UUID getItemId();

	/** The name of the item's type in the exported data. */
	String getTypeName();
}
