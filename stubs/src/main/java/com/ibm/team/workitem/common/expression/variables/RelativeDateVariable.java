// Stand-in for the host platform's work item query model: a date relative to now, such as "-5d" (an offset and a unit: s, m, h, d or w).
package com.ibm.team.workitem.common.expression.variables;

public class RelativeDateVariable implements IAttributeVariable<java.sql.Timestamp> {

	private static final java.util.regex.Pattern PATTERN = java.util.regex.Pattern.compile("([+-]?\\d+)([smhdw])"); //$NON-NLS-1$

	private final String fValue;

	public RelativeDateVariable(String value) {
		if (!isValid(value))
			throw new IllegalArgumentException(value);
		fValue = value;
	}

	public static boolean isValid(String value) {
		return value != null && PATTERN.matcher(value).matches();
	}

	/** The time the variable stands for at the given moment. */
	public java.sql.Timestamp getTime(long now) {
		java.util.regex.Matcher m = PATTERN.matcher(fValue);
		m.matches();
		long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60000L : "h".equals(m.group(2)) ? 3600000L : "d".equals(m.group(2)) ? 86400000L : 604800000L; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return new java.sql.Timestamp(now + Long.parseLong(m.group(1)) * unit);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RelativeDateVariable && ((RelativeDateVariable) obj).fValue.equals(fValue);
	}

	@Override
	public int hashCode() {
		return fValue.hashCode();
	}

	/** The id that the variable factory makes it from ("-5d"). */
	@Override
	public String toString() {
		return fValue;
	}

	public String getArguments() {
		return null;
	}

	/** The label: the variable's id. */
	public String getDisplayName() {
		return toString();
	}

	public Object getName() {
		return null;
	}

	/** The id that the variable factory makes it from. */
	public String getId() {
		return toString();
	}
}
