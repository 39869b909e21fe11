// Stand-in for the host platform's MailTemplateErrorInfoDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

public abstract class MailTemplateErrorInfoDTO {
}
