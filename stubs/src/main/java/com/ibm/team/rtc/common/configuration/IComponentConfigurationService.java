// Stand-in for the host platform's component configuration service: the administrator's settings of a component, by component id.
package com.ibm.team.rtc.common.configuration;

public interface IComponentConfigurationService {

	IComponentConfiguration getConfiguration(String componentId);
}
