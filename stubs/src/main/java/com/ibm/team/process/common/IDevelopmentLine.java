// Stand-in for the host platform's IDevelopmentLine: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IDevelopmentLine extends IProcessItem, IDevelopmentLineHandle {

	IProjectAreaHandle getProjectArea();
}
