// Stand-in for the host platform's IDistributedValue: a single value shared between server nodes; U is the exception its operations throw.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedValue<T, U extends Exception> {

	void destroy();

	T get() throws U;

	/** Sets the value only while it is still expected (compared by equals); answers whether it was set. */
	boolean compareAndSet(T expected, T value) throws U;
}
