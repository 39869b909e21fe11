// Stand-in for the host platform's OSLCTypes: the OSLC change management types that work item types can be bound to, and the default one.
package com.ibm.team.calm.foundation.common.oslc;

public abstract class OSLCTypes {

	private static final String[] OSLC_TYPES = { "defect", "task", "planItem", "requirementChangeRequest" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public static String[] getOSLCTypes() {
		return OSLC_TYPES.clone();
	}

	public static String getDefaultOSLCType() {
		return OSLC_TYPES[0];
	}
}
