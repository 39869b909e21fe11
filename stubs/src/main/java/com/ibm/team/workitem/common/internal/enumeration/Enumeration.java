// Stand-in for the host platform's work item component: an enumeration type of a project area, with its ordered literals; an item of the repository.
package com.ibm.team.workitem.common.internal.enumeration;

import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface Enumeration extends EnumerationHandle, com.ibm.team.repository.common.IAuditable {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Enumeration", "com.ibm.team.workitem"); //$NON-NLS-1$ //$NON-NLS-2$


	String getIdentifier();

	void setIdentifier(String identifier);

	String getName();

	void setName(String name);

	String getExternalValue();

	void setExternalValue(String externalValue);

	/** The live list of literals. */
	List<Literal> getLiterals();

	void setProjectArea(IProjectAreaHandle projectArea);

	String getDefaultLiteralId();

	void setDefaultLiteralId(String id);

	/** True once the default literal id was set, even to null. */
	boolean isSetDefaultLiteralId();

	String getUnassignedLiteralId();

	void setUnassignedLiteralId(String id);

	/** True once the unassigned literal id was set, even to null. */
	boolean isSetUnassignedLiteralId();

	Object getWorkingCopy();

	IProjectAreaHandle getProjectArea();
}
