// Stand-in for the host platform's repository: an item state held by the store.
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {
}
