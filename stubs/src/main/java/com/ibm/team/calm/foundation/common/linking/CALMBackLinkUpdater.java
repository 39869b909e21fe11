// Stand-in for the host platform's CALMBackLinkUpdater: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public class CALMBackLinkUpdater {

	public static final Object OperationType = null;
}
