// Stand-in for the host platform's OSLCCMIdentifiersV2: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.oslc;

public abstract class OSLCCMIdentifiersV2 {
}
