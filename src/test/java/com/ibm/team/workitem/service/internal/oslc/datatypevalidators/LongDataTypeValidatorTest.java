package com.ibm.team.workitem.service.internal.oslc.datatypevalidators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.team.workitem.common.model.Duration;

public class LongDataTypeValidatorTest {

	@Test
	public void acceptsAValueAndRefusesNone() {
		assertTrue(new LongDataTypeValidator().isValidValue(Long.valueOf(42)));
		assertFalse(new LongDataTypeValidator().isValidValue(null));
	}

	/** Text or a flag is no long; a duration, which is written as its milliseconds, is one. */
	@Test
	public void refusesTextAndFlagsAndAcceptsADuration() {
		assertFalse(new LongDataTypeValidator().isValidValue("42")); //$NON-NLS-1$
		assertFalse(new LongDataTypeValidator().isValidValue(Boolean.TRUE));
		assertTrue(new LongDataTypeValidator().isValidValue(new Duration(3600000)));
	}
}
