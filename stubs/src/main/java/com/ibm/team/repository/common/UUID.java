// Stand-in for the host platform's repository: the unique id of an item or of an item state.
package com.ibm.team.repository.common;

import java.io.Serializable;

public final class UUID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fValue;

	private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; //$NON-NLS-1$

	private UUID(String value) {
		fValue = value;
	}

	public static UUID generate() {
		// the host's form: "_" and 22 characters (a predefined cross-repository query's scoped id is two such ids joined)
		StringBuilder value = new StringBuilder("_"); //$NON-NLS-1$
		java.util.concurrent.ThreadLocalRandom random = java.util.concurrent.ThreadLocalRandom.current();
		for (int i = 0; i < 22; i++)
			value.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
		return new UUID(value.toString());
	}

	public static UUID valueOf(String value) {
		if (value == null || value.length() < 2 || value.charAt(0) != '_' || !value.substring(1).matches("[A-Za-z0-9_-]+")) //$NON-NLS-1$
			throw new IllegalArgumentException("Not a UUID: " + value); //$NON-NLS-1$
		return new UUID(value);
	}

	public String getUuidValue() {
		return fValue;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UUID && ((UUID) obj).fValue.equals(fValue);
	}

	@Override
	public int hashCode() {
		return fValue.hashCode();
	}

	@Override
	public String toString() {
		return fValue;
	}
}
