// Stand-in for the host platform's TimeCodeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class TimeCodeDTO {
}
