// Stand-in for the host platform's RestFactory: creates the value set DTOs (plain beans).
package com.ibm.team.workitem.common.internal.valueset.rest.dto;

public class RestFactory {

	public static final RestFactory eINSTANCE = new RestFactory();

	public ValueSetDTO createValueSetDTO() {
		return new ValueSetDTO();
	}
}
