// Stand-in for the host platform's IInternalQueryCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;


public interface IInternalQueryCommon {
}
