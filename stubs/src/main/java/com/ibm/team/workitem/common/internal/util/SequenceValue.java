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

	/**
	 * The owner's uuid, a space and the value with its whole part padded to 20 digits, so that the
	 * text order of one owner's values is their rank order; null for NEW.
	 */
	public String serializeSequenceValue(IContributorHandle owner) {
		if (fValue == null)
			return null;
		String plain = new java.math.BigDecimal(fValue).toPlainString();
		int whole = plain.indexOf('.') < 0 ? plain.length() : plain.indexOf('.');
		StringBuilder result = new StringBuilder(owner == null ? "" : owner.getItemId().getUuidValue() + ' '); //$NON-NLS-1$
		for (int i = whole; i < 20; i++)
			result.append('0');
		return result.append(plain).toString();
	}

	/** Reads and orders sequence values. */
	public static class Factory {

		public SequenceValue valueOf(Object value) {
			return valueOf(value, null);
		}

		/** NEW for null and for a value serialized for another owner than the given one. */
		public SequenceValue valueOf(Object serialized, IContributorHandle owner) {
			if (serialized == null)
				return NEW;
			String text = serialized.toString();
			int space = text.indexOf(' ');
			if (space < 0)
				return new SequenceValue(text);
			if (owner == null || !text.substring(0, space).equals(owner.getItemId().getUuidValue()))
				return NEW;
			return new SequenceValue(text.substring(space + 1));
		}

		/** The value ranked right after the given one. */
		public SequenceValue successor(SequenceValue value) {
			if (value == null || value.isNew())
				return INITIAL;
			return new SequenceValue(new java.math.BigDecimal(value.fValue).add(java.math.BigDecimal.ONE).toPlainString());
		}
	}
}
