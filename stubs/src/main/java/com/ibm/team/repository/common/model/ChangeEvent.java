// Stand-in for the host platform's ChangeEvent: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class ChangeEvent<T> {
}
