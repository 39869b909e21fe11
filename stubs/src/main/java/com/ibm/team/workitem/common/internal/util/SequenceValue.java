// Stand-in for the host platform's SequenceValue: the rank of a work item in a planned order, stored as a decimal number in text.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IContributorHandle;

public class SequenceValue {

	public static final SequenceValue NEW = new SequenceValue(null);

	public static final SequenceValue INITIAL = new SequenceValue("0"); //$NON-NLS-1$

	public static final Factory FACTORY = new Factory();

	private final String fValue;

	private SequenceValue(String value) {
		fValue = value;
	}

	public boolean isNew() {
		return fValue == null;
	}

	public String serializeSequenceValue(IContributorHandle owner) {
		return fValue;
	}

	/** Reads and orders sequence values. */
	public static class Factory {

		public SequenceValue valueOf(Object value) {
			return valueOf(value, null);
		}

		public SequenceValue valueOf(Object serialized, IContributorHandle owner) {
			return serialized == null ? NEW : new SequenceValue(serialized.toString());
		}

		/** The value ranked right after the given one. */
		public SequenceValue successor(SequenceValue value) {
			if (value == null || value.isNew())
				return INITIAL;
			return new SequenceValue(new java.math.BigDecimal(value.fValue).add(java.math.BigDecimal.ONE).toPlainString());
		}
	}
}
