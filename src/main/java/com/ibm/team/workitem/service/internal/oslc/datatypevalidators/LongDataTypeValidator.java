/*
 * Accepts only Long or Duration instances; null and other numbers, such as Integer, are rejected.
 */
package com.ibm.team.workitem.service.internal.oslc.datatypevalidators;

import com.ibm.team.workitem.common.model.Duration;

public class LongDataTypeValidator implements IRDFDataTypeValidator {

	@Override
	public boolean isValidValue(Object value) {
		if (value instanceof Long || value instanceof Duration)
			return true;
		return false;
	}

}
