// Stand-in for the host platform's ValidationFactory: makes the validation result DTOs.
package com.ibm.team.workitem.common.internal.validation.dto;

public class ValidationFactory {

	public static final ValidationFactory eINSTANCE = new ValidationFactory();

	public ValidationResultDTO createValidationResultDTO() {
		return new ValidationResultDTO();
	}
}
