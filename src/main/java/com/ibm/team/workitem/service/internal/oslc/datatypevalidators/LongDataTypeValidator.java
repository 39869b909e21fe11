package com.ibm.team.workitem.service.internal.oslc.datatypevalidators;

public class LongDataTypeValidator implements IRDFDataTypeValidator {

	@Override
	public boolean isValidValue(Object value) {
		if (value != null)
			return true;
		return false;
	}

}
