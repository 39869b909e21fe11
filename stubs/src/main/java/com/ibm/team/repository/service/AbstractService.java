// Stand-in for the host platform's service base class: the host hands each service the services it
// declares as required (setRequiredService), then activates it; getService answers them.
package com.ibm.team.repository.service;

import java.util.LinkedHashMap;
import java.util.Map;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.repository.common.IContributorHandle;

public abstract class AbstractService {

	private final Map<Class<?>, Object> fServices = new LinkedHashMap<Class<?>, Object>();

	/** Called by the host when it creates the service. */
	public void setRequiredService(Class<?> type, Object service) {
		fServices.put(type, service);
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		Object service = fServices.get(type);
		// a required service also answers for the interfaces that its interface extends
		for (Map.Entry<Class<?>, Object> entry : fServices.entrySet())
			if (service == null && type.isAssignableFrom(entry.getKey()))
				service = entry.getValue();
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

	/** Fails with IllegalStateException where no valid transaction of at least that level runs (the stand-in store needs none). */
	protected void checkValidTransaction(int level) {
	}

	protected void deactivate() {
	}

	private static final ThreadLocal<String> fgRequestRepositoryURL = new ThreadLocal<String>();

	/** Called by the host for each request: the repository's public URL as the request reached it, ending in '/'. */
	public static void setRequestRepositoryURL(String url) {
		fgRequestRepositoryURL.set(url);
	}

	/** The repository's public URL (ending in '/') as the current request reached it. */
	public String getRequestRepositoryURL() {
		return fgRequestRepositoryURL.get();
	}

	private final org.apache.commons.logging.Log fLog = org.apache.commons.logging.LogFactory.getLog(getClass());

	/** The service's log. */
	public org.apache.commons.logging.Log getLog() {
		return fLog;
	}

	private static java.util.function.Supplier<IContributorHandle> fgSignedIn = () -> null;

	/** Called by the host at start: answers the contributor that is signed in. */
	public static void setSignedInContributor(java.util.function.Supplier<IContributorHandle> signedIn) {
		fgSignedIn = signedIn;
	}

	/** The contributor signed in to the host, for the host's own stamping of saved states. */
	public static IContributorHandle signedInContributor() {
		return fgSignedIn.get();
	}

	/** The contributor signed in to the host. */
	public IContributorHandle getAuthenticatedContributor() {
		return fgSignedIn.get();
	}

	private static String fgPublicRepositoryURL;

	/** Called by the host at start: the repository's public URL, ending in '/'. */
	public static void setPublicRepositoryURL(String url) {
		fgPublicRepositoryURL = url;
	}

	public String getRepositoryURL() {
		return fgPublicRepositoryURL;
	}

	public String getPublicRepositoryURL() {
		return fgPublicRepositoryURL;
	}

	private static ITransactionService fgTransactions;

	/** Called by the host at start: its transaction service, in which runInTransaction runs. */
	public static void setTransactionService(ITransactionService transactions) {
		fgTransactions = transactions;
	}

	/**
	 * Runs the runnable in the host's transaction service, which undoes what a failing runnable wrote
	 * (at once where no host set one); its exception reaches the caller as it is.
	 */
	public <T> T runInTransaction(boolean arg0, ITransactionRunnable<T> arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		return fgTransactions == null ? arg1.run() : fgTransactions.runInTransaction(arg0, arg1);
	}

	public String getRequestingConfigurationVersionFor(String arg0) {
		return null;
	}

	public Object getComponentId() {
		return null;
	}

	public Object getConfigurationProperty(String arg0) {
		// typed as the value reads: a whole number as an Integer, true/false as a Boolean
		String value = fConfigProperties.get(arg0);
		if (value != null && value.trim().matches("-?\\d+")) //$NON-NLS-1$
			return Integer.valueOf(value.trim());
		if (value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))) //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.valueOf(value.trim());
		return value;
	}

	/** The value of a configuration property as a boolean, or null where it is unset. */
	protected Boolean getBooleanConfigProperty(String name) {
		String value = fConfigProperties.get(name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/** The value of a configuration property as an integer, or null where it is unset. */
	protected Integer getIntegerConfigProperty(String name) {
		String value = fConfigProperties.get(name);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	/** The value of a configuration property as a long, 0 where it is unset. */
	protected long getLongConfigProperty(String name) {
		String value = fConfigProperties.get(name);
		return value == null ? 0 : Long.parseLong(value.trim());
	}

	/** Called when an optional service that this service asks for becomes available. */
	protected void optionalServiceAcquired(String serviceName, Object service) {
	}

	/** Called when an optional service that this service asks for goes away. */
	protected void optionalServiceReleased(String serviceName, Object service) {
	}

	private static final ThreadLocal<java.util.List<java.util.Locale>> fgClientLocales = new ThreadLocal<java.util.List<java.util.Locale>>();

	/** Called by the host for each request: the locales the client accepts, most preferred first. */
	public static void setClientLocales(java.util.List<java.util.Locale> locales) {
		fgClientLocales.set(locales);
	}

	/** The locales of the current request's client, most preferred first; the host's default locale where none is known. */
	public java.util.Enumeration<java.util.Locale> getClientLocales() {
		java.util.List<java.util.Locale> locales = fgClientLocales.get();
		return java.util.Collections.enumeration(locales == null || locales.isEmpty() ? java.util.Collections.singletonList(java.util.Locale.getDefault()) : locales);
	}
}
