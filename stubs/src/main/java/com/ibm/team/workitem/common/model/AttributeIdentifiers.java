// Stand-in for the host platform's AttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeIdentifiers {

	public static final Object ATTRIBUTE_DESCRIPTORS = null;
}
