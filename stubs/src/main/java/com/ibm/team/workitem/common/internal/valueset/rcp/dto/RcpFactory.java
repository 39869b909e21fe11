// Stand-in for the host platform's value set RcpFactory: creates the value set DTOs that the service answers.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class RcpFactory {

	public static final RcpFactory eINSTANCE = new RcpFactory();

	public ValueSetDTO createValueSetDTO() {
		return new ValueSetDTO();
	}

	public ValueProviderTestResultDTO createValueProviderTestResultDTO() {
		return new ValueProviderTestResultDTO();
	}

	public LiteralDTO createLiteralDTO() {
		return new LiteralDTO();
	}
}
