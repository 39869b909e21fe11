// Stand-in for the host platform's Contributor: the contributor item's implementation type.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;

public interface Contributor extends IContributor {

	/** The item id of the repository's administrator. */
	com.ibm.team.repository.common.UUID ADMIN_UUID = com.ibm.team.repository.common.UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$

	/** The item id of the guest (unauthenticated) contributor. */
	com.ibm.team.repository.common.UUID GUEST_UUID = com.ibm.team.repository.common.UUID.valueOf("_YNh4MOlsEdq4xpiOKg5guA"); //$NON-NLS-1$
}
