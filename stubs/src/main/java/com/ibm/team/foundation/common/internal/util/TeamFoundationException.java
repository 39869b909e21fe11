// Stand-in for the host platform's TeamFoundationException: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.util;

public class TeamFoundationException {
}
