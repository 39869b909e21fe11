// Stand-in for the host platform's service base class: the host hands each service the services it
// declares as required (setRequiredService), then activates it; getService answers them.
package com.ibm.team.repository.service;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractService {

	private final Map<Class<?>, Object> fServices = new LinkedHashMap<Class<?>, Object>();

	/** Called by the host when it creates the service. */
	public void setRequiredService(Class<?> type, Object service) {
		fServices.put(type, service);
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		Object service = fServices.get(type);
		if (service == null)
			throw new IllegalStateException("Service not available: " + type.getName()); //$NON-NLS-1$
		return (T) service;
	}

	private final Map<String, String> fConfigProperties = new LinkedHashMap<String, String>();

	/** Called by the host with the service's configuration properties (plugin.xml defaults, then settings). */
	public void setConfigProperty(String name, String value) {
		fConfigProperties.put(name, value);
	}

	/** The value of a configuration property, or null where it is unset. */
	protected String getStringConfigProperty(String name) {
		return fConfigProperties.get(name);
	}

	protected void activate() {
	}

	protected void deactivate() {
	}
}
