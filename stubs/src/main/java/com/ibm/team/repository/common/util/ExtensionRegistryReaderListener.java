// Stand-in for the host platform's ExtensionRegistryReaderListener: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.util;

import org.eclipse.core.runtime.IConfigurationElement;
import java.util.List;
public interface ExtensionRegistryReaderListener<T> {

	void handleExtensionAdded(IConfigurationElement element, T descriptor) throws Exception;

	void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;

	void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;

	void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;
}
