// Stand-in for the host platform's RepositoryIterator: declared from the calls that the work item service makes.
package com.ibm.team.projectmove.internal.handler;

public abstract class RepositoryIterator<T> {
}
