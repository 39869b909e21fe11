// Stand-in for the host platform's IRepositoryRunnable: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal;

public interface IRepositoryRunnable<T> {
}
