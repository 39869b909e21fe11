// Stand-in for the host platform's AttributeTypePresentationIdBindingManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

public abstract class AttributeTypePresentationIdBindingManager {

	/**
	 * The presentation kind that shows attributes of the type by default: the enumeration kind for an
	 * enumeration, the enumeration list kind for a list of one, else the type's own kind.
	 */
	public static String getAttributeTypePresentationId(String attributeType) {
		if (com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationAttributeType(attributeType))
			return "com.ibm.team.workitem.kind.enumeration"; //$NON-NLS-1$
		if (com.ibm.team.workitem.common.model.AttributeTypes.isEnumerationListAttributeType(attributeType))
			return "com.ibm.team.workitem.kind.enumerationList"; //$NON-NLS-1$
		return attributeType == null ? null : "com.ibm.team.workitem.kind." + attributeType; //$NON-NLS-1$
	}
}
