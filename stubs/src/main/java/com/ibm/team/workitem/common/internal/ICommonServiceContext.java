// Stand-in for the host platform's ICommonServiceContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public interface ICommonServiceContext {

	<T> T getService(Class<T> serviceInterface);

}
