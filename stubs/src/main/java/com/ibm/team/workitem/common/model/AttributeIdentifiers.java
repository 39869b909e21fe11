// Stand-in for the host platform's AttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public abstract class AttributeIdentifiers {

	public static final java.util.List<AttributeDescriptor> ATTRIBUTE_DESCRIPTORS = new java.util.ArrayList<AttributeDescriptor>();

	/** The built-in attributes of the 3.0 model that a project area may not declare. */
	public static final java.util.Set<String> BUILT_IN_3_0 = new java.util.HashSet<String>();
}
