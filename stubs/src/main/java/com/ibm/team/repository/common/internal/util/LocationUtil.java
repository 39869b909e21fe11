// Stand-in for the host platform's LocationUtil: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.util;

public abstract class LocationUtil {
}
