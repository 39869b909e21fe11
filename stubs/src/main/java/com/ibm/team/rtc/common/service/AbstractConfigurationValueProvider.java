// Stand-in for the host platform's AbstractConfigurationValueProvider: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.service;

public abstract class AbstractConfigurationValueProvider {
}
