// Stand-in for the host platform's extension service descriptor: start creates the class named by the extensionService element's implementationClass attribute and hands it the services named by its requiredService children (interface attribute), as the host's service locator answers them, and its configurationProperty values.
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.function.Function;

import org.eclipse.core.runtime.IConfigurationElement;

public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {

	private static Function<Class<?>, Object> fgServiceLocator = type -> null;

	private final IConfigurationElement fElement;
	private final Class<T> fType;
	private T fImplementation;

	public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> type) {
		fElement = element;
		fType = type;
	}

	/** The descriptors started, whose services a later host's locator creates anew. */
	private static final java.util.Set<ExtensionServiceElementDescriptor<?>> fgStarted = java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.WeakHashMap<ExtensionServiceElementDescriptor<?>, Boolean>()));

	/**
	 * Called by the host: answers the services that extension services require. A descriptor started
	 * under an earlier host of the same JVM (kept by a registry of the plug-in) creates its service
	 * anew with this host's services.
	 */
	public static void setServiceLocator(Function<Class<?>, Object> serviceLocator) throws TeamServiceRegistryException {
		fgServiceLocator = serviceLocator;
		for (ExtensionServiceElementDescriptor<?> descriptor : new java.util.ArrayList<ExtensionServiceElementDescriptor<?>>(fgStarted)) {
			descriptor.stop();
			descriptor.start();
		}
	}

	/** The host's service declared under that interface, or null. */
	public static Object locateService(Class<?> serviceType) {
		return fgServiceLocator.apply(serviceType);
	}

	public synchronized T getImplementation() throws TeamServiceRegistryException {
		if (fImplementation == null)
			throw new TeamServiceRegistryException("Extension service not started: " + fElement.getAttribute("implementationClass"), null); //$NON-NLS-1$ //$NON-NLS-2$
		return fImplementation;
	}

	public synchronized void start() throws TeamServiceRegistryException {
		if (fImplementation != null)
			return;
		String className = fElement.getAttribute("implementationClass"); //$NON-NLS-1$
		try {
			Object service = Class.forName(className).getDeclaredConstructor().newInstance();
			if (service instanceof AbstractService) {
				for (IConfigurationElement required : fElement.getChildren("requiredService")) { //$NON-NLS-1$
					Class<?> serviceType = Class.forName(required.getAttribute("interface")); //$NON-NLS-1$
					((AbstractService) service).setRequiredService(serviceType, fgServiceLocator.apply(serviceType));
				}
				// configurationProperties/configurationProperty name= default=; a system property of the same name wins
				for (IConfigurationElement properties : fElement.getChildren("configurationProperties")) //$NON-NLS-1$
					for (IConfigurationElement property : properties.getChildren("configurationProperty")) { //$NON-NLS-1$
						String value = System.getProperty(property.getAttribute("name"), property.getAttribute("default")); //$NON-NLS-1$ //$NON-NLS-2$
						if (value != null)
							((AbstractService) service).setConfigProperty(property.getAttribute("name"), value); //$NON-NLS-1$
					}
			}
			fImplementation = fType.cast(service);
			fgStarted.add(this);
		} catch (Exception e) {
			throw new TeamServiceRegistryException("Cannot create extension service " + className, e); //$NON-NLS-1$
		}
	}

	public synchronized void stop() throws TeamServiceRegistryException {
		fImplementation = null;
	}
}
