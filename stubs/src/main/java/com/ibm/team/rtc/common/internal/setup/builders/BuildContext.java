// Stand-in for the host platform's BuildContext: the properties (such as the project area) that a build of test-data artifacts shares.
package com.ibm.team.rtc.common.internal.setup.builders;

import java.util.HashMap;
import java.util.Map;

public class BuildContext {

	public static final String PROJECT_AREA = "projectArea"; //$NON-NLS-1$

	private final Map<String, Object> fProperties = new HashMap<String, Object>();

	public Object getProperty(String name) {
		return fProperties.get(name);
	}

	public void setProperty(String name, Object value) {
		fProperties.put(name, value);
	}
}
