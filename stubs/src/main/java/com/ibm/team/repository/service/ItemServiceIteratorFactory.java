// Stand-in for the host platform's ItemServiceIteratorFactory: declared from the calls that the work item service makes.
package com.ibm.team.repository.service;

public abstract class ItemServiceIteratorFactory {

	public static final Object INSTANCE = null;
}
