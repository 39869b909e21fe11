// Stand-in for the host platform's ProjectArea: the stored project area's own form, read for its locale (the start's project area items have it).
package com.ibm.team.process.internal.common;

public interface ProjectArea {

	/** The locale name set on the project area, or null. */
	String getLocale();
}
