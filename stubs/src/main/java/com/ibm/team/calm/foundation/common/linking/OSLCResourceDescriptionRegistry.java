// Stand-in for the host platform's OSLCResourceDescriptionRegistry: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

import java.util.Map;

import java.util.HashMap;

public abstract class OSLCResourceDescriptionRegistry {

	private static final OSLCResourceDescriptionRegistry INSTANCE = new OSLCResourceDescriptionRegistry() {
	};

	private final Map<String, OSLCResourceDescription> fDescriptions = new HashMap<String, OSLCResourceDescription>();

	public static OSLCResourceDescriptionRegistry getInstance() {
		return INSTANCE;
	}

	/** The description of the resource id, made once, for the change management ids; null for others. */
	public synchronized OSLCResourceDescription getResourceDescription(String resourceId) {
		if (!OSLCResourceDescription.ID_CM_CHANGE_REQUEST.equals(resourceId) && !OSLCResourceDescription.ID_CM_PLAN.equals(resourceId))
			return null;
		OSLCResourceDescription description = fDescriptions.get(resourceId);
		if (description == null) {
			description = new OSLCResourceDescription() {
			};
			fDescriptions.put(resourceId, description);
		}
		return description;
	}
}
