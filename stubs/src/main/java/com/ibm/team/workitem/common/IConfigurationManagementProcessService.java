// Stand-in for the host platform's IConfigurationManagementProcessService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

public interface IConfigurationManagementProcessService {
}
