// Stand-in for the host platform's ILinkConfigurationContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

public interface ILinkConfigurationContext {
}
