// Stand-in for the host platform's ValidationResultDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.validation.dto;

public abstract class ValidationResultDTO {
}
