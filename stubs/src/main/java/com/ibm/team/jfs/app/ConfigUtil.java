// Stand-in for the host platform's ConfigUtil: declared from the calls that the work item service makes.
package com.ibm.team.jfs.app;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;

public abstract class ConfigUtil {

	public static IConfigurationPropertiesService getConfigurationPropertiesService() {
		return null;
	}
}
