// Stand-in for the host platform's repository: a reference to an item, by item id and (optionally) state id.
package com.ibm.team.repository.common;

public interface IItemHandle {

	UUID getItemId();

	UUID getStateId();
}
