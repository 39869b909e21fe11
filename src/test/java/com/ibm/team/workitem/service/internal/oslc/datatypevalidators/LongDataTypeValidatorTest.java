package com.ibm.team.workitem.service.internal.oslc.datatypevalidators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A boxed Long passes, while null, meaning no value, must be refused.
 */
public class LongDataTypeValidatorTest {

	@Test
	public void acceptsAValueAndRefusesNone() {
		assertTrue(new LongDataTypeValidator().isValidValue(Long.valueOf(42)));
		assertFalse(new LongDataTypeValidator().isValidValue(null));
	}
}
