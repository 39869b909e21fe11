/*
 * Holds RTC constants: a provider identifier, parameter names that each start with an underscore,
 * and the two context values web and print.
 */
package com.ibm.team.workitem.service.internal.oslc;

public class RTCIdentifiers {
	
	public static final String RTC_CM_PROVIDER       = "com.ibm.team.workitem"; //$NON-NLS-1$
	public static final String PARAM_START_INDEX     = "_startIndex"; //$NON-NLS-1$
	public static final String PARAM_RESULT_TOKEN    = "_resultToken"; //$NON-NLS-1$
	public static final String PARAM_CONTEXT         = "_context"; //$NON-NLS-1$
	public static final String CONTEXT_WEB           = "web"; //$NON-NLS-1$
	public static final String CONTEXT_PRINT         = "print"; //$NON-NLS-1$
	
}
