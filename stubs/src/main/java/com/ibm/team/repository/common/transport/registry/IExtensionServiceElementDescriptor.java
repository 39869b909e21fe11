// Stand-in for the host platform's extension service descriptor: the service that an extensionService element declares, created on start and dropped on stop.
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

public interface IExtensionServiceElementDescriptor<T> {

	T getImplementation() throws TeamServiceRegistryException;

	void start() throws TeamServiceRegistryException;

	void stop() throws TeamServiceRegistryException;
}
