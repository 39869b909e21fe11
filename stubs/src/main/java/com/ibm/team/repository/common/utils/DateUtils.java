// Stand-in for the host platform's date helpers: formats and parses timestamps as HTTP (RFC 822) and RFC 3339 dates.
package com.ibm.team.repository.common.utils;

public class DateUtils {

	/** The time as an HTTP date, e.g. "Sat, 12 Dec 2026 00:00:00 GMT". */
	public static String formatTimeRFC822(java.sql.Timestamp time) {
		return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.Instant.ofEpochMilli(time.getTime()).atZone(java.time.ZoneOffset.UTC));
	}

	/** The time as an RFC 3339 date in UTC, with milliseconds. */
	public static String formatTimeRFC3339(java.util.Date time) {
		return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(java.time.Instant.ofEpochMilli(time.getTime()).atZone(java.time.ZoneOffset.UTC)); //$NON-NLS-1$
	}

	/** The time an RFC 3339 date gives. */
	public static java.sql.Timestamp parseTimeRFC3339(String value) throws java.text.ParseException {
		try {
			return new java.sql.Timestamp(java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli());
		} catch (java.time.format.DateTimeParseException e) {
			throw new java.text.ParseException(e.getMessage(), e.getErrorIndex());
		}
	}

	/** The time of an ISO 8601 text such as 2026-12-12T13:00:00.000Z (UTC where no zone is given). */
	public static java.sql.Timestamp parseTimeISO8601(String text) throws java.text.ParseException {
		try {
			return new java.sql.Timestamp(java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli());
		} catch (java.time.format.DateTimeParseException e) {
			try {
				return new java.sql.Timestamp(java.time.LocalDateTime.parse(text).toInstant(java.time.ZoneOffset.UTC).toEpochMilli());
			} catch (java.time.format.DateTimeParseException e2) {
				throw new java.text.ParseException(text, e2.getErrorIndex());
			}
		}
	}

	/** The time as an ISO 8601 text in UTC with milliseconds, e.g. 2026-12-12T13:00:00.000Z. */
	public static String formatTimeISO8601(java.util.Date time) {
		return formatTimeRFC3339(time);
	}
}
