// Stand-in for the host platform's QuickInformationConfigurationManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

public abstract class QuickInformationConfigurationManager {
	public static class QuickInformationConfigurationEntry {
		public static final String HIDDEN_DISPLAY_NAME = "Hidden"; //$NON-NLS-1$
	}
}
