// Stand-in for the host platform's ChangeLogDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

public class ChangeLogDTO {
}
