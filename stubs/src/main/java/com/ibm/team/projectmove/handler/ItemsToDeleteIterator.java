// Stand-in for the host platform's ItemsToDeleteIterator: declared from the calls that the work item service makes.
package com.ibm.team.projectmove.handler;

public class ItemsToDeleteIterator<T> {
}
