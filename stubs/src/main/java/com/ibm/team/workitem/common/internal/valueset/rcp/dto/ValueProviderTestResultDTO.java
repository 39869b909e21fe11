// Stand-in for the host platform's ValueProviderTestResultDTO: a value set computed on trial, with the provider's log.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class ValueProviderTestResultDTO {

	private ValueSetDTO fValueSet;
	private String fLog;

	public ValueSetDTO getValueSet() {
		return fValueSet;
	}

	public void setValueSet(ValueSetDTO valueSet) {
		fValueSet = valueSet;
	}

	public String getLog() {
		return fLog;
	}

	public void setLog(String log) {
		fLog = log;
	}
}
