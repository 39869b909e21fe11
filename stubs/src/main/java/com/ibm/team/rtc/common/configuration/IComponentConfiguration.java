// Stand-in for the host platform's component configuration: one component's settings, by name.
package com.ibm.team.rtc.common.configuration;

public interface IComponentConfiguration {

	IConfigurationValue getConfiguration(String name);

	public interface IConfigurationValue {

		String getValue();
	}
}
