// Stand-in for the host platform's work item model: converts between a work item attribute's id and its property identifier; the stand-in knows both by the same string.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemAttributes {

	public static Identifier<IAttribute> getPropertyIdentifier(String attributeId) {
		return Identifier.create(IAttribute.class, attributeId);
	}

	public static String getAttributeId(Identifier<IAttribute> propertyIdentifier) {
		return propertyIdentifier.getStringIdentifier();
	}

	/** The name of the attribute in its permission's action (modify/<name>): its id. */
	public static String getAttributeActionName(Object arg0) {
		return arg0 == null ? null : arg0.toString();
	}

	public static final Identifier<IAttribute> SUMMARY = Identifier.create(IAttribute.class, "summary"); //$NON-NLS-1$

	public static final Identifier<IAttribute> DESCRIPTION = Identifier.create(IAttribute.class, "description"); //$NON-NLS-1$

	public static final Identifier<IAttribute> CATEGORY = Identifier.create(IAttribute.class, "category"); //$NON-NLS-1$

	public static final Identifier<IAttribute> CORRECTED_ESTIMATE = Identifier.create(IAttribute.class, "correctedEstimate"); //$NON-NLS-1$

	public static final Identifier<IAttribute> SUBSCRIPTIONS = Identifier.create(IAttribute.class, "internalSubscriptions"); //$NON-NLS-1$

	public static final com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> COMMENTS = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, com.ibm.team.workitem.common.model.IWorkItem.COMMENTS_PROPERTY);
}
