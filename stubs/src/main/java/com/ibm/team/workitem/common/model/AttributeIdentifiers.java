// Stand-in for the host platform's AttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeIdentifiers {

	public static final java.util.List<AttributeDescriptor> ATTRIBUTE_DESCRIPTORS = new java.util.ArrayList<AttributeDescriptor>();
}
