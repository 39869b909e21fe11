// Stand-in for the host platform's PropertyNotFoundException: thrown where an exported item has no value for a property asked for.
package com.ibm.team.repository.migration.blackboard;

public class PropertyNotFoundException extends com.ibm.team.repository.common.TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	public PropertyNotFoundException(String property) {
		super("Property not found: " + property); //$NON-NLS-1$
	}
}
