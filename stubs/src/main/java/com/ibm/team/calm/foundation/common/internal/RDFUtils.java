// Stand-in for the host platform's RDFUtils: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal;

public abstract class RDFUtils {
}
