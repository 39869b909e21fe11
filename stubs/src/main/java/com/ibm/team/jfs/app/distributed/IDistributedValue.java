// Stand-in for the host platform's IDistributedValue: declared from the calls that the work item service makes.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedValue<T, U> {

	void destroy();

	Integer get();

	boolean compareAndSet(Integer arg0, Integer arg1);
}
