// Stand-in for the host platform's IPriority: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface IPriority extends ILiteral {
}
