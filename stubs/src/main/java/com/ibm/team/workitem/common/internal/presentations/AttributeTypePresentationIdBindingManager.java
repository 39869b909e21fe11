// Stand-in for the host platform's AttributeTypePresentationIdBindingManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

public abstract class AttributeTypePresentationIdBindingManager {

	/** The presentation kind that shows attributes of the type by default: the type's own kind. */
	public static String getAttributeTypePresentationId(String attributeType) {
		return attributeType == null ? null : "com.ibm.team.workitem.kind." + attributeType; //$NON-NLS-1$
	}
}
