// Stand-in for the host platform's work item model: the state of an approval (pending, approved, rejected).
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public interface IApprovalState {

	String getIdentifier();

	String getDisplayName(LocalizationContext arg0);

	java.net.URL getIconURL();

	/** The display name in the default localization. */
	default String getDisplayName() {
		return getDisplayName(null);
	}
}
