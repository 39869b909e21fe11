// Stand-in for the host platform's IProcessConfigurationData: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IProcessConfigurationData {

	IProcessConfigurationElement[] getElements();

	String getId();
}
