// Stand-in for the host platform's IItemReference: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;
public interface IItemReference extends IReference {
	IItemHandle getReferencedItem();

	String getComment();
}
