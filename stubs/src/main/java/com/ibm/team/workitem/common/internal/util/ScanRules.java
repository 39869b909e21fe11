// Stand-in for the host platform's ScanRules: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class ScanRules {
}
