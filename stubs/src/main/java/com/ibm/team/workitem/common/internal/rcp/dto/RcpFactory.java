// Stand-in for the host platform's RcpFactory: creates the transfer objects that carry work item saves, their results and history.
package com.ibm.team.workitem.common.internal.rcp.dto;

public class RcpFactory {

	public static final RcpFactory eINSTANCE = new RcpFactory();

	public MultiSaveParameterDTO createMultiSaveParameterDTO() {
		return new MultiSaveParameterDTO();
	}

	public SaveParameterDTO createSaveParameterDTO() {
		return new SaveParameterDTO();
	}

	public MultiSaveResultDTO createMultiSaveResultDTO() {
		return new MultiSaveResultDTO();
	}

	public SaveResultDTO createSaveResultDTO() {
		return new SaveResultDTO();
	}

	public StatusResultDTO createStatusResultDTO() {
		return new StatusResultDTO();
	}

	public ExceptionDTO createExceptionDTO() {
		return new ExceptionDTO();
	}

	public ChangeLogDTO createChangeLogDTO() {
		return new ChangeLogDTO();
	}

	public MailTemplateTestDTO createMailTemplateTestDTO() {
		return new MailTemplateTestDTO();
	}

	public StringLengthValidationErrorDTO createStringLengthValidationErrorDTO() {
		return new StringLengthValidationErrorDTO();
	}
}
