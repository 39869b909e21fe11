// Stand-in for the host platform's ClientLocalizingConfigurationElement: declared from the calls that the work item service makes.
package com.ibm.team.repository.service.internal.registry;

import java.util.List;
import java.util.Locale;

public abstract class ClientLocalizingConfigurationElement {

	public Object setLocales(List<Locale> arg0) {
		return null;
	}
}
