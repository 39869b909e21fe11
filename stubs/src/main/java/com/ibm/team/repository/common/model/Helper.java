// Stand-in for the host platform's Helper: the EMF object that an item holds inside itself (a comment, an approval), with its internal id.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public abstract class Helper extends org.eclipse.emf.ecore.impl.EObjectImpl implements com.ibm.team.repository.common.IHelper {

	/**
	 * Always null in this stub; the platform's helper answers its internal id.
	 */
	public UUID getInternalId() {
		return null;
	}
}
