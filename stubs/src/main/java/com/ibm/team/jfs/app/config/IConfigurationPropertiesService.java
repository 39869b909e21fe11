// Stand-in for the host platform's IConfigurationPropertiesService: declared from the calls that the work item service makes.
package com.ibm.team.jfs.app.config;

public interface IConfigurationPropertiesService {

	String getString(String arg0);
}
