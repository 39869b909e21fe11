// Stand-in for the host platform's PublicAttributeHelper: tells the attributes that clients see from the internal ones.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.model.IAttribute;

public abstract class PublicAttributeHelper {

	/** Whether clients see the attribute as a value: all but the internal ones (ids starting "internal", the context id, the workflow surrogate); the comments are a value too, the list that the discussion shows. */
	public static boolean isPublic(IAttribute arg0) {
		String id = arg0.getIdentifier();
		return id != null && !id.startsWith("internal") && !com.ibm.team.workitem.common.model.IWorkItem.CONTEXT_ID_PROPERTY.equals(id) //$NON-NLS-1$
				&& !com.ibm.team.workitem.common.model.IWorkItem.WORKFLOW_SURROGATE_PROPERTY.equals(id);
	}
}
