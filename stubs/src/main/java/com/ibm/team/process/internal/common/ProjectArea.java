// Stand-in for the host platform's ProjectArea: the stored project area's own form, read for its locale and its state extensions (the start's project area items have it).
package com.ibm.team.process.internal.common;

public interface ProjectArea extends com.ibm.team.repository.common.IExtensibleItem {

	/** The locale name set on the project area, or null. */
	String getLocale();
}
