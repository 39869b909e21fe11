// Stand-in for the host platform's ILiteral: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface ILiteral {

	Object getName();

	Object getIconURL();
}
