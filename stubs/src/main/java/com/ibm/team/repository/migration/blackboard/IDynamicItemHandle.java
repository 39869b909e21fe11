// Stand-in for the host platform's IDynamicItemHandle: a reference, in exported data, to an item of a type that the current model does not know.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

public interface IDynamicItemHandle {

	UUID getItemId();
}
