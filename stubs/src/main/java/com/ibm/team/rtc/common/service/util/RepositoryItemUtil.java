// Stand-in for the host platform's RepositoryItemUtil: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service.util;

public abstract class RepositoryItemUtil {
}
