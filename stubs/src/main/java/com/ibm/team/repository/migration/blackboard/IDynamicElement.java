// Stand-in for the host platform's IDynamicElement: a part of an exported item (a helper) that the current model does not know, read by property name.
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

public interface IDynamicElement {

	String getString(String name);

	UUID getUUID(String name);
}
