// Stand-in for the host platform's BlackboardFactory: creates the dynamic elements that a migration keeps in its data store.
package com.ibm.team.repository.migration.internal.blackboard;

public class BlackboardFactory {

	public static final BlackboardFactory eINSTANCE = new BlackboardFactory();

	public DynamicElement createDynamicElement() {
		return new DynamicElement() {
		};
	}
}
