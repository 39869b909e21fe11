// Stand-in for the host platform's extension reader: reads the extensions of one extension point from the Eclipse extension registry (RegistryFactory.getRegistry()), hands each configuration element to handleExtensionAdded and keeps the descriptors it returns; extensions added to or removed from the registry later are handled the same way.
package com.ibm.team.repository.common.util;

import com.ibm.team.foundation.common.util.FoundationLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

public class ExtensionRegistryReader<T> {

	private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

	private final String fExtensionPointId;
	private final Map<IConfigurationElement, T> fDescriptors = new LinkedHashMap<IConfigurationElement, T>();

	private final IRegistryEventListener fListener = new IRegistryEventListener() {
		public void added(IExtension[] extensions) {
			for (IExtension extension : extensions)
				for (IConfigurationElement element : extension.getConfigurationElements())
					add(element);
		}

		public void removed(IExtension[] extensions) {
			for (IExtension extension : extensions)
				for (IConfigurationElement element : extension.getConfigurationElements())
					remove(element);
		}

		public void added(IExtensionPoint[] extensionPoints) {
		}

		public void removed(IExtensionPoint[] extensionPoints) {
		}
	};

	public ExtensionRegistryReader(String pluginId, String extensionPointId) {
		fExtensionPointId = pluginId + '.' + extensionPointId;
	}

	public void start() {
		initialize();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			return;
		registry.addListener(fListener, fExtensionPointId);
		IExtensionPoint point = registry.getExtensionPoint(fExtensionPointId);
		if (point != null)
			fListener.added(point.getExtensions());
	}

	public List<T> getDescriptors() {
		synchronized (fDescriptors) {
			return new ArrayList<T>(fDescriptors.values());
		}
	}

	/** Called once when the reader starts, before the extensions are read. */
	protected void initialize() {
	}

	protected T handleExtensionAdded(IConfigurationElement element) throws Exception {
		return null;
	}

	protected void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception {
	}

	private void add(IConfigurationElement element) {
		try {
			T descriptor = handleExtensionAdded(element);
			if (descriptor != null) {
				synchronized (fDescriptors) {
					fDescriptors.put(element, descriptor);
				}
			}
			for (ExtensionRegistryReaderListener<T> listener : fListeners)
				listener.handleExtensionAdded(element, descriptor);
		} catch (Exception e) {
			LOGGER.error("Cannot read extension of " + fExtensionPointId, e); //$NON-NLS-1$
		}
	}

	private void remove(IConfigurationElement element) {
		T descriptor;
		synchronized (fDescriptors) {
			descriptor = fDescriptors.remove(element);
		}
		try {
			handleExtensionRemoved(element, descriptor);
			for (ExtensionRegistryReaderListener<T> listener : fListeners)
				listener.handleExtensionRemoved(element, descriptor);
		} catch (Exception e) {
			LOGGER.error("Cannot remove extension of " + fExtensionPointId, e); //$NON-NLS-1$
		}
	}

	public Object stop() {
		return null;
	}

	private final List<ExtensionRegistryReaderListener<T>> fListeners = new java.util.concurrent.CopyOnWriteArrayList<ExtensionRegistryReaderListener<T>>();

	/** The listener is told of each extension read after this call, with its descriptor. */
	public void addListener(ExtensionRegistryReaderListener<T> listener) {
		fListeners.add(listener);
	}
}
