// Stand-in for the host platform's work item model: a kind of approval (approval, review, verification).
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public interface IApprovalType {

	String getIdentifier();

	String getDisplayName(LocalizationContext arg0);

	/** The display name in the default locale. */
	default String getDisplayName() {
		return getDisplayName(null);
	}

	java.net.URL getIconURL();
}
