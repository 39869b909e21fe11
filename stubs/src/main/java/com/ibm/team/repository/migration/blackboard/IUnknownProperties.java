// Stand-in for the host platform's IUnknownProperties: declared from the calls that the work item service makes.
package com.ibm.team.repository.migration.blackboard;

public interface IUnknownProperties {

	String getString(String arg0);
}
