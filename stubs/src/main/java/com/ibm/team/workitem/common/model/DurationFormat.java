// Stand-in for the host platform's DurationFormat: writes a work item duration as amounts of weeks, days, hours and minutes.
package com.ibm.team.workitem.common.model;

public class DurationFormat {

	/** The units a duration is written in, largest first. */
	public enum Units {
		Weeks(7 * 24 * 3600000L, "w"), Days(24 * 3600000L, "d"), Hours(3600000L, "h"), Minutes(60000L, "m"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		final long fMillis;
		final String fSuffix;

		Units(long millis, String suffix) {
			fMillis = millis;
			fSuffix = suffix;
		}
	}

	private Units fUpperBound = Units.Weeks;
	private String fUnspecified = ""; //$NON-NLS-1$

	public DurationFormat() {
	}

	public DurationFormat(java.util.Locale locale) {
	}

	/** A format for the locale; style 3 writes the duration short, style 1 long (both write the same here). */
	public DurationFormat(java.util.Locale locale, int style) {
	}

	/** The largest unit written; larger amounts are counted in it ("50h" rather than "2d 2h"). */
	public void setUpperBoundOutputUnit(Units unit) {
		fUpperBound = unit;
	}

	/** The duration as its amounts per unit, e.g. "2h 30m"; an unset one as the unspecified text. */
	public String format(Duration duration) {
		if (!duration.isSpecified() || !duration.isValid())
			return fUnspecified;
		long rest = duration.longValue();
		StringBuilder text = new StringBuilder();
		for (Units unit : Units.values()) {
			if (unit.ordinal() < fUpperBound.ordinal() || rest < unit.fMillis)
				continue;
			text.append(text.length() > 0 ? " " : "").append(rest / unit.fMillis).append(unit.fSuffix); //$NON-NLS-1$ //$NON-NLS-2$
			rest %= unit.fMillis;
		}
		return text.length() > 0 ? text.toString() : "0" + Units.Minutes.fSuffix; //$NON-NLS-1$
	}

	public void setUnspecifiedString(String unspecified) {
		fUnspecified = unspecified;
	}

	/** The regular expression of the texts that parse reads: amounts, each with a unit's suffix or none, apart by white space. */
	public String getValidationExpression() {
		StringBuilder suffixes = new StringBuilder();
		for (Units unit : Units.values())
			suffixes.append(unit.fSuffix);
		String amount = "\\d+(?:\\.\\d+)?[" + suffixes + "]?"; //$NON-NLS-1$ //$NON-NLS-2$
		return "\\s*" + amount + "(?:\\s+" + amount + ")*\\s*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Reads a duration written as amounts per unit ("2h 30m", "1w 1d"); a bare number counts milliseconds, as a duration's value does. */
	public Duration parse(String text) throws java.text.ParseException {
		long millis = 0;
		String[] parts = text.trim().split("\\s+"); //$NON-NLS-1$
		for (String part : parts) {
			long unit = 1;
			String amount = part;
			for (Units u : Units.values()) {
				if (part.endsWith(u.fSuffix)) {
					unit = u.fMillis;
					amount = part.substring(0, part.length() - u.fSuffix.length());
				}
			}
			try {
				millis += Math.round(Double.parseDouble(amount) * unit);
			} catch (NumberFormatException e) {
				throw new java.text.ParseException(text, text.indexOf(part));
			}
		}
		return new Duration(millis);
	}
}
