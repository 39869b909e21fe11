// Stand-in for the host platform's TeamServiceRegistry: the registry of services that an offline tool starts before it asks for services (nothing to start here).
package com.ibm.team.repository.common.transport.services;

public abstract class TeamServiceRegistry {

	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry() {
	};

	public void start() {
	}
}
