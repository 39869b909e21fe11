// Stand-in for the host platform's ClientLocalizingExtensionRegistry: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.registry;

public abstract class ClientLocalizingExtensionRegistry {

	public static Object getDefault() {
		return null;
	}
}
