// Stand-in for the host platform's work item component: one literal of an enumeration.
package com.ibm.team.workitem.common.internal.enumeration;

public interface Literal {

	String getIdentifier();

	void setIdentifier(String identifier);

	String getName();

	void setName(String name);

	String getExternalValue();

	void setExternalValue(String externalValue);

	String getIconUrl();

	void setIconUrl(String iconUrl);

	boolean isArchived();

	void setArchived(boolean archived);

	/** The position stored with the literal; 0 until one is stored. */
	int getSequenceValue();

	void setSequenceValue(int arg0);
}
